/*
 * Lists the saved container numbers from DBManager and launches the two recognizers whose results
 * feed that list. Live-video recognition returns under request code 100 and Camera2Activity under
 * 102. onActivityResult shows the number and type in the edit fields, stores a
 * ContainerNumberClass row, and calls requery so the adapter shows the new row. Case 101 instead
 * runs CTool.RecogContainerFile on the image at tmpImageuri, and tapping a row opens
 * RecogResultActivity with that row's number and picture file name.
 */
package com.welrorel.jkcontainerocr;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class YanxiangActivity extends Activity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private EditText edContainerNumber;
    private EditText edConType;
    private Button btnGetNumber;
    private Button btnRecogfile;
    private SimpleCursorAdapter adapter;
    private int index = 0;
    private boolean isTouch = false;
    private DBManager dbManager;
    private String devicenumber;
    private Uri tmpImageuri ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yanxiang);
        dbManager = new DBManager(this);
        listView = findViewById(R.id.lvContainerNumber);

        DeviceUuidFactory deviceId = new DeviceUuidFactory(this);
        // Sent with each file recognition in case 101.
        devicenumber = deviceId.getDeviceUuid().toString();

        btnGetNumber = findViewById(R.id.btnGetNumber);
        btnGetNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVedioCameraActivity(view);
            }
        });

        btnRecogfile = findViewById(R.id.btnRecogFile);
        btnRecogfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecogFile();
            }
        });

        // 1, 生成适配器的Item和动态数组对应的元素
        Cursor cursor = dbManager.queryTheCursor();
        // Each named column feeds the view at the same position in the id array. The cursor also
        // needs an _id column, which SimpleCursorAdapter requires.
        adapter = new SimpleCursorAdapter( this,
                R.layout.containernumlistview,
                cursor,
                new String[]{"connumber", "contype", "addtime", "smallpicfilename"},
                new int[]{R.id.textContainerNumber,R.id.textContype,R.id.textAddtime,R.id.textSmallpicFilename}
        );
        // 2, 为ListView设置Adapter
        listView.setAdapter(adapter);
        // 3, 为ListView的Item设置点击监听
        listView.setOnItemClickListener(this);

        //初始化识别成功的编号和类型
        edContainerNumber = findViewById(R.id.edContainerNumber);
        edConType = findViewById(R.id.edContype);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter returns its cursor moved to this row. Columns 1 and 4 are read by index, so
        // they follow the column order of queryTheCursor.
        Cursor cs = (Cursor) parent.getItemAtPosition(position);
        Intent intent =new Intent(YanxiangActivity.this,RecogResultActivity.class);

        String strnumber = cs.getString(1);
        String strFileName = cs.getString(4);

        intent.putExtra("Number",strnumber);
        intent.putExtra("FileName",strFileName);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode)
        {
            case 100:
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        // These extras come from VedioCameraActivity.RecogFinish. The bitmap extra
                        // must be present, since its length is read before decoding.
                        String ContClass = intent.getStringExtra("ContClass");
                        String ContNumber = intent.getStringExtra("ContNumber");
                        edContainerNumber.setText(ContNumber);
                        edConType.setText(ContClass);
                        byte[] arr = intent.getByteArrayExtra("bitmap");
                        Bitmap bmp = BitmapFactory.decodeByteArray(arr, 0, arr.length);

                        ContainerNumberClass connumber = new ContainerNumberClass();
                        connumber.ContainerNumber = ContNumber;
                        connumber.ConType = ContClass;
                        // One curDate feeds both AddTime and the file name, so a row's timestamp
                        // and picture name agree; the name has one-second resolution.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        connumber.AddTime = simpleDateFormat.format(curDate);

                        SimpleDateFormat simpleDateFormatfile = new SimpleDateFormat("yyyyMMddHHmmss");
                        String sfilename = simpleDateFormatfile.format(curDate)+ ".png";//生成图片名

                        // A failed save is only printed; the row is still stored with the file
                        // name.
                        try {
                            this.saveMyBitmap(sfilename, bmp);//保存小图
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Only the bare name is stored; saveMyBitmap places the file under
                        // filesDir/images.
                        connumber.SmallpicFileName = sfilename;

                        dbManager.add(connumber);
                        //更新列表
                        requery();
                    }
                }
                break;

            case 101: {
                //拍照识别的结果
                if (resultCode == RESULT_OK) {
                /* 取得相片 */
                    String urlpath=tmpImageuri.getPath();

                    // iPos[0..3] stay 0 here, unlike the video path. The native call sets iPos[4]
                    // to 1 on success, which decides between the two toasts.
                    String filesdir = getFilesDir().toString();
                    int[] iPos = new int[10];
                    iPos[0] = 0;
                    iPos[1] = 0;
                    iPos[2] = 0;
                    iPos[3] = 0;
                    iPos[4] = -1;
                    iPos[5] = -1;
                    iPos[6] = -1;
                    iPos[7] = -1;
                    iPos[8] = -1;
                    iPos[9] = -1;
                    CTool ctool = new CTool();
                    String strRet = ctool.RecogContainerFile(this, urlpath,  filesdir,iPos,devicenumber);

                    if (iPos[4] == 1) {
                        try {
                            JSONObject jsonObject = new JSONObject(strRet);
                            // This reply uses the keys ConNum and ConType, not the video path's
                            // ContNumber and ContType. Rows from this path are stored without
                            // AddTime or a picture file name.
                            String ConNum = jsonObject.getString("ConNum");
                            String ConType = jsonObject.getString("ConType");

                            edContainerNumber.setText(ConNum);
                            edConType.setText(ConType);

                            //写入数据库

                            ContainerNumberClass connumber = new ContainerNumberClass();

                            connumber.ContainerNumber = ConNum;
                            connumber.ConType = ConType;

                            dbManager.add(connumber);
                            //更新列表
                            requery();
                            Toast.makeText(this,"箱号识别成功！",Toast.LENGTH_LONG).show();

                        } catch (JSONException e) {
                        }
                    }
                    else
                        Toast.makeText(this,"箱号识别失败！！！",Toast.LENGTH_LONG).show();
                }

                break;
            }
            case 102: {
                //拍照识别的结果
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                    // Camera2Activity returns only text, so no picture is saved for this row.
                    String ContNumber = intent.getStringExtra("ContNumber");
                    String ContClass = intent.getStringExtra("ContClass");
                    edContainerNumber.setText(ContNumber);
                    edConType.setText(ContClass);


                        //写入数据库

                        ContainerNumberClass connumber = new ContainerNumberClass();
                        connumber.ContainerNumber = ContNumber;
                        connumber.ConType = ContClass;
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        connumber.AddTime = simpleDateFormat.format(curDate);

                        dbManager.add(connumber);
                        //更新列表
                        requery();
                }
                }

                break;
            }
        }
    }

    /**
     * Writes the bitmap as a PNG at filesDir/images/bitName in app-private storage, creating the
     * folder first; bitName must already carry its extension. Only FileNotFoundException is
     * logged; other IOExceptions reach the caller.
     */
    public void saveMyBitmap(String bitName,Bitmap mBitmap) throws IOException {
        String url = getFilesDir().toString()+"/images";
        File file = new File(url);
        if(!file.exists()){
            file.mkdirs();//如果文件夹不存在，就创建文件夹
        }
        File f = new File(url+"/" + bitName );//准备创建要保存的文件
        f.createNewFile();//创建文件
        try {
            FileOutputStream fOut = new FileOutputStream(f);//写入到文件
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();//缓冲
            fOut.close();//关闭流
        } catch (FileNotFoundException e) {
            Log.i("ContentValues", e.toString());
        }
    }

    private void requery() {

        // changeCursor closes the previous cursor, so no old cursor stays open.
        Cursor newCursor = dbManager.queryTheCursor();
        adapter.changeCursor(newCursor);
    }

    //点启动视频识别功能
    public void startVedioCameraActivity(View view)
    {
        Intent intent =new Intent(YanxiangActivity.this,VedioCameraActivity.class);
        // Request code 100 selects the video branch of onActivityResult.
        startActivityForResult(intent,100);
    }

    //转调文件识别界面
    public void startRecogFile()
    {
        Intent intent = new Intent();
        intent.setClass(this, Camera2Activity.class);
        // Request code 102 selects the Camera2Activity branch of onActivityResult.
        startActivityForResult(intent, 102);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed on destroy with the adapter's cursor; neither may be used afterwards.
        adapter.changeCursor(null);
        dbManager.closeDB();
    }
}
