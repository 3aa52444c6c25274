/*
 * Preference key strings and the stored code values shared across the app. Keys mostly start with
 * "settings.", with "settings.bs." or "settings.bd." for account, message and region entries. The
 * codes near the end are the strings that some of these keys hold. Because those codes are Strings
 * such as "1" to "4", reading code must compare them with equals rather than ==.
 */
package com.eltelor.settingbase;

/**
 * 定义App整个程序中能共享的参数。
 */
public interface SettingBase {
	
	public static final String KEY_StartNewTrack = "settings.start_newtrack";
	public static final String KEY_RECODRING_TRACK = "settings.recordinglocation";// 轨迹记录--状态。运动记录--状态
	/**
	 * Per its trailing comment and the matching block at the end, this key holds one of the
	 * UPLOAD_* strings, "1" to "4".
	 */
	public static final String KEY_RECODRING_UPLOAD = "settings.bs.upload";//上传策略
	public static final String KEY_UploadNow = "settings.nowupload";//立即上传
	public static final String KEY_RECODRING_ServerTime= "settings.recordingservertime";
	public static final String KEY_RECODRING_AccecptServer = "settings.recordingacceptserver";
	public static final String KEY_StoredTrackID = "settings.storedTrackID";
	public static final String KEY_TrackDefineChanged="settings.trackdefineChange";
	public static final String KEY_DefineTrack="settings.defineTrack";
	/**
	 * This key is paired with TrackType_Temp ("1") and TrackType_Continue ("2") defined below.
	 */
	public static final String KEY_TrackType="settings.tracktype";
	public static final String KEY_TrackName="settings.trackname";//轨迹名称
	public static final String KEY_TrackDesc="settings.trackdesc";//轨迹描写 
	
	public static final String KEY_FriendsSetChanged="settings.KEY_FriendsSetChanged";
	 
	//行车记录仪自动开机和启动导航
	public static final String KEY_AUTOBOOT="settings.autoboot";
	public static final String KEY_AUTOBOOTGPS="settings.autobootgps";
	
	//登陆相关：
	public static final String KEY_EltelorServerToken = "settings.bs.KEY_Eltelor_Token";
	
	//weibo
	public static final String KEY_WEIBO_Access_Token = "settings.bs.KEY_weibo_accesstoken";
	public static final String KEY_WEIBO_Expires_In = "settings.bs.KEY_weibo_ExpiresIn";
	/**
	 * The value "settings.bs.KEY_USERID" has no "weibo" in it, unlike the qq key whose value
	 * contains "qq", so the two stay separate entries.
	 */
	public static final String KEY_WEIBOUserID = "settings.bs.KEY_USERID";
	public static final String KEY_WEIBOUserName= "settings.bs.KEY_USERName";
	public static final String KEY_WeiboLogin = "settings.bd.KEY_WEIBOLOGIN";//是否登录
	
	//qq
	public static final String KEY_qq_Access_Token = "settings.bs.KEY_qq_accesstoken";
	public static final String KEY_qq_Expires_In = "settings.bs.KEY_qq_ExpiresIn";
	public static final String KEY_qqUserID = "settings.bs.KEY_qqUSERID";
	public static final String KEY_qqUserName= "settings.bs.KEY_qqUSERName";
	public static final String KEY_qqLogin = "settings.bd.KEY_QQLOGIN";//是否登录
	
	//163
	public static final String KEY_163Login="settings.bd.KEY_163LOGIN";//是否登录
	
	//提示：
	public static final String KEY_MSG_Pause="settings.bd.KEY_MSG_PAUSE";
	/**
	 * This key is paired with the MSG_Intense_* levels below.
	 */
	public static final String KEY_MSG_Intense="settings.bd.KEY_MSG_INTENSE";
	
	public static final String KEY_REGION="settings.bd.KEY_REGION";//当前位置
	public static final String KEY_REGION_Province="settings.bd.KEY_REGION_province";//当前位置所在省份
	public static final String KEY_REGION_City="settings.bd.KEY_REGION_city";//当前位置所在城市
	
	public static final String KEY_TTS_AUTO="settings.bd.KEY_TTS_AUTO";//是否语音播报
	public static final String KEY_ShowLiveMsg="settings.bd.KEY_LiveButton";//是否显示路况按钮,true时显示
	public static final String KEY_HOMEPAGE = "settings.bd.KEY_HOMEPAGE";
	
	/**
	 * The levels "1" to "3" run from dense to rare broadcasting, so a smaller number means more
	 * frequent messages.
	 */
	public final static String MSG_Intense_High = "1";//密集广播
	public final static String MSG_Intense_Normal = "2";//正常广播
	public final static String MSG_Intense_Low = "3";//稀有
	
	/**
	 * 轨迹的类型
	 */
	public static final String TrackType_Temp="1";//临时轨迹
	public static final String TrackType_Continue="2";//持续的
	
	/**
	 * 上传策略
	 */
	public static final String UPLOAD_Not="1";//不上传
	/**
	 * The codes "2", "3" and "4" differ only in how a failed upload is handled: it is dropped as
	 * history, cached until the network returns, or kept locally until the user retries.
	 */
	public static final String UPLOAD_Normal="2";//普通上传。止境为上传失败不做任何操作，作为历史轨迹对待
	public static final String UPLOAD_Realtime="3";//实时上传。止境为当上传失败时，缓存到本地，直到网络恢复
	public static final String UPLOAD_Manually="4";//手动上传。如果上传失败，只提示用户，等用户选择再上传。并且已经作为轨迹存入本地
}
