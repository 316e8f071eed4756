package com.velbetro.ble;

/**
 * Most commands return 0 when the command is sent. The reply arrives later through
 * Callback.onResult.
 */
public interface Controller {
	//////////////// Public attribute BEGIN ////////////////

	public boolean isIdle();
	public boolean isReady();
	public boolean isBusy();

	public boolean isBluetoothEnabled();

	//////////////// Public attribute END ////////////////
	
	//////////////// Bluetooth connection functions BEGIN ////////////////
	
	/*
	 * @Brief Initialize controller
	 * @Param callback __> : CALL BACK :__ Call back controller after scan, connect, send, receive and so on
	 * @Return 0 initialize OK
	 * <br>otherwise failed
	 */
	int init(Callback callback);
	/*
	 * @Brief Start scan device, cache device list for choose, and connect by name
	 * @Return 0 start OK
	 * <br>otherwise failed
	 */
	int scan();
	/*
	 * @Brief Break a scaning operator
	 */
	void stop();
	/*
	 * @Brief Connect device specific by MAC address
	 * @Param address MAC address point to a device
	 * @Return 0 connect OK
	 * <br>otherwise failed
	 */
	int connect(String address);
	/*
	 * @Brief Close the connection
	 */
	void disconnect();
	/*
	 * @Brief Terminate controller, Controller can not be run after term. 
	 * <br>If you want to resusme, call init again
	 */
	void term();
	/*
	 * @Brief get current connected device name
	 * @Return null no device connected
	 * <br>otherwise device name
	 */
	String getDeviceName();
	/*
	 * @Brief get current connected device address(MAC)
	 * @Return null no device connected
	 * <br>otherwise device address(MAC)
	 */
	String getDeviceAddress();

	//////////////// Bluetooth connection functions END ////////////////
	
	
	//////////////// Bluetooth send functions BEGIN ////////////////
	
	/*
	 * @Brief Command to select card, the controller will automatically read the card
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int selectCard();
	
	/*
	 * @Brief Authenticate data sector before read or write
	 * @Param sector Sector number you want to authenticate
	 * @Param type 0:KEY A or 1:KEY B
	 * @Param password Key
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int loginSector(byte sector, boolean type, byte[] password);
	
	/*
	 * @Brief Read data block
	 * @Param block Block address number
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int readDataBlock(byte block);
	
	/*
	 * @Brief Write data block
	 * @Param block Block address number
	 * @Param data Data to be wrote to the address
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int writeDataBlock(byte block, byte[] data);
	
	/*
	 * @Brief Read value block
	 * @Param block Block address number
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int readValueBlock(byte block);
	
	/*
	 * @Brief Initialize value block
	 * @Param block Block address number
	 * @Param value Value must be 4 byte hexadecimal number
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int initializeValueBlock(byte block, byte[] value);
	
	/*
	 * @Brief Write master key
	 * @Param sector Sector number
	 * @Param masterKey Master key must be 12 hexadecimal
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int writeMasterKey(byte sector, byte[] masterKey);
	
	/*
	 * @Brief Increment value
	 * @Param block Block address number
	 * @Param increment Increment value
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int incrementValue(byte block, byte[] increment);
	
	/*
	 * @Brief Decrement value
	 * @Param block Block address number
	 * @Param decrement Decrement value
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int decrementValue(byte block, byte[] decrement);
	
	/*
	 * @Brief Copy value
	 * @Param sourceBlock Source block number
	 * @Param targetBlock Target block number
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int copyValue(byte sourceBlock, byte targetBlock);
	
	/*
	 * @Brief Read data page
	 * @Param page Page address number
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int readDataPage(byte page);
	
	/*
	 * @Brief Write data page
	 * @Param page Page address number
	 * @Param data Data to be wrote to the address
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int writeDataPage(byte page, byte[] data);
	
	/*
	 * @Brief Manage LED
	 * @Param led 0:turn off led 1:turn on led
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int manageLED(boolean led);
	
	/*
	 * @Brief Get version of firmware
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int getFirmwareVersion();
	
	/*
	 * @Brief Beep Control
	 * @Param time Beep delay time (msec)
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int beep(byte time);
	
	/*
	 * @Brief Antenna control
	 * @Param antenna 0:turn on antenna 1:turn off antenna
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int antennaControl(boolean antenna);
	
	/*
	 * @Brief Read device name
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int readDeviceName();
	
	/*
	 * @Brief Change device name
	 * @Param name ASCII value of device name
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int changeDeviceName(byte[] name);
	
	/*
	 * @Brief Send transparent command to device
	 * @Param buffer Data be send
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int send(byte[] buffer, int bufferLen);
	
	/*
	 * @Brief Change pair password
	 * @Param passwd pair password (6 bytes)
	 * @Return 0 commad send OK
	 */
	int pairDevice(byte[] passwd);
	
	/*
	 * @Brief Request answer to select from the card
	 * @Return 0 command send OK
	 */
	int requestAnswerToSelect();
	
	/*
	 * @Brief Send transparent command to device
	 * @Param buffer Data be send
	 * @Return 0 command send OK
	 * <br>otherwise failed
	 */
	int exchangeTransparentData(byte[] buffer, int bufferLen);

	//////////////// Bluetooth send functions END ////////////////
}
