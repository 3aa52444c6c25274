/*
 * Holds Bluetooth adapter and pairing state codes, plus two mutable static fields that start as
 * off and unpaired.
 */
package com.eltelor.cardock.settings;

public final class SystemStatus {

	public static final int BLUETOOTH_STATE_TURNING_ON=11;
	public static final int BLUETOOTH_STATE_ON=12;
	public static final int BLUETOOTH_STATE_OFF=10;
	public static final int BLUETOOTH_STATE_TURNING_OFF=13;

	public static final int BLUETOOTH_DEVICE__STATUS_PAIRED=8;
	public static final int BLUETOOTH_DEVICE__STATUS_UNPAIRED=9;
	/**
	 * Shared process-wide with no synchronization; readers see whatever value was last assigned.
	 */
	public static int bluetoothState=SystemStatus.BLUETOOTH_STATE_OFF;
	public static int bluetoothPairedDevicesState=SystemStatus.BLUETOOTH_DEVICE__STATUS_UNPAIRED;

}
