/*
 * Runs a live OpenCV camera preview and hands each frame's gray and RGBA Mats, with the
 * recognition rectangle, to the native RecotContainerMat until it reports a match. On a match, the
 * frame thread clones the frame, sets isRecog to stop further native calls, and posts message 256.
 * The handler then closes the camera, and RecogFinish crops the number out of the clone,
 * PNG-encodes it, and returns number, class and picture to the caller before finishing. recogRect
 * is kept in view pixels and shared between UI callbacks and the frame thread under the activity's
 * lock; getRecogRect converts it to frame pixels.
 */
package com.welrorel.jkcontainerocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;

public class VedioCameraActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2{

    private Mat                  mRgba;
    private Mat                  mIntermediateMat;
    private Mat                  mGray;
    private Context context;

    //调用底层核心代码
    public native String RecotContainerMat(Context activity, long matmgray, long matrgba, String filesdir, int[]ConPos);

    //初始化handler
    private Handler handler = new MyHandler(this);
    //消息
    static class MyHandler extends Handler{
        /**
         * Holding the activity weakly lets it be collected while a message is still queued;
         * handleMessage then does nothing.
         */
        WeakReference<Activity> mActivityReference;
        MyHandler(Activity activity){
            mActivityReference = new WeakReference<Activity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            super.handleMessage(msg);
            if (activity != null){
                switch (msg.what){
                    // Sent only by onCameraFrame after a successful recognition. Closing the
                    // camera first stops new frames before the result is built.
                    case 256:
                        VedioCameraActivity vedioActivity = (VedioCameraActivity)activity;
                        vedioActivity.mOpenCvCameraView.closeCamera();
                        //do something for ui
                        Bundle b = msg.getData();
                        String Number = b.getString("ContNumber");
                        String ContClass = b.getString("ContClass");
                        // Holds x, y, width and height of the number inside the recognition
                        // rectangle, copied from iPos[5..8].
                        int[] rectarr = b.getIntArray("rect");
                        vedioActivity.RecogFinish(Number,ContClass,rectarr);
                        break;
                }
            }
        }
    }

    /**
     * Set on the frame thread when a match is posted and cleared in RecogFinish; while it is true,
     * onCameraFrame skips the native call.
     */
    private boolean isRecog = false;
    private boolean isOpen=false; // 控制是否打开闪光灯

    private RadioGroup mRadioGroup;
    private VedioCameraView mOpenCvCameraView;

    private int  mConNumberType = 0;

    private Recogframeview frameView;
    /**
     * Stored as x, y, width and height in view pixels; onCameraViewStarted and the preset buttons
     * replace it.
     */
    private Rect recogRect = new Rect(300,150,600,100);

    /**
     * ConPoss is x, y, width, height of the number, relative to getRecogRect(). Both rectangles must
     * lie inside their parent Mat or submat throws.
     */
    private void RecogFinish(String ContNumber,String ContClass,int[]ConPoss)
    {
        Intent data = new Intent();
        data.putExtra("ContNumber", ContNumber);
        data.putExtra("ContClass", ContClass);
        // All four constructor values are overwritten by the ConPoss entries below.
        Rect numRect = new Rect(10,10,10,10);
        numRect.x = ConPoss[0];
        numRect.y = ConPoss[1];
        numRect.width = ConPoss[2];
        numRect.height = ConPoss[3];

        // Both submats are views into the frame cloned at the match: first the recognition
        // rectangle in frame pixels, then the number rectangle inside it.
        Mat chmat = mIntermediateMat.submat(getRecogRect());
        Mat segmat = chmat.submat(numRect);
        Size mat_size = segmat.size();
        // matToBitmap needs a bitmap of exactly the Mat's size, so the bitmap is sized from
        // segmat.
        Bitmap Conbmp = Bitmap.createBitmap((int) mat_size.width, (int) mat_size.height, Bitmap.Config.ARGB_8888); //创建位图对象
        Utils.matToBitmap(segmat, Conbmp); //将Mat对象转换成Bitmap相同大小二位图

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 80 has no effect.
        Conbmp.compress(Bitmap.CompressFormat.PNG, 80, bs);
        data.putExtra("bitmap", bs.toByteArray());

        segmat.release();
        setResult(RESULT_OK,data);

        this.finish();
        isRecog = false;
    }


    /**
     * Writes the bitmap as a PNG named bitName under a fixed external-storage folder, creating the
     * folder first. Only FileNotFoundException is caught and logged; an IOException from
     * createNewFile or flush reaches the caller.
     */
    public void saveMyBitmap(String bitName, Bitmap mBitmap) throws IOException {
        File file = new File("/sdcard/Note");
        if(!file.exists()){
            file.mkdirs();//如果文件夹不存在，就创建文件夹
        }
        File f = new File("/sdcard/Note/" + bitName + ".png");//准备创建要保存的文件
        f.createNewFile();//创建文件
        try {
            FileOutputStream fOut = new FileOutputStream(f);//写入到文件
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();//缓冲
            fOut.close();//关闭流
        } catch (FileNotFoundException e) {
            Log.i(TAG, e.toString());
        }
    }


    private static final String  TAG = "OCVSample::Activity";

    static {
        // Runs once when the class is loaded, before any instance exists; RecogCore must be loaded
        // for the native RecotContainerMat to resolve.
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "OpenCV not loaded!");
        } else {
            Log.d(TAG, "OpenCV loaded!");
        }
        System.loadLibrary("opencv_java3");
        System.loadLibrary("RecogCore");
    }

    /**
     * onResume calls this directly with SUCCESS. enableView starts the camera, which leads to
     * onCameraViewStarted and then one onCameraFrame per frame. Loading RecogCore again is
     * harmless, since repeat loads of the same library name are ignored.
     */
    private BaseLoaderCallback  mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");
                    System.loadLibrary("RecogCore");
                    mOpenCvCameraView.enableView();
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "called onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        mOpenCvCameraView = findViewById(R.id.VedioActivityView);
        mOpenCvCameraView.setCvCameraViewListener(this);
        // Caps the preview frame size the camera view may pick at 3328 by 1872.
        mOpenCvCameraView.setMaxFrameSize(3328, 1872);

        frameView = findViewById(R.id.recogRameView);

        //读取底层的注册信息
        CTool ctool = new CTool();
        String regstr = ctool.GetRegisterinfo(this);
        ctool.SetRegisteredString(regstr);

        // SetFrame takes edges, so br() turns width and height into right and bottom:
        // (300,150,600,100) becomes 300, 150, 900, 250.
        frameView.SetFrame(recogRect.x,recogRect.y,(int)recogRect.br().x,(int)recogRect.br().y);

        findViewById(R.id.toggleButtonLight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//切换闪光灯开关
                // isOpen mirrors the torch state so that one button can toggle it.
                if (!isOpen) {
                    mOpenCvCameraView.turnLightOn();
                    isOpen = true;
                } else {
                    mOpenCvCameraView.turnLightOff();
                    isOpen = false;
                }
            }
        });
        mRadioGroup = findViewById(R.id.radioGroupVedio);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each preset is centred horizontally, 50 px from the top. With a 1080 px wide
                // view, rbtH gives x 290 and width 500, and rbtV gives x 490 and width 100. Each
                // swap takes the activity's lock, the same one getRecogRect holds on the frame
                // thread.
                switch (checkedId){
                    case R.id.rbtH:
                        synchronized (VedioCameraActivity.this) {
                            recogRect = new Rect(mOpenCvCameraView.getWidth() / 2 - 250, 50, 500, 100);
                        }
                        break;
                    case R.id.rbtV:
                        synchronized (VedioCameraActivity.this) {
                            recogRect = new Rect(mOpenCvCameraView.getWidth() / 2 - 50, 50, 100, 500);
                        }
                        break;
                    case R.id.rbtHS:
                        synchronized (VedioCameraActivity.this) {
                            recogRect = new Rect(mOpenCvCameraView.getWidth() / 2 - 200, 50, 400, 200);
                        }
                        break;
                }
                // Runs for any checkedId; if no case matched, the unchanged rectangle is simply
                // redrawn.
                frameView.SetFrame(recogRect.x,recogRect.y,(int)recogRect.br().x,(int)recogRect.br().y);
            }
        });

    }

    /**
     * Returns a copy so the frame thread works on a snapshot that later preset changes cannot
     * alter. recogRect is in view pixels; the copy is in frame pixels, as the camera view draws
     * the frame scaled to fit and centred.
     */
    private Rect getRecogRect()
    {
        synchronized (this)
        {
            Size frame = mIntermediateMat.size();
            // mIntermediateMat supplies the frame size, so onCameraViewStarted must have run.
            // Example: a 1280 by 720 view and a 1920 by 1080 frame give scale 2/3 and zero
            // offsets, so (390,50,500,100) maps to (585,75,750,150).
            double scale = Math.min(mOpenCvCameraView.getWidth() / frame.width, mOpenCvCameraView.getHeight() / frame.height);
            return new Rect((int)((recogRect.x - (mOpenCvCameraView.getWidth() - scale * frame.width) / 2) / scale),
                    (int)((recogRect.y - (mOpenCvCameraView.getHeight() - scale * frame.height) / 2) / scale),
                    (int)(recogRect.width / scale),(int)(recogRect.height / scale));
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Stopping the view on pause releases the camera; onResume enables it again.
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On success the loader callback runs directly with SUCCESS, which enables the camera view
        // on every resume.
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "OpenCV library not found!");
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

        // Forcing the torch off and resetting isOpen keeps the toggle and the light in agreement
        // after returning.
        if (isOpen) {
            mOpenCvCameraView.turnLightOff();
            isOpen = false;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    public void onCameraViewStarted(int width, int height) {
        // Allocated at the preview size. onCameraFrame replaces mRgba and mGray with the frame's
        // own Mats, while mIntermediateMat gives getRecogRect the frame size until a match
        // replaces it with a clone.
        mRgba = new Mat(height, width, CvType.CV_8UC4);
        mIntermediateMat = new Mat(height, width, CvType.CV_8UC4);
        mGray = new Mat(height, width, CvType.CV_8UC1);

        // If rbtH was not already checked, its listener applies that preset first; either way, the
        // lines below then replace recogRect.
        mRadioGroup.check(R.id.rbtH);
        //不同分辨率判断，
        if (width >= 1920)
            recogRect = new Rect(mOpenCvCameraView.getWidth() / 2 - 350, mOpenCvCameraView.getHeight() / 2-350, 700, 700);
        else
            recogRect = new Rect(mOpenCvCameraView.getWidth() / 2 - 250, mOpenCvCameraView.getHeight() / 2-250, 500, 500);


        frameView.SetFrame(recogRect.x,recogRect.y,(int)recogRect.br().x,(int)recogRect.br().y);
    }

    public void onCameraViewStopped() {
        mRgba.release();
        mGray.release();
        mIntermediateMat.release();

    }

    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // These Mats belong to the camera view's frame and are refilled for each new frame.
        mRgba = inputFrame.rgba();
        mGray = inputFrame.gray();
        // Taken once per frame so the native call sees one consistent rectangle.
        Rect rect =getRecogRect();
        String filesdir = getFilesDir().toString();
        // Layout: 0-3 hold the recognition rectangle in frame pixels, and 4 is a status the native
        // code sets to 1 on a match. 5-8 hold the number rectangle it fills in, relative to 0-3; 9
        // is seeded but not read here, and 10-11 hold the view size.
        int[] iPos = new int[12];
        iPos[0] = rect.x;
        iPos[1] = rect.y;
        iPos[2] = rect.width;
        iPos[3] = rect.height;
        iPos[4] = -1;
        iPos[5] = -1;
        iPos[6] = -1;
        iPos[7] = -1;
        iPos[8] = -1;
        iPos[9] = -1;
        iPos[10] = mOpenCvCameraView.getWidth();
        iPos[11] = mOpenCvCameraView.getHeight();
        if (!isRecog) {
            //调用底层核心函数
            String strRet = RecotContainerMat(this, mGray.getNativeObjAddr(), mRgba.getNativeObjAddr(),filesdir,iPos);

            if (iPos[4] == 1) {
                try {
                    // A malformed reply or a missing key is swallowed before isRecog is set, so
                    // the next frame is simply tried again.
                    JSONObject jsonObject = new JSONObject(strRet);
                    String ContNumber = jsonObject.getString("ContNumber");
                    String ContType = jsonObject.getString("ContType");

                    //显示结构到ui
                    Message message = new Message();
                    message.what = 256;
                    Bundle bundle = new Bundle();
                    bundle.putString("ContNumber", ContNumber);
                    bundle.putString("ContClass", ContType);
                    // The handler does not read checkpass.
                    bundle.putInt("checkpass", iPos[4]);
                    int[] rect2 = new int[4];
                    rect2[0] = iPos[5];
                    rect2[1] = iPos[6];
                    rect2[2] = iPos[7];
                    rect2[3] = iPos[8];
                    bundle.putIntArray("rect", rect2);
                    message.setData(bundle);
                    // The frame's Mats are refilled on later frames, so RecogFinish crops from
                    // this clone instead.
                    mIntermediateMat =  mRgba.clone();//识别成功后，保存当前镜头

                    // Set before posting so that frames arriving before the handler closes the
                    // camera skip the native call.
                    isRecog = true;
                    handler.sendMessage(message);


                } catch (JSONException e) {
                }
            }
        }

        // The camera view draws the returned Mat on screen.
        return mRgba;
    }

    /**
     * Finishing without setResult returns RESULT_CANCELED, which the caller's result handler
     * ignores.
     */
    public void StartRecognize(View v)
    {
        finish();
    }

}
