/*
 * Bridges Java to the native recognition library. The static block loads the OpenCV and RecogCore
 * libraries before any native method here can be called. Registration text is kept in private
 * SharedPreferences, and callers pass it to the native side through SetRegisteredString.
 */
package com.welrorel.jkcontainerocr;

import android.content.Context;
import android.content.SharedPreferences;

public class CTool {
	
	static {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("RecogCore");
    }
	
	public native String RecogContainerFile(Context mContext,String strFileName,String strIPAddress,int iIsSmallPic[],String strJKPlate);

    public native String RecogPicture(Context mContext, String strFileName, byte[] RGBAbitdata, int iwidth, int iheight, int iIsSmallPic[]);

    public native String RecogMat(Context mContext, String strFileName,long SrcMat,int iIsSmallPic[]);
	
	public void SaveRegisterinfo(Context context, String strRegisterinfo){
    	// commit writes synchronously, so a GetRegisterinfo right after this call sees the new
    	// value.
    	SharedPreferences.Editor sharedPrefs = context.getSharedPreferences("ContOCRReginfo", Context.MODE_PRIVATE).edit();
    	sharedPrefs.putString("reginfo", strRegisterinfo);
    	sharedPrefs.commit();

	}
    
    public String GetRegisterinfo(Context context){
    	String registerinfo;
    	SharedPreferences sharedPrefs = context.getSharedPreferences("ContOCRReginfo", Context.MODE_PRIVATE);
    	// Returns an empty string when nothing has been saved yet.
    	registerinfo = sharedPrefs.getString("reginfo", "");
    	
		return registerinfo;

	}

	public native void SetRegisteredString(String strRegisterinfo);

	public native boolean GetRegistered(Context context);

	public native String GetDeviceRegisterid(Context context);
 }
