/*
 * Builds query URLs from stored settings, app identity and the current location, sends them to a
 * remote server on background AsyncTasks, and interprets the JSON replies. Each public request
 * method (startDownloadVersion, requestLiveMessage, reportTraffic, requestUploadTrack) starts a
 * task. The task's doInBackground fetches or posts over HTTP, and its onPostExecute checks which
 * sections the reply contains and passes each one to the matching parse and handle methods. Parsed
 * version data goes into the applications map, live messages go to the application object, and
 * track parameters rewrite shared preferences. Results are signalled to the UI or service through
 * handler messages, using the caller that is held weakly and cast to Activity, Service, CarHome or
 * SystemService as each path needs.
 */
package com.eltelor.cardock.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.CarHomeApplication;
import com.eltelor.cardock.CarHomeModel;
import com.eltelor.cardock.CarHomeProvider;
import com.eltelor.cardock.SystemService;
import com.eltelor.common.Utils;
import com.eltelor.settingbase.SettingBase;
import com.weibo.android.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIInterface {
    private final static String TAG="APIInterface";
    /**
     * Maps a component name to a four-slot array: title, installed version, latest version from
     * the server, install URI; slots not yet known stay null.
     */
    public final HashMap<String, String[]> applications = new HashMap<String, String[]>();
    public static final String MainAppName="main";
    /**
     * Reply kinds tested by hasResponseType; each value selects which top-level key is looked for
     * in the JSON reply.
     */
    public static final int ResponseType_Version=0;
    public static final int ResponseType_LiveMsg=1;
    public static final int ResponseType_LiveTraffic=2;
    public static final int ResponseType_TrackParams=3;
    public static final int ResponseType_TrackUpload=4;
    public static final String requestLiveMsgURL = "http://dockserver.example/l2.php";
    public static final String versionURL = "http://dockserver.example/v2.php";
    public static final String uploadTrackURL = "http://dockserver.example/l2.php";
    public static final String reportTrafficURL = "http://dockserver.example/l2.php";

    /**
     * Raw weak reference so the tasks do not keep the caller alive; get() can return null once the
     * object is collected, and every use below casts the result to the type that path needs.
     */
    public WeakReference mCallbacks;
    

    /**
     * Guards startDownloadVersion so that one version request follows each setFirstRun call.
     */
    private boolean firstRun=false;
    /**
     * Set from the version task after parsing a reply, and cleared when fetching or parsing fails.
     */
    public boolean versionDownloadSuccess=false;
    /**
     * The callbacks object is later cast to Activity, Service, CarHome, SystemService or Context
     * depending on the path, so each path only acts when the caller is of the matching type.
     */
    public APIInterface(CarHomeModel.Callbacks callbacks){
    	try{
    		this.mCallbacks=new WeakReference(callbacks);
    	}catch(Throwable e){
    		e.printStackTrace();
    	}
    }
    /**
     * Replaces any existing entry, so a latest version and install URI stored earlier for the same
     * component are dropped. Example: after putLastestApplicationInfo("a","T","2",uri) then
     * putApplicationInfo("a","T","1"), the entry is {T,1,null,null}.
     */
    public void putApplicationInfo(String compName, String title, String version) {
        applications.put(compName, new String[] { title, version,null,null });
    }
    /**
     * Fills slots 2 and 3 of an existing entry and keeps its title and installed version; a new
     * entry gets a null installed version. The three lookups all return the same array.
     */
    public void putLastestApplicationInfo(String compName, String title, String lastest,String installPath) {
    	if(applications.get(compName)!=null){
    		applications.get(compName)[2]=lastest;
    		applications.get(compName)[3]=installPath;
    	}else{
    		applications.put(compName, new String[] { title, null, lastest,installPath });
    	}
    }
	
    public void setFirstRun(){
    	firstRun=true;
    }
    
    public boolean isVersionDownloadSuccess(){
    	return versionDownloadSuccess;
    }
    /**
     * Does nothing unless setFirstRun was called since the last request; the flag is cleared
     * before the task starts, so a failed start is not retried.
     */
    public void startDownloadVersion(Context context) {
      	 	if(!firstRun){
      	 		return;
      	 	}
      	 	firstRun=false;
	        try {
	    		VersionTask task=new VersionTask();
	            // The URL is built here on the calling thread, reading preferences and the current
	            // location synchronously; AsyncTask.execute must itself be called on the UI
	            // thread.
	            task.execute(new String [] {makeVersionURL(context)});
	        }catch(Exception ee){
	            ee.printStackTrace();
	        }
    }
    /**
     * Returns either an empty string or a run of "&key=value" pairs ready to append to a query
     * string.
     */
    private String makeCommonParams(Context context){
    	String ret="";
        SharedPreferences mPrefs = context.getSharedPreferences(SettingBase.class
                .getName(), Context.MODE_PRIVATE);
        boolean friendsChanged=mPrefs.getBoolean("settings.KEY_FriendsSetChanged", false);
        long serverTime=mPrefs.getLong("settings.recordingservertime", 0);
        // With the friends-settings flag set, all five settings fields are sent; otherwise only
        // the accept-server fields, and only when that option is on. Example: flag false, accept
        // on, server time 0 gives "&fp_as=1&fp_ast=0"; flag false and accept off gives "".
        if(friendsChanged){
        	if(mPrefs.getBoolean("settings.recordingacceptserver", false)){
        		ret+="&fp_as=1";
        	}else{
        		ret+="&fp_as=0";
        	}
        	if(serverTime>0){
        		ret+="&fp_ast="+serverTime;
        	}else{
        		ret+="&fp_ast=0";
        	}
            if(mPrefs.getBoolean("settings.recordinglocation", false)){
        		ret+="&fp_rt=1";
            }else{
        		ret+="&fp_rt=0";
            }
            // The stored upload value, default "2", is appended as it is, without URL encoding.
            String upload=mPrefs.getString("settings.bs.upload", "2");
    		ret+="&fp_up="+upload;
            if(mPrefs.getBoolean("settings.autoboot", false)){
        		ret+="&fp_ab=1";
            }else{
        		ret+="&fp_ab=0";
            }
            if(mPrefs.getBoolean("settings.autobootgps", false)){
        		ret+="&fp_abg=1";
            }else{
        		ret+="&fp_abg=0";
            }
        }else{
        	if(mPrefs.getBoolean("settings.recordingacceptserver", false)){
        		ret+="&fp_as=1";
            	if(serverTime>0){
            		ret+="&fp_ast="+serverTime;
            	}else{
            		ret+="&fp_ast=0";
            	}
        	}
        }
		return ret;
    }
    private String makeVersionURL(Context context){
    	return makeURL(context,APIInterface.versionURL);
    }
    /**
     * A positive count adds "&t=" with the count, so traffic 5 appends "&t=5"; zero or a negative
     * count sends the base URL only.
     */
    private String makeTrafficURL(Context context,int traffic){
    	if(traffic>0)return makeURL(context,APIInterface.reportTrafficURL)+"&t="+traffic;
    	else
    		return makeURL(context,APIInterface.reportTrafficURL);
    }
    /**
     * fetch adds "&l=1" to the live-message request; otherwise the base URL alone is sent.
     */
    private String makeLiveMsgURL(Context context,boolean fetch){
    	if(fetch)return makeURL(context,APIInterface.requestLiveMsgURL)+"&l=1";
    	else
    		return makeURL(context,APIInterface.requestLiveMsgURL);
    }
    /**
     * The track fields themselves go in the POST body built by postTrackData, not in this query
     * string.
     */
    private String makeUploadTrackURL(Context context){
    	return makeURL(context,APIInterface.uploadTrackURL)+"&up=1";
    }
    /**
     * Returns null when the context is neither an Activity nor a Service, because the application
     * object is reached through getApplication. Parameters are added in this order: version, OS,
     * user id, optional user name, settings fields, region, place name, optional location, message
     * intensity, optional token.
     */
    private String makeURL(Context context,String url){
    	SharedPreferences mPrefs=context.getSharedPreferences(SettingBase.class
                .getName(), Context.MODE_PRIVATE);
    	CarHomeApplication carHomeApplication;
    	if(context instanceof Activity){
    		carHomeApplication=(CarHomeApplication)((Activity)context).getApplication();
    	}else if(context instanceof Service){
    		carHomeApplication=(CarHomeApplication)((Service)context).getApplication();
    	}else{
    		Log.i(TAG,"Error uusage");
    		return null;
    	}
    	final ComponentName callerComp=new ComponentName(context, this.getClass().toString());
    	final String nowVersion=CarHomeModel.getVersionName(context,callerComp);
    	// The one-argument URLEncoder.encode uses the platform default charset; each value is
    	// encoded on its own so the "&" and "=" separators stay literal.
    	String ret=url+"?v="+URLEncoder.encode(nowVersion);
        ret+="&pv="+URLEncoder.encode(Utils.getShortOSIntro());
        String userid=carHomeApplication.getUserId_2();
        ret+="&u="+URLEncoder.encode(userid);
        String userName=mPrefs.getString("settings.bs.KEY_USERName", null);
        if(userName!=null){
        	ret+="&un="+URLEncoder.encode(userName);
        }
        ret+=makeCommonParams(context);
        String province=mPrefs.getString("settings.bd.KEY_REGION_province", "");
        ret+="&p="+URLEncoder.encode(province);
        String city=mPrefs.getString("settings.bd.KEY_REGION_city", "");
        ret+="&c="+URLEncoder.encode(city);
        // placeName is always empty, so "&pn=" is sent with no value.
        String placeName="";
        ret+="&pn="+URLEncoder.encode(placeName);
        // Location fields are added only when the application has a location; each double or float
        // is turned to text with String.valueOf.
        Location currentLocation=carHomeApplication.getCurrentLocation();
        if(currentLocation!=null){
                ret+="&lat="+URLEncoder.encode(String.valueOf(currentLocation.getLatitude()));
                ret+="&lng="+URLEncoder.encode(String.valueOf(currentLocation.getLongitude()));
                ret+="&alt="+URLEncoder.encode(String.valueOf(currentLocation.getAltitude()));
                ret+="&ang="+URLEncoder.encode(String.valueOf(currentLocation.getBearing()));
                ret+="&spd="+URLEncoder.encode(String.valueOf(currentLocation.getSpeed()));
        }
        String intense=mPrefs.getString("settings.bd.KEY_MSG_INTENSE", "2");
        ret+="&i="+URLEncoder.encode(intense);
        // Both the user name and the token are left out of the query, not sent empty, when their
        // preference is missing.
        String token=mPrefs.getString("settings.bs.KEY_Eltelor_Token", null);
        if(token!=null){
        	ret+="&token="+URLEncoder.encode(token);
        }
        return ret;
    }
    /**
     * Runs on the background thread and returns the response body, or null when there is no entity
     * or the request throws. Each call makes its own client and shuts its connection manager down
     * in finally, so no connection is reused between requests.
     */
    public String getVersion(String url){
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        HttpResponse response;
        try {
			response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                String body = Utils.convertStreamToString(instream);
                // Closing the input stream will trigger
                // connection release
                instream.close();
                return body;
            }
		} catch (Exception e) {
			e.printStackTrace();
			// The version task's onPostExecute sets this flag again from whatever body, possibly
			// null, comes back.
			this.versionDownloadSuccess=false;
		} finally {
			// Releases the connection, and with it the stream when reading failed.
			httpclient.getConnectionManager().shutdown();
		}
        return null;
    }
    /**
     * Same GET-and-read flow as getVersion but leaves versionDownloadSuccess alone; the traffic
     * task also reads its reply through this method.
     */
    public String getLiveMessages(String url){
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        HttpResponse response;
        try {
			response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                String body = Utils.convertStreamToString(instream);
                // Closing the input stream will trigger
                // connection release
                instream.close();
                return body;
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
        return null;
    }
    /**
     * Returns true only when the reply parses as a JSON object whose "error_code" is the string
     * "expired". A missing key makes get throw, which is caught and gives false, as do null or
     * blank content.
     */
    private boolean hasResponseError(String content){
    	boolean result=false;
       	if(content==null||content.trim().length()==0)return result;
    	try{
            JSONObject json = new JSONObject(content);
   			Object obj=json.get("error_code");
   			if(obj!=null&&(obj instanceof String)){
   				String statusLine=(String)obj;
   				if("expired".equals(statusLine)){
   					result=true;
   				}
   			}
    	}catch(Exception ee){
    		Log.i(TAG,"No error Type:");
    	}
    	return result;
    }
    /**
     * Null, blank or unparseable content gives false. JSONObject.get throws on a missing key, so
     * an absent key ends in the catch with false. Example: {"lives":[]} is a LiveMsg reply but not
     * a TrackParams reply.
     */
    private boolean hasResponseType(String content,int type){
    	boolean result=true;
       	if(content==null||content.trim().length()==0)return false;
    	try{
            JSONObject json = new JSONObject(content);
    		if(type==APIInterface.ResponseType_LiveMsg){
    			Object livesObj=json.get("lives");
        		if(livesObj!=null&&livesObj instanceof JSONArray){
        			result=true;
        		}else{
        			result=false;
        		}
    		}else if(type==APIInterface.ResponseType_Version){
    			// The version kind needs the status field to be the string "versions"; a value of
    			// another type fails the cast and is caught as false.
    			String statusLine=(String)json.get("eltelor");
                if (statusLine!=null&&statusLine.equals("versions")){
                	result=true;
                }else{
                	result=false;
                }
    		}else if(type==APIInterface.ResponseType_LiveTraffic){
    			// any parseable response counts as a traffic reply
    		}else if(type==APIInterface.ResponseType_TrackParams){
    			// Any value under the key counts, whether an object, array or string.
    			Object trackParams=json.get("trackParams");
        		if(trackParams!=null){
        			result=true;
        		}else{
        			result=false;
        		}
    		}else if(type==APIInterface.ResponseType_TrackUpload){
    			Object trackupload=json.get("trackupload");
        		if(trackupload!=null){
        			result=true;
        		}else{
        			result=false;
        		}
    		}else{
    			Log.i(TAG,"Should never been here");
    			result=false;
    		}
    	}catch(Exception ee){
    		Log.i(TAG,"No Type:"+type);
    		result=false;
    	}
    	return result;
    }
    /**
     * Returns true when "lives" is a JSON array, even an empty one, but only a non-empty array is
     * handed to the application. The application is reached through the callbacks object, so for a
     * caller that is neither Activity nor Service the thrown exception turns the result to false.
     */
    public boolean parseLiveMsg(String content){
    	boolean result=false;
    	if(content==null||content.trim().length()==0)return result;
		try {
            JSONObject json = new JSONObject(content);
			Object livesObj=json.get("lives");
			if(livesObj!=null&&livesObj instanceof JSONArray){
				JSONArray livejson=(JSONArray)livesObj;
	            if(livejson!=null&&livejson.length()!=0){
                	CarHomeApplication carHomeApplication;
                	if(mCallbacks.get() instanceof Activity){
                		carHomeApplication=(CarHomeApplication)((Activity)mCallbacks.get()).getApplication();
                	}else if(mCallbacks.get() instanceof Service){
                		carHomeApplication=(CarHomeApplication)((Service)mCallbacks.get()).getApplication();
                	}else{
                		Log.i(TAG,"error usage");
               			throw new Exception("error usage");
                	}
	            	carHomeApplication.addLiveMessages(livejson);
            	}
	            // Reached for an empty array as well, so handleLiveRet still reports success.
	            result=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
		}
    	return result;
    }
    /**
     * The "versions" object maps component names to objects holding "title", "version" and an
     * optional "url". Returns true once the loop finishes; a missing title or version throws and
     * makes the result false, though entries stored before that point stay in the map.
     */
    public boolean parseVersion(String content) {
        boolean result=false;
        if(content==null||content.trim().length()==0)return result;
		try {
            JSONObject json = new JSONObject(content);
            // An empty top-level object ends in the catch with false rather than reaching the
            // length check.
            JSONArray nameArray = json.names();
            JSONArray valArray = json.toJSONArray(nameArray);
            if(valArray.length()==0){
            	return result;
            }
            String statusLine=(String)json.get("eltelor");
            if (statusLine!=null&&statusLine.equals("versions")){
                JSONObject versions = (JSONObject)json.get("versions");
                if(versions!=null&&versions.length()!=0){
                	JSONArray names=versions.names();
                	if(names!=null&&names.length()!=0){
                    	for(int i=0;i<names.length();i++){
                    		String name=names.getString(i);
                    		JSONObject appinfo=versions.getJSONObject(name);
                    		String title=appinfo.getString("title");
                    		String version=appinfo.getString("version");
                    		String installPath=null;
                    		// A missing "url" leaves installPath null, which the install dialog
                    		// then skips.
                    		try{
                    			installPath=appinfo.getString("url");
                    		}catch(Exception ex){}
                    		if(name!=null||version!=null){
                    			this.putLastestApplicationInfo(name, title, version,installPath);
                        	}
                    	}
                    	result=true;
                	}
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	result=false;
        }
        return result;
    }
              
   
    /**
     * OK opens the stored install URI and cancel only dismisses. Slot 3 of the component's entry
     * is read when the button is clicked, not when the dialog is built, so a version reply parsed
     * in between is used.
     */
    public Dialog createInstallShortcutDialog(final CarHome chome,final String compName) {
        return new AlertDialog.Builder(new ContextThemeWrapper(chome,com.eltelor.cardock.R.style.Dialog_BlackBG))
                .setTitle(com.eltelor.cardock.R.string.dialog_version_control_install_title)
                .setMessage(com.eltelor.cardock.R.string.dialog_version_control_install_msg).setPositiveButton(
                        com.eltelor.cardock.R.string.dialog_version_control_install_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                	Log.i(TAG,"Intall "+compName);
                                	// A component with no entry throws here and is caught, and a
                                	// null URI does nothing; both paths still dismiss the dialog.
                                	String installURL=applications.get(compName)[3];
                                	if(installURL!=null){
                                        // The URI is parsed with Intent.parseUri, then the
                                        // browsable category is added and any explicit component
                                        // and selector removed, so the system picks the target
                                        // from the intent's action and data.
                                        Intent i = Intent.parseUri(installURL,0);
                                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                                        i.setComponent(null);
                                        i.setSelector(null);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        chome.startActivity(i);
                                	}
                                }catch(Exception ee){
                                    ee.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(
                        R.string.utils_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
    }
    /**
     * Only a SystemService caller is notified: failure sends the traffic-error message, success
     * sends traffic-success followed by live-fetched. Any other caller gets just the log line.
     */
    private void handleTrafficResult(boolean ret){
        if(!ret){
            Log.i(TAG,"Report traffic failed");
            Object obj=mCallbacks.get();
            if(obj!=null&&obj instanceof SystemService){
            	((SystemService)obj).getHandler().sendEmptyMessage(SystemService.MSG_TrafficReportError);
            }
        }else{
           try{
        	   Object obj=mCallbacks.get();
               if(obj!=null&&obj instanceof SystemService){
            	   ((SystemService)obj).getHandler().sendEmptyMessage(SystemService.MSG_TrafficReportSuccess);
                   ((SystemService)obj).getHandler().sendEmptyMessage(SystemService.MSG_LIVE_FETCHED);
               }
           }catch(Exception ee){
                    ee.printStackTrace();
           }
        }
    }
    /**
     * The URL is built on the calling thread before the task starts; ReportTrafficTask reads and
     * handles the reply.
     */
    public void reportTraffic(Context context,int traffic){
        try {
    		ReportTrafficTask task=new ReportTrafficTask();
            task.execute(new String [] {makeTrafficURL(context,traffic)});
        }catch(Exception ee){
            ee.printStackTrace();
        }
    }
    /**
     * The URL is built on the calling thread; RequestLiveMsgTask parses the reply and may also
     * apply track parameters from it.
     */
    public void requestLiveMessage(Context context,boolean fetch){
        try {
    		RequestLiveMsgTask task=new RequestLiveMsgTask();
            task.execute(new String [] {makeLiveMsgURL(context,fetch)});
        }catch(Exception ee){
            ee.printStackTrace();
        }
    }
    /**
     * Success sends the live-fetched message to a SystemService caller; failure only logs, so no
     * handler message is sent.
     */
    public void handleLiveRet(boolean ret){
        if(!ret){
      	    Log.i(TAG,"Request Live failed");
    	    Object obj=mCallbacks.get();
            if(obj!=null&&obj instanceof SystemService){
            	Log.i(TAG,"Fetch failed");
            }
        }else{
           try{
    	       Object obj=mCallbacks.get();
               if(obj!=null&&obj instanceof SystemService){
            	   ((SystemService)obj).getHandler().sendEmptyMessage(SystemService.MSG_LIVE_FETCHED);
               }
           }catch(Exception ee){
                 ee.printStackTrace();
           }
        }
    }
    /**
     * The "response" string of the "trackParams" object selects the action: "0" gives false, "1"
     * only returns true, "2" stores params "ast" as the server time, "3" applies recording
     * settings, and any other value leaves false. A missing "response" throws and also gives
     * false.
     */
    public boolean parseTrackParamsRet(Context context,String content) {
        boolean result=false;
        if(content==null||content.trim().length()==0)return result;
		try {
            JSONObject json = new JSONObject(content);
            JSONArray nameArray = json.names();
            JSONArray valArray = json.toJSONArray(nameArray);
            if(valArray.length()==0){
            	return result;
            }

            // A value under "trackParams" that is not an object fails the cast and is caught,
            // giving false.
            JSONObject traskJson = (JSONObject)json.get("trackParams");
            if (traskJson!=null){
        		String response=traskJson.getString("response");
        		if(response!=null&&(!response.equals("0"))){
        			if(!response.equals("1")){
            			if(!response.equals("2")){
                			if(!response.equals("3")){
                			}else{
                				// Settings are written only when the user lets the server control
                				// recording, and result is true either way. getJSONObject and
                				// getString throw on missing keys, which skips the commit and
                				// makes the whole result false.
                				JSONObject params=traskJson.getJSONObject("params");
                				if(params!=null){
                		           	 SharedPreferences mPrefs = context.getSharedPreferences(SettingBase.class
                		                	     .getName(), Context.MODE_PRIVATE);
                		        	if(mPrefs.getBoolean("settings.recordingacceptserver", false)){
                		        		SharedPreferences.Editor editor=mPrefs.edit();
     		                		   String record=params.getString("record");
   		                				// record "0" or "1" sets recording; any other value leaves
   		                				// the preference and isRecord false. With recording on,
   		                				// only upload "1" to "4" is stored; otherwise upload is
   		                				// forced to "1". Example: record "2" and upload "3" store
   		                				// upload "1" and leave recording unchanged.
   		                				boolean isRecord=false;
     		                		   if(record!=null&&record.equals("0")){
     		                			  editor.putBoolean("settings.recordinglocation", false);
     		                			  isRecord=false;
     		                		   }else if(record!=null&&record.equals("1")){
     		                			  editor.putBoolean("settings.recordinglocation", true);
     		                			  isRecord=true;  
     		                		   }
     		                		   String upload=params.getString("upload");
     		                		   if(isRecord){
     			                		   if(upload!=null&&(upload.equals("1")
     			                				   ||upload.equals("2")||upload.equals("3")||upload.equals("4"))){
     			                    			  editor.putString("settings.bs.upload", upload);
     			                    		   }
     		                		   }else{
   		            						editor.putString("settings.bs.upload", "1");
     		                		   }
     		                		   String autoboot=params.getString("ab");
     		                		   if(autoboot!=null&&autoboot.equals("0")){
     		                			  editor.putBoolean("settings.autoboot", false);
     		                		   }else if(autoboot!=null&&autoboot.equals("1")){
     		                			  editor.putBoolean("settings.autoboot", true);  
     		                		   }
     		                		   String autobootgps=params.getString("abg");
     		                		   if(autobootgps!=null&&autobootgps.equals("0")){
     		                			  editor.putBoolean("settings.autobootgps", false);
     		                		   }else if(autobootgps!=null&&autobootgps.equals("1")){
     		                			  editor.putBoolean("settings.autobootgps", true);  
     		                		   }
         			        		// An "ast" that does not parse as a long leaves the server
         			        		// time at 0.
         			        		long longServerTime=0;
     		                		String serverParamTime=params.getString("ast");
     		                		try{
     			                		longServerTime=Long.parseLong(serverParamTime);
     		                		}catch(Exception ee){
     		                			ee.printStackTrace();
     		                		}
         			        		long clientTime=mPrefs.getLong("settings.recordingservertime", 0);
     		                		String forceupdate=params.getString("force");
     		                		// force "1" stores the server time even when it is older;
     		                		// otherwise it is stored only when newer. Example: saved 500
     		                		// and ast 300 are stored only with force, while ast 800 is
     		                		// always stored.
     		                		if(forceupdate!=null&&forceupdate.equals("1")){
   	        			  				  editor.putLong("settings.recordingservertime",longServerTime);
     		                		}
     		                		
     		                		if(longServerTime>clientTime){
     			                		  editor.putLong("settings.recordingservertime",longServerTime);
     		                		}
     	                         	  // commit writes synchronously. Every caller of this method
     	                         	  // is an onPostExecute, so the toast is shown from the UI
     	                         	  // thread.
     	                         	  editor.commit();
     	                          	 Toast.makeText(context, com.eltelor.cardock.R.string.com_toast_serverordered, Toast.LENGTH_SHORT)
     	                 	                         .show();
     		                	}
                		           }
                				result=true;
                			}
            			}else{
    	                		// Stores the server time without checking the accept-server
    	                		// option; a non-numeric value is logged and skipped, and result is
    	                		// still true.
    	                		JSONObject params=traskJson.getJSONObject("params");
    	                		if(params!=null){
    	                		String serverParamTime=params.getString("ast");
    	                		try{
    		                		long longServerTime=Long.parseLong(serverParamTime);
            		                SharedPreferences mPrefs = context.getSharedPreferences(SettingBase.class
            		                	     .getName(), Context.MODE_PRIVATE);
            		                SharedPreferences.Editor editor=mPrefs.edit();
            		                editor.putLong("settings.recordingservertime",longServerTime);
            		                editor.commit();
    		                		}catch(Exception ee){
    		                			ee.printStackTrace();
    		                		}
    	                		}
    	                		result=true;
            			}
        			}else{
        				// "1" is accepted with no change to settings.
        				result=true;
        			}
        		}else{
        			result=false;
        		}
            }else{
            	result=false;
            }
       } catch (Exception e) {
            e.printStackTrace();
            result=false;
        }
        return result;
    }
    /**
     * Clears the friends-settings flag after a successful track-params reply, so later URLs carry
     * only the accept-server fields from makeCommonParams.
     */
    public void handleTrackParamsResult(Context context,boolean ret){
    	if(ret){
	        SharedPreferences mPrefs = context.getSharedPreferences(SettingBase.class
	                .getName(), Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor=mPrefs.edit();
	        editor.putBoolean("settings.KEY_FriendsSetChanged",false);
		    editor.commit();
    	}
    }
    /**
     * The URL and the five track values go into the array in the order doInBackground unpacks
     * them. The id is also given to the task so the result handler knows which track to clear.
     */
    public void requestUploadTrack(Context context,long trackid,String trackName,String trackDesc,String trackData,String summary){
    	try {
    		RequestUploadTask task=new RequestUploadTask(trackid);
            task.execute(new String [] {makeUploadTrackURL(context),""+trackid,trackName,trackDesc,trackData,summary});
        }catch(Exception ee){
            ee.printStackTrace();
        }
    }
    public String postTrackData(String url,String trackid,String data,String summary) throws Exception{
    	 // Sends no name or description, so only id, data and summary fields that are non-null
    	 // reach the form.
    	 return postTrackData(url,trackid,null,null,data,summary);
    }
    /**
     * Posts a UTF-8 form with "udid" always and each other field only when non-null, and returns
     * the body or null. Exceptions from building the entity propagate to the caller, while those
     * from sending are caught. The list capacity of 2 only sizes its first backing array.
     */
    public String postTrackData(String url,String trackid,String TrackName,String traceDesc,String data,String summary) throws Exception{
    	HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        // Add your data
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("udid", trackid));
        if(TrackName!=null)
        	nameValuePairs.add(new BasicNameValuePair("udnm", TrackName));
        if(traceDesc!=null)
        	nameValuePairs.add(new BasicNameValuePair("uddc", traceDesc));
        if(data!=null)
        	nameValuePairs.add(new BasicNameValuePair("ud", data));
        if(summary!=null)
        	nameValuePairs.add(new BasicNameValuePair("udsu", summary));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

        // Execute HTTP Post Request
        HttpResponse response;
        try {
			response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                String body = Utils.convertStreamToString(instream);
                // Closing the input stream will trigger
                // connection release
                instream.close();
                return body;
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
    	return null;
    }
    /**
     * Returns false for empty or unparseable content, for a missing key (get throws) and for any
     * string other than "suc". A non-string value leaves the result true.
     */
    public boolean parseTrackUploadRet(String content){
    	boolean result=true;
    	if(content==null||content.trim().length()==0)return false;
		try {
            JSONObject json = new JSONObject(content);
            Object retObj=json.get("trackupload");
            if (retObj!=null&&(retObj instanceof String)){
        		String ret=(String)retObj;
        		if(!ret.equals("suc")){
        			result=false;
        		}
            }
       } catch (Exception e) {
            e.printStackTrace();
            result=false;
        }
        return result;
    }
    /**
     * On success, deletes the uploaded track's stored data through the in-process provider from
     * getLocalContentProvider, releases the client and shows a toast. A false flag does nothing.
     */
    public void handleTrackUploadResult(final Context context,boolean ret,long trackid){
    	if(ret){
           	 ContentResolver car=context.getApplicationContext().getContentResolver();
   		         ContentProviderClient client = car.acquireContentProviderClient(
   		        		 context.getApplicationContext().getResources().getString(com.eltelor.cardock.R.string.provider_authority));
   	           	 CarHomeProvider provider=(CarHomeProvider)client.getLocalContentProvider();
   		         CarHomeModel.clearTrackData(provider, trackid);
   		         client.release();
                 Toast.makeText(context, com.eltelor.cardock.R.string.com_toast_trackuploadedsuc, Toast.LENGTH_SHORT)
      	                 	                         .show();
    		}
    }
    /**
     * One reply can carry version, live-message and track-parameter sections, and each is handled
     * on its own in onPostExecute.
     */
    private class VersionTask extends AsyncTask<String, Void, String> {
    	public VersionTask(){
        	
        }
        @Override
        protected String doInBackground(String... urls) {
       	
       	 return getVersion(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Example: a reply with a "versions" status and "lives" but no "trackParams" runs only
            // the version and live branches. A reply with none of the three returns early and
            // leaves versionDownloadSuccess unchanged.
            boolean version=hasResponseType(result,ResponseType_Version);
            boolean livemsg=hasResponseType(result,ResponseType_LiveMsg);
            boolean trackParam=hasResponseType(result,ResponseType_TrackParams);
            if(!(version||livemsg||trackParam))return;
            boolean ret=false;
            if(version){
                ret=parseVersion(result);
                if(!ret){
                	versionDownloadSuccess=false;
                }else{
                	versionDownloadSuccess=true;
                    // The caller is cast to CarHome; any other type or a collected reference
                    // throws inside the try, so the flag is already set and the handler messages
                    // are skipped.
                    try{
                 	   ((CarHome)mCallbacks.get()).getHandler().sendEmptyMessage(CarHome.MSG_SHOW_VERSION_INFO);
                 	   ((CarHome)mCallbacks.get()).getHandler().sendEmptyMessage(1);
                    }catch(Exception ee){
                           ee.printStackTrace();
                    }
                }
            }
            if(livemsg){
            	ret=parseLiveMsg(result);
                handleLiveRet(ret);
            }
            if(trackParam){
            	// The callbacks object is used as the Context for the preference writes and toast.
            	ret=parseTrackParamsRet((Context)mCallbacks.get(),result);
            	if(ret){
            		handleTrackParamsResult((Context)mCallbacks.get(), ret);
            	}
            }
        }
    }
    /**
     * Fetches the live-message URL, reports the parse result through handleLiveRet, then applies
     * track parameters when the same reply has them.
     */
    private class RequestLiveMsgTask extends AsyncTask<String, Void, String> {
    	public RequestLiveMsgTask(){
        	
        }
        @Override
        protected String doInBackground(String... urls) {
       	 return getLiveMessages(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null body from a failed request parses as false and is reported as a failure.
            boolean ret=parseLiveMsg(result);
            handleLiveRet(ret);
            boolean track=hasResponseType(result,ResponseType_TrackParams);
            if(track){
            	boolean trackRet=parseTrackParamsRet((Context)mCallbacks.get(),result);
            	if(trackRet){
            		handleTrackParamsResult((Context)mCallbacks.get(), trackRet);
            	}
            }
        }
    }
    private class ReportTrafficTask extends AsyncTask<String, Void, String> {
    	public ReportTrafficTask(){
        	
        }
        @Override
        protected String doInBackground(String... urls) {
       	 return getLiveMessages(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
        	boolean livemsg=hasResponseType(result,ResponseType_LiveMsg);
        	// The traffic kind is true for any parseable JSON object, so only null, blank or
        	// unparseable replies return here. Example: "{}" passes, then parseLiveMsg fails on
        	// the missing "lives" and the traffic-error message is sent.
        	boolean traffic=hasResponseType(result,ResponseType_LiveTraffic);
        	if(!(livemsg||traffic))return;
            boolean ret=parseLiveMsg(result);
            handleTrafficResult(ret);
        }
    }
    private class RequestUploadTask extends AsyncTask<String, Void, String> {
    	/**
    	 * Id of the track being uploaded, passed to handleTrackUploadResult when the reply
    	 * confirms success.
    	 */
    	long trackid=-1;
    	public RequestUploadTask(long tid){
        	trackid=tid;
        }
        @Override
        protected String doInBackground(String... urls) {
       	 // postTrackData can throw while building the form, which is caught here so the result is
       	 // null.
       	 String ret=null;
       	 try{
       		 ret=postTrackData(urls[0],urls[1],urls[2],urls[3],urls[4],urls[5]);
       	 }catch (Exception ee){
       		 ee.printStackTrace();
       	 }
       	 return ret;
        }
        @Override
        protected void onPostExecute(String result) {
	        Log.i(TAG,"Upload back: "+result+"tid:"+trackid);
            // Live messages in the upload reply are handled first. An "expired" error then shows a
            // toast and skips both upload and track-parameter handling.
            boolean ret=parseLiveMsg(result);
            handleLiveRet(ret);
    		boolean hasExpired=hasResponseError(result);
    		if(hasExpired){
    			Toast.makeText((Context)mCallbacks.get(), com.eltelor.cardock.R.string.wb_login_expired, Toast.LENGTH_SHORT).show();
    		}else{
    			boolean trackParam=hasResponseType(result,ResponseType_TrackParams);
            	boolean trackupload=hasResponseType(result,ResponseType_TrackUpload);
            	// A confirmed upload clears the track data before any track parameters in the same
            	// reply are applied.
            	if(trackupload){
            		boolean uploadRet=parseTrackUploadRet(result);
            		if(uploadRet){
            			handleTrackUploadResult((Context)mCallbacks.get(), uploadRet,trackid);
            		}
            	}
            	if(trackParam){
            		boolean retParam=parseTrackParamsRet((Context)mCallbacks.get(),result);
                	if(retParam){
                		handleTrackParamsResult((Context)mCallbacks.get(), retParam);
                	}
            	}
            }
        }
    }
}
