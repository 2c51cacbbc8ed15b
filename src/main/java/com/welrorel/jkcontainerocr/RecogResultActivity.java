/*
 * Shows one recognition result. The launching intent supplies the container number text and the
 * name of a picture stored under the app's files/images directory, which is decoded and displayed.
 * The OK button only closes the screen.
 */
package com.welrorel.jkcontainerocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class RecogResultActivity extends Activity {

    private ImageView imageView;
    private TextView textView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recog_result);

        imageView = this.findViewById(R.id.imvSmallPic);
        textView = this.findViewById(R.id.txtNumberResult);
        // 按键事件
        Button btnOK = this.findViewById(R.id.btnRecogResultOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        if(intent != null){
            // 这里获取第一个页面传过来的值
            // 数据类型对应发送的数据类型
            String strNumber = intent.getStringExtra("Number");
            String strFileName = intent.getStringExtra("FileName");

            this.textView.setText(strNumber);

            // 图片在内部存储中的路径
            String strPath = this.getFilesDir() + "/images/" + strFileName;
            // 显示图片
            Bitmap bmpContNumber = BitmapFactory.decodeFile(strPath);
            // decodeFile returns null when the file is missing or unreadable, so the image view is
            // then left empty while the number is still shown.
            this.imageView.setImageBitmap(bmpContNumber);
        }



    }
}
