/*
 * Checks whether external storage is mounted and, when asked, writable, creating the shared media
 * directory during that check. It also formats a location fix as one JSON text line for the
 * positions path under that directory. All members are static, and the private constructor blocks
 * instances.
 */
package com.eltelor.cardock.utils;

import android.location.Location;
import android.os.Environment;

import java.io.File;

public class PositionManager {
	private static final String TAG = "PositionManager";
	public static final String  POSITION_BUCKET_NAME =
        Environment.getExternalStorageDirectory().toString()
        + "/com.eltelor.media/positions";
	private PositionManager(){

	}
	/**
	 * Makes the directory when it is absent; a failed mkdirs returns false before the write check
	 * runs.
	 */
	private static boolean checkFsWritable(){
		String directoryName = Environment.getExternalStorageDirectory().toString() + "/com.eltelor.media";
        File directory = new File(directoryName);
        if(!directory.isDirectory()){
	        if(!directory.mkdirs()) return false;
        }
        return directory.canWrite();
   }
	public static boolean hasStorage(){
		return hasStorage(true);
	}
	
	/**
	 * Mounted storage gives true either without the write check or with a passing one. Read-only
	 * mounted storage gives true only when write access is not required. Any other state gives
	 * false.
	 */
	public static boolean hasStorage(boolean requireWriteAccess){
	    boolean retValue = false;
        String state=Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if (requireWriteAccess) {
                retValue = checkFsWritable();
            } else{
                retValue= true;
            }
            //返回的是boolean变量retValue
        } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(
                    state)) {
            retValue=true;
         } else {
            retValue=false;
         }
        return retValue;  
	}
	public static String onePositionLine(Location loc){
		
		// One "data" object holding the fix, one JSON object per line.
		return "{\"data\":" + " {\"kind\":\"latitude#location\"," + 
				     "\"timestampMs\":\"" + loc.getTime()+ "\","+
				     "\"latitude\":" + loc.getLatitude() + "," +
				     "\"longitude\":" + loc.getLongitude() + "," +
				     "\"accuracy\":" + loc.getAccuracy() + "}}\n";
	}
}
