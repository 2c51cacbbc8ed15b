/*
 * Start screen of the container OCR app. onCreate caches camera preview and picture sizes in the
 * PlateService preferences, copies model and sample files from assets into internal storage, wires
 * the buttons and shows whether the device is registered. Registration works two ways. A chosen
 * file's text can be saved and checked through CTool. Otherwise a background thread posts the
 * device register id to a server, and MyHandler applies the JSON reply on the UI thread.
 */
package com.welrorel.jkcontainerocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private final int SYSTEM_RESULT_CODE = 2;
	private final int SELECT_RESULT_CODE = 3;
	private int ReturnAuthority = -1;
	private int index = 0;
	private boolean isTouch = false;

	static {
		System.loadLibrary("opencv_java3");
		System.loadLibrary("RecogCore");
	}

	public void startVedioActivity(View v) {
		Intent intent = new Intent(this, VedioCameraActivity.class);
		startActivity(intent);
	}
	public void startYanxiang(View v) {
		Intent intent = new Intent(this, YanxiangActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns 0 for a missing key, which getCameraInformation treats as "not stored yet".
	 */
	protected int readIntPreferences(String PreName, String Parastr) {
		SharedPreferences sharedPrefs = getSharedPreferences(PreName,
				Context.MODE_PRIVATE);
		return sharedPrefs.getInt(Parastr, 0);
	}

	protected void writeIntPreferences(String PreName, String Parastr, int Paravalue) {
		SharedPreferences.Editor sharedPrefs = getSharedPreferences(PreName,
				Context.MODE_PRIVATE).edit();
		sharedPrefs.putInt(Parastr, Paravalue);
		sharedPrefs.commit();
	}

	/**
	 * Picks and stores six camera sizes once. Later launches skip opening the camera as long as
	 * all six stored values are non-zero.
	 */
	private void getCameraInformation() {
		Camera camera;
		int widthPreView = 0, heightPreView = 0;
		int widthPicture = 0, heightPicture = 0;

		// 是否已存储相关信息
		if (readIntPreferences("PlateService", "picWidth") == 0
				|| readIntPreferences("PlateService", "picHeight") == 0
				|| readIntPreferences("PlateService", "preWidth") == 0
				|| readIntPreferences("PlateService", "preHeight") == 0
				|| readIntPreferences("PlateService", "preMaxWidth") == 0
				|| readIntPreferences("PlateService", "preMaxHeight") == 0)

		{

			camera = null;
			try {
				camera = Camera.open();
				// 640x480 is the starting maximum, so the scan below replaces it only with a wider
				// size that fits within 2048x1536.
				int maxWidthPreView = 640, maxHeightPreView = 480;
				List<Camera.Size> sizes;

				if (camera != null) {

					// get preview size
					Camera.Parameters para = camera.getParameters();
					sizes = para.getSupportedPreviewSizes();
					int len = sizes.size();
					// With a single supported size, that size is taken as is, even beyond the
					// 2048x1536 cap.
					if (len == 1) {
						maxWidthPreView = sizes.get(0).width;
						maxHeightPreView = sizes.get(0).height; //max 2048*1536
					} else {
						for (int i = 0; i < len; i++) {
							if (sizes.get(i).width<=2048 && sizes.get(i).height<=1536) {
								int cwidth = sizes.get(i).width;
								int cheight = sizes.get(i).height;
								// Only width is compared, and the height is copied from the same
								// entry.
								if (maxWidthPreView < cwidth) {
									maxWidthPreView = cwidth;
									maxHeightPreView = cheight;
								}
							}
						}
					}

					//get size that near to 640x480
					for (int i = 0; i < sizes.size(); i++) {
						if (sizes.get(i).width == 640 && sizes.get(i).height == 480){
							widthPreView = 640;
							heightPreView = 480;
							break;
						}
					}

					// if size 640x480 not found,then get mean-size
					if (widthPreView == 0 || heightPreView == 0) {
						if (sizes.size() == 1) {
							widthPreView = sizes.get(0).width;
							heightPreView = sizes.get(0).height;
						} else {
							// The fallback is the middle entry in the order the camera reports the
							// sizes, e.g. index 3 of seven sizes.
							widthPreView = sizes.get(sizes.size() / 2).width;
							heightPreView = sizes.get(sizes.size() / 2).height;
						}
					}

					//get picture size
					sizes = para.getSupportedPictureSizes();
					// These defaults are kept when none of the three listed sizes is supported.
					widthPicture = 2048;
					heightPicture = 1536;
					boolean flag = false;

					// Trace: the list [1600x1200, 2048x1536] sets 1600x1200 and the flag, then
					// 2048x1536 breaks before overwriting, giving 1600x1200. Reaching 1280x960
					// ends the scan at once with that size.
					for (int i = 0; i < sizes.size(); i++) {
						if (sizes.get(i).width == 2048 && sizes.get(i).height == 1536) {
							// a size was already chosen: stop searching
							if (flag) {
								break;
							}
							widthPicture = 2048;
							heightPicture = 1536;
							flag = true;
						}
						if (sizes.get(i).width == 1600 && sizes.get(i).height == 1200) {
							widthPicture = 1600;
							heightPicture = 1200;
							flag = true;
						}
						if (sizes.get(i).width == 1280 && sizes.get(i).height == 960) {
							widthPicture = 1280;
							heightPicture = 960;
							break;
						}
					}
				} else {
					// Without a camera the preview size stays 0x0, so the cached check finds a
					// zero on the next launch and probes again.
					widthPicture = 2048;
					heightPicture = 1536;
					maxWidthPreView = 640;
					maxHeightPreView = 480;
				}

				writeIntPreferences("PlateService", "picWidth", widthPicture);
				writeIntPreferences("PlateService", "picHeight", heightPicture);

				writeIntPreferences("PlateService", "preWidth", widthPreView);

				writeIntPreferences("PlateService", "preHeight", heightPreView);

				writeIntPreferences("PlateService", "preMaxWidth", maxWidthPreView);

				writeIntPreferences("PlateService", "preMaxHeight", maxHeightPreView);

			} catch (Exception ex) {
				// On an exception nothing is written, so the probe runs again on the next launch.
				ex.printStackTrace();
			} finally {
				// The camera is released in every case so it is free for other users.
				if (camera != null) {
					try
					{
						camera.release();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);


		getCameraInformation(); //从设备读取摄像头已经拍摄系统信息,一共6个设定值
		// Each asset is copied only if it is absent. CopyDataFile writes its progress into
		// txtNote, so showRegisterState must run after these calls to leave the registration text
		// visible.
		CopyDataFile("anncharactor.xml");
		CopyDataFile("anndigital.xml");
		CopyDataFile("shanghang1.jpg");
		CopyDataFile("svmdigital.xml"); // file for svm
		CopyDataFile("svmcharactor.xml");
		CopyDataFile("contclass.dat");
		CopyDataFile("svmalldata.xml");

		// 按键事件
		Button btnYanxiang = findViewById(R.id.btnYanxiang);
		btnYanxiang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startYanxiang(v);
			}
		});

		// 按键事件
		Button btnRegister = findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network call runs on its own thread because Android rejects network access
				// on the main thread. The reply comes back through handler.
				Thread thread = new Thread(networkTask);  //开启一个新线程，在新线程里执行联网任务
				thread.start();
			}
		});
		// 按键事件
		Button btnExit = findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 按键事件
		Button btnRegisterFile = findViewById(R.id.btnRegisterFile);
		btnRegisterFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any file type may be picked, and the result is handled in onActivityResult under
				// SELECT_RESULT_CODE.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				startActivityForResult(intent, SELECT_RESULT_CODE);
			}
		});
		showRegisterState();
	}

	// 选择的注册文件：保存其内容，再显示注册状态
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_RESULT_CODE && resultCode == RESULT_OK) {
			// The returned URI's path is read as a plain file path. Its UTF-8 text is stored as
			// registration info, and then the state is checked again.
			new CTool().SaveRegisterinfo(this, readToString(data.getData().getPath()));
			showRegisterState();
		}
	}

	private void showRegisterState() {
		final TextView txtNote = (TextView) findViewById(R.id.txtNote);
		// 判断是否已经注册
		CTool tools = new CTool();
		// The saved string, empty if none, is handed to the native side before GetRegistered is
		// asked.
		String strReg = tools.GetRegisterinfo(this);
		tools.SetRegisteredString(strReg);
		if(tools.GetRegistered(this))
		{
			txtNote.setText( new StringBuffer().append("软件已注册").append("\n")
					.append("服务电话").append(" ").append("10000000000").append("\n")
					.append("\n").append("版权所有").append(" ").append("示例集团").append(" ").append("(2017)")
					.toString());

		}
		else
		{
			txtNote.setText( new StringBuffer().append("软件未注册").append("\n")
					.append("注册申请电话").append(" ").append("10000000000").append("\n")
					.append("\n").append("版权所有").append(" ").append("示例集团").append(" ").append("(2017)")
					.toString());
		}
	}

	// 从asset中copy文件到内部存储区域
	private void CopyDataFile(String orignfilename) {

		String filePath = getFilesDir() + "/" + orignfilename;
		final TextView txtNote = findViewById(R.id.txtNote);
		txtNote.setText(filePath);
		File file = new File(filePath);
		// An existing file is never overwritten, so a changed asset reaches the device only after
		// the old copy is removed.
		if (!file.exists()) {
			try {
				if (file.getParentFile().exists()) {
					InputStream inputStream = getAssets().open(orignfilename);
					OutputStream os = new FileOutputStream(new File(filePath));
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = inputStream.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
					os.flush();
					inputStream.close();
					os.close();
					txtNote.setText("copy success.");
				} else {
					// If the directory cannot be created, nothing is copied and txtNote keeps
					// showing the path.
					if (file.getParentFile().mkdirs()) {
						InputStream inputStream = getAssets().open(orignfilename);
						OutputStream os = new FileOutputStream(new File(filePath));
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = inputStream.read(buffer)) != -1) {
							os.write(buffer, 0, len);
						}
						os.flush();
						inputStream.close();
						os.close();
						txtNote.setText("copy success.");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception message replaces the status text.
				txtNote.setText(e.getMessage());
			}
		}

	}

	private String readToString(String fileName) {
		String encoding = "UTF-8";
		File file = new File(fileName);
		// The whole file is read into one array sized from its length. A missing file has length 0
		// and yields an empty string.
		Long fileLength = file.length();
		byte[] fileContent = new byte[fileLength.intValue()];
		try {
			FileInputStream in = new FileInputStream(file);
			in.read(fileContent);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			return new String(fileContent, encoding);
		} catch (UnsupportedEncodingException e) {
			System.err.println("The OS does not support " + encoding);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the response body only for HTTP 200. Any other status or any exception gives an
	 * empty string, which the handler's JSON parse then rejects.
	 */
	private String HttpPost(String url, String jsonObject) {
		String result = "";
		try {
			// 创建url资源
			URL mURL;
			mURL = new URL(url);
			// 建立http连接
			HttpURLConnection httpURLConnection = (HttpURLConnection) mURL
					.openConnection();
			// 设置允许输出
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			// 设置传递方式
			httpURLConnection.setRequestMethod("POST");
			// 由于是post方式.传送json数据.这里这样设置.
			httpURLConnection.setRequestProperty("Content-Type",
					"application/json;charset=UTF-8"); // application/json
			// 设置接收JSON格式数据
			httpURLConnection.setRequestProperty("Accept", "application/json");
			// 连接服务器
			httpURLConnection.connect();
			// The body is the raw string passed in, encoded with the platform default charset of
			// OutputStreamWriter.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					httpURLConnection.getOutputStream());
			// 向输出流里写入字符串.
			outputStreamWriter.write(jsonObject);

			// 刷新输出流
			outputStreamWriter.flush();

			// 获得返回码判断是否请求成功.
			if (httpURLConnection.getResponseCode() == 200) {
				result = dealResponseResult(httpURLConnection.getInputStream());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Collects the stream in 1024-byte chunks and decodes the bytes with the platform default
	 * charset. A read error keeps whatever was read so far.
	 */
	private String dealResponseResult(InputStream inputStream) {
		String resultData = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		try {
			while ((len = inputStream.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		resultData = new String(byteArrayOutputStream.toByteArray());

		return resultData;
	}

	/**
	 * Created when the activity is constructed on the main thread, so its messages are handled on
	 * the UI thread.
	 */
	Handler handler = new MyHandler(this);

	Runnable networkTask = new Runnable() {
		@Override
		public void run() {
			CTool tools = new CTool();
			String strRegisterid = tools.GetDeviceRegisterid(getApplicationContext()); // 获得注册码
			String url = "http://reg.example/ContainerOcrReg.ashx";
			// The device register id is posted as the request body. The reply text, possibly
			// empty, travels in the message bundle under "value" with what set to 0x100.
			String dataReturn = HttpPost(url, strRegisterid);
			Message msg = new Message();
			msg.what = 0x100;
			Bundle data = new Bundle();
			data.putString("value", dataReturn);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Holds the activity weakly so a queued reply does not keep a finished activity alive. If the
	 * activity has been collected, the message is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<Activity> mActivityReference;
		MyHandler(Activity activity) {
			mActivityReference= new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final Activity activity = mActivityReference.get();
			if (activity != null) {

				if (msg.what == 0x100) {
					String strRegReturn = msg.getData().getString("value");
					try {
						//获取json数据
						JSONObject jsblog = new JSONObject(strRegReturn);
						// The reply must carry meskind, regID and message. A missing key, or a
						// non-JSON reply such as the empty failure string, throws JSONException
						// and nothing is shown.
						String siblognames = jsblog.getString("meskind").toString();
						String siblogid = jsblog.getString("regID").toString();
						String siblogkey = jsblog.getString("message").toString();
						TextView txtNote = (TextView) ((MainActivity)activity).findViewById(R.id.txtNote);

						// Only the exact success text in meskind stores the returned message as
						// registration info and hands it to the native side. Any other kind only
						// shows the result and the contact text.
						if (siblognames.equals("注册成功")) {
							try{
								CTool tools = new CTool();
								tools.SaveRegisterinfo(activity, siblogkey);
								tools.SetRegisteredString(siblogkey);
								txtNote.setText( new StringBuffer().append("结果：").append(siblognames).append("\n")
										.append("申请号：").append(siblogid).append("\n")
										.append("服务电话").append(" ").append("10000000000").append("\n")
										.append("\n").append("版权所有").append(" ").append("示例集团").append(" ").append("(2017)")
										.toString());
								Toast.makeText(((MainActivity) activity).getApplicationContext(),
										"注册成功。注册信息已经保存完毕！",
										Toast.LENGTH_LONG).show();
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}

						} else {
							txtNote.setText( new StringBuffer().append("结果：").append(siblognames).append("\n")
									.append("申请号：").append(siblogid).append("\n")
									.append("需要注册请联系我们 电话").append(" ").append("10000000000").append("\n")
									.append("\n").append("版权所有").append(" ").append("示例集团").append(" ").append("(2017)")
									.toString());

						}
					} catch (JSONException e1) {


					}

					// 响应中含有注册信息，只记录其长度
					Log.i("mylog", "请求结果长度-->" + (strRegReturn == null ? 0 : strRegReturn.length()));
				}
			}
		}
	}

}
