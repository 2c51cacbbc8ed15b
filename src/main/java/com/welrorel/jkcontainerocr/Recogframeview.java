/*
 * Dims everything outside a rectangle with translucent black and marks its four corners with short
 * green strokes drawn just outside it. The rectangle is kept as left l, top t, right r and bottom
 * b in view pixels. SetFrame replaces all four and requests a redraw, and onDraw rebuilds frame
 * from them each time, so callers pass edges, not a width and height.
 */
package com.welrorel.jkcontainerocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public final class Recogframeview extends View {

    public Recogframeview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private final int corLen = 30; // 四角标记的长度
    private final Paint paint;
    private final Paint paintLine;
    private boolean boo;
    public int length = 0;
    /**
     * Until SetFrame is called, these defaults describe a 600 by 100 rectangle from (300,150) to
     * (900,250).
     */
    public int t = 150;
    public int b = 250;
    public int l = 300;
    public int r = 900;
    public Rect frame;
    int h;
    int w;
    {
        paint = new Paint();
        paintLine = new Paint();
    }

    @Override
    public void onDraw(Canvas canvas){
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        frame = new Rect(l , t, r , b);
        paint.setColor(Color.argb(160, 0, 0, 0)); // 剩余区域设置成半透明黑色
        // Four bands tile the mask: full-width strips above and below, and two side strips
        // spanning the frame's rows. The +1 offsets leave column r and row b uncovered, so the
        // clear area includes its right and bottom edges.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);
        paintLine.setColor(Color.rgb(0, 255, 0));// 设置画线颜色
        paintLine.setStrokeWidth(4);
        paintLine.setAntiAlias(true);
        // 四角标记画在框外一像素处
        int left = l - 1;
        int top = t - 1;
        int right = r + 1;
        int bottom = b + 1;
        //左上
        canvas.drawLine(left - 2,top,left + corLen + 2,top,paintLine);
        canvas.drawLine(left,top,left,top + corLen,paintLine);
        //右上
        canvas.drawLine(right + 2,top,right - corLen,top,paintLine);
        canvas.drawLine(right,top,right,top + corLen,paintLine);
        //左下
        canvas.drawLine(left - 2,bottom,left + corLen + 2,bottom,paintLine);
        canvas.drawLine(left,bottom,left,bottom - corLen,paintLine);
        //右下
        canvas.drawLine(right + 2,bottom,right - corLen,bottom,paintLine);
        canvas.drawLine(right,bottom,right,bottom - corLen,paintLine);
    }

    public void SetFrame(int left,int top,int right,int down)
    {
        l = left;
        t = top;
        r = right;
        b = down;

        this.invalidate(this.l,this.t,this.r,this.b);
    }
}
