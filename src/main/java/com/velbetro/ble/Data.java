/*
 * Holds the constants shared by the BLE controller code: the largest package size, the
 * controller's state numbers, the error codes passed with state changes, and the GATT service,
 * characteristic and descriptor UUIDs.
 */
package com.velbetro.ble;

import java.util.UUID;

public class Data {
	public static final int MAX_PACKAGE_SIZE = 256;
	//Controller current state
	public static final int STATE_IDLE = 0;
	public static final int STATE_SCANNING = 1;
	public static final int STATE_CONNECTING_DEVICE = 2;
	public static final int STATE_CONNECTING_SERVICE = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_END = 5;
	//Error value
	public static final int ERROR_OK = 0;
	/**
	 * Failures are negative, leaving zero as ERROR_OK.
	 */
	public static final int ERROR_NO_DEVICE = -1;
	public static final int ERROR_NO_SERVICE = -2;
	public static final int ERROR_FAILED_TO_SET_CHARACTERISTIC = -3;
	public static final int ERROR_FAILED_TO_SET_DESCRIPTOR = -4;
	public static final int ERROR_NOT_READY = -5;
	public static final int ERROR_BUSY = -6;
	public static final int ERROR_NOT_SUPPORTED = -7;
	public static final int ERROR_DEVICE_DISCONNECTED = -8;
	public static final int ERROR_USER_CANCEL = -9;
	//UUID
	public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_CHARACTERISTIC = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	/**
	 * All three use the Bluetooth base UUID form; 0x2902 is the standard Client Characteristic
	 * Configuration descriptor.
	 */
	public static final UUID UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
