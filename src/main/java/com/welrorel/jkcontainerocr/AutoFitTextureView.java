/*
 * Keeps a TextureView at a fixed width-to-height ratio. setAspectRatio stores the ratio and
 * requests a new layout. onMeasure then shrinks one side so the measured box fits inside the
 * parent's size at that ratio. A zero ratio leaves the view at the full measured size.
 */
package com.welrorel.jkcontainerocr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {

    // Ratio of the preview
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // Sets the aspect ratio for this view
    public void setAspectRatio(int width, int height) {
        // Zero is accepted and turns the ratio off, so onMeasure then uses the parent's size
        // unchanged.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);  //Gets the size of the modality MeasureSpec by size
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(viewWidth, viewHeight);  //Set up the actual dimensions of the View（measure）
        } else {
            // Example with a 1080x1920 spec and ratio 3:4: 1920*3/4 = 1440 exceeds 1080, so the
            // width stays 1080 and the height becomes 1080*4/3 = 1440. Integer division truncates
            // either result.
            if (viewWidth < viewHeight * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(viewWidth, viewWidth * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(viewHeight * mRatioWidth / mRatioHeight, viewHeight);//Set the actual size (measure) of the view
            }
        }
    }
}
