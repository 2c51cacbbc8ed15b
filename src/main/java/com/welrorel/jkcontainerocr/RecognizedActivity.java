/*
 * Shows a recognized number and its picture, both taken from the launching intent: the "number"
 * string goes into a text view and the "bitmap" byte array is decoded into an image view.
 */
package com.welrorel.jkcontainerocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class RecognizedActivity extends Activity {
    private TextView mNumberTxtview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recognized);

        Intent intent = getIntent();
        if(intent != null)
        {
            String ConNumber = intent.getStringExtra("number");
            mNumberTxtview = findViewById(R.id.txtRecogResult);
            mNumberTxtview.setText(ConNumber);
            // The "bitmap" extra must be present, because its length is read before decoding.
            byte[] arr = intent.getByteArrayExtra("bitmap");
            Bitmap bmp = BitmapFactory.decodeByteArray(arr, 0, arr.length);

            ImageView imgView = findViewById(R.id.imageView);
            imgView.setImageBitmap(bmp);


        }
    }
}
