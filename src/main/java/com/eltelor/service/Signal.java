/*
 * Shared string and int constants for broadcast action names, the extra keys sent with them,
 * request type codes and traffic status codes, so that every sender and receiver matches on the
 * same literal values. Extra keys are either built from their action string or given their own
 * "eltelor.GPS.extra." prefix.
 */
package com.eltelor.service;

public interface Signal {

	public static final String BroadcastRequestAction = "eltelor.info.request";
	/**
	 * Derived by concatenation, so the extra key is "eltelor.info.request.type" and follows any
	 * change to the action name.
	 */
	public static final String BroadcastRequestExtra = BroadcastRequestAction+".type";
	public static final String BATTERY_DISCHARGING = "eltelor.battery.discharging";
	public static final String BATTERY_CHARGING = "eltelor.battery.charging";
	public static final String LOW_BATTERY = "eltelor.lowbattery";
	public static final String HOT_BATTERY = "eltelor.hotbattery";
	public static final String Battery_Temperature_Action = "eltelor.battery.termperature";
	/**
	 * Built by concatenation in the same way as BroadcastRequestExtra, giving
	 * "eltelor.battery.termperature.degree", with the spelling copied from the action string, so a
	 * receiver must use this constant rather than retyping the literal.
	 */
	public static final String Battery_Temperature = Battery_Temperature_Action +".degree";
	/**
	 * The two request codes must stay distinct so that a receiver reading the request extra can
	 * tell them apart.
	 */
	public static final int BroadcastRequestType_Temperature = 1;
	public static final int BroadcastRequestType_GPS = 2;
	
	//车辆行驶状态文本
	public static final int Traffic_1 = 1;//正常
	public static final int Traffic_2 = 2;//排堵
	public static final int Traffic_3 = 3;//拥堵
	public static final int Traffic_4 = 4;//缓行
	public static final int Traffic_5 = 5;//高速路/单行道
	public static final int Traffic_6 = 6;//过路费/交通管制
	public static final int Traffic_7 = 7;//危险信号
	/**
	 * The traffic codes run from 1 to 8 with no gaps, so a range check against 1 and 8 covers
	 * every defined state.
	 */
	public static final int Traffic_8 = 8;//其他
	
	/**
	 * Unlike the battery and request keys, the GPS extra keys below are not derived from this
	 * action, so renaming the action leaves them unchanged.
	 */
	public static final String GPS_DATA_CHANGED= "eltelor.GPS.changed";
	public static final String GPS_DATA_Extra_Elapsed_time= "eltelor.GPS.extra.elapsedTime";//秒
	public static final String GPS_DATA_Extra_Average_Speed= "eltelor.GPS.extra.avgspeed";//km/h
	public static final String GPS_DATA_Extra_Max_Speed= "eltelor.GPS.extra.maxspeed";//km/h
	public static final String GPS_DATA_Extra_Direction= "eltelor.GPS.extra.direction";
	public static final String GPS_DATA_Extra_Distance= "eltelor.GPS.extra.distance";//km
	public static final String GPS_DATA_Extra_Speed= "eltelor.GPS.extra.speed";//km/h
	public static final String GPS_DATA_Extra_Time= "eltelor.GPS.extra.time";
	public static final String GPS_DATA_Extra_No_Signal= "eltelor.GPS.extra.nosignal";
	public static final String GPS_DATA_Extra_Start_time = "eltelor.GPS.extra.startTime";
	
}
