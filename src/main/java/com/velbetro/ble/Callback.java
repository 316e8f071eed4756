package com.velbetro.ble;

public interface Callback {
	//////////////// Bluetooth connection call back BEGIN ////////////////
	
	/*
	 * @Brief Call back when scan finish
	 * @Param deviceName device name
	 * @Param deviceAddress MAC address of device
	 */
	void onFoundDevice(String deviceName, String deviceAddress);
	/*
	 * @Brief Call back when state change
	 * @Param oldState the state changed from
	 * @Param newState the state changed to
	 * @Param status ERROR_xxx constants follows State
	 */
	void onStateChange(int oldState, int newState, int status);
	
	//////////////// Bluetooth connection call back END ////////////////
	
	
	
	
	//////////////// Bluetooth send call back BEGIN ////////////////
	
	/*
	 * @Brief Call back when commit data to be send
	 * @Param buffer Data to be send, call back can do change to replace the option data
	 * @Param bufferLen Length of the data be send, 0 means suspend this send 
	 */
	void onWrite(byte[] buffer, int bufferLen);
	/*
	 * @Brief Call back when receive data from device
	 * @Param buffer Receive data
	 * @Param bufferLen Length of receive data
	 */
	void onResult(byte[] buffer, int bufferLen);
	/*
	 * @Brief Call back when receive data from device
	 * @Param result the result of command sent
	 */
	void onResult(Result result);
	
	//////////////// Bluetooth send call back END ////////////////

	
	
	/////////////////////////////////////////////////////////////////////////
	/////////////////////////// Defination of some class begin here ///////////////////////////
	/////////////////////////////////////////////////////////////////////////
	
	enum CardType {
	    MFMini4B(0x01),
	    MFMini7B(0x02),
	    MF1K4B(0x03),
	    MF1K7B(0x04),
	    MF4K4B(0x05),
	    MF4K7B(0x06),
	    MFUltralight(0x07),
	    MFPROX(0x0B),
	    MFPLUS2K_SL2_4B(0x21),
	    MFPLUS4K_SL2_4B(0x22),
	    MFPLUS2K_SL2_7B(0x23),
	    MFPLUS4K_SL2_7B(0x24),
	    MFPLUS2K_SL0_SL3_4B(0x31),
	    MFPLUS4K_SL0_SL3_4B(0x32),
	    MFPLUS2K_SL0_SL3_7B(0x33),
	    MFPLUS4K_SL0_SL3_7B(0x34),
	    Other(0x00),
	    Unknown((byte) 0xff);
	
	
	    /**
	     * Returns the first constant whose byte matches. Unmatched bytes never yield null; they
	     * always come back as Unknown.
	     */
	    public static CardType fromValue(byte value) {
	        for (CardType cardType : CardType.values()) {
	            if (cardType.value == value) {
	                return cardType;
	            }
	        }
	        
	        // Unknown is a single shared constant, so its own code is left as it is.
	        return Unknown;
	    }
	
	    /**
	     * Codes are kept as bytes, so 0xff is compared as -1 against the signed bytes read from a
	     * reply.
	     */
	    CardType(int value) {
	        this.value = (byte) value;
	    }
	
	    public byte getValue() {
	        return this.value;
	    }
	
	    private byte value = 0;
	}
	
	public enum Command {
	    SelectCard                          (0x01),
	    LoginSector                         (0x02),
	    ReadDataBlock                       (0x03),
	    WriteDataBlock                      (0x04),
	    ReadValueBlock                      (0x05),
	    InitializeValueBlock                (0x06),
	    WriteMasterKey                      (0x07),
	    IncrementValue                      (0x08),
	    DecrementValue                      (0x09),
	    CopyValue                           (0x0a),
	    ReadDataPage                        (0x10),
	    WriteDataPage                       (0x11),
	    RequestAnswerToSelect               (0x20),
	    ExchangeTransparentData             (0x21),
	    /**
	     * Codes of 0x80 and above are cast to byte because Java bytes are signed, so the stored
	     * value is negative, for example 0xf0 is -16.
	     */
	    ManageLED                           ((byte) 0x40),
	    GetFirmwareVersion                  ((byte) 0xf0),
	    ModifyDeviceName                    ((byte) 0x90),
	    BeepControl                         ((byte) 0x91),
	    AntennaControl                      ((byte) 0x92),
	    ReadDeviceName                      ((byte) 0x93),
	    PairDevice                          ((byte) 0x95);
	
	    /**
	     * Returns null for a code with no constant, so a Result built from such a reply has a null
	     * command.
	     */
	    public static Command fromValue(byte value) {
	        for (Command item : Command.values()) {
	            if (item.command == value) {
	                return item;
	            }
	        }
	        return null;
	    }
	
	    Command(int command) {
	        this.command = (byte) command;
	    }
	
	    public byte getValue() {
	        return this.command;
	    }
	
	    private byte command = 0x00;
	}
	
	enum Status {
	    OperationSuccess(0x00),
	    NoTag(0x01),
	    LoginSuccess(0x02),
	    LoginFail(0x03),
	    ReadFail(0x04),
	    WriteFail(0x05),
	    UnableReadAfterWrite(0x06),
	    AddressOverflow(0x08),
	    ATSFailed(0x10),
	    CLCommunicationFailed(0x11),
	    CollisionOccur(0x0a),
	    NotAuthenticate(0x0d),
	    NotValueBlock(0x0e),
	    ChecksumError((byte) 0xf0),
	    CommandCodeError((byte) 0xf1),
	    AuthenticationRequired((byte) 0xf5);
	
	    /**
	     * Returns null for an unlisted status byte, so callers must handle a null status.
	     */
	    public static Status fromValue(byte value) {
	        for (Status status : Status.values()) {
	            if (status.value == value) {
	                return status;
	            }
	        }
	        return null;
	    }
	
	    Status(int status) {
	        this.value = (byte) status;
	    }
	
	    public byte getValue() {
	        return this.value;
	    }
	
	    private byte value = 0x00;
	}
	

	class Result {
	    private Command command = null;
	    private Status status = null;
	    private byte []data = null;
	    private byte []cardId = null;
	    private CardType cardType = null;
	
	    public Command getCommand() {return this.command;}
	    public Status getStatus() {return this.status;}
	    public byte[] getData() {return this.data;}
	    /**
	     * Only a successful SelectCard reply with at least 4 data bytes is split. Every other
	     * reply keeps its raw data.
	     */
	    private void calcCardID()
	    {
	        if (command != Command.SelectCard)
	            return;
	
	        if (status != Status.OperationSuccess)
	            return;
	
	        if (data == null)
	            return;
	
	        if (data.length < 4)
	            return;
	
	        // Last byte of the select-card reply is the card type, the rest is the card ID
	        cardId = new byte[data.length - 1];
	        System.arraycopy(data, 0, cardId, 0, data.length - 1);
	        cardType = CardType.fromValue(data[data.length - 1]);
	
	        // Once the data has been split into card ID and card type, getData() returns null for
	        // this result.
	        data = null;
	    }
	    public byte[] getCardID() {return this.cardId;}
	    public CardType getCardType() {return this.cardType;}
	    /**
	     * Frame layout is 0xbd, a length byte equal to bufferLen - 2, the command, the status, the
	     * data, and then an XOR checksum of all earlier bytes. Any frame that fails a check
	     * returns null rather than throwing.
	     */
	    static Result parseResult(byte[] buffer, int bufferLen)
	    {
	        Result ret = null;
	
	        if (buffer == null)
	            return null;
	
	        if (buffer.length < bufferLen)
	            return null;
	
	        // The smallest frame is 0xbd, len, command, status and checksum with no data, which is
	        // 5 bytes.
	        if (bufferLen < 5)
	            return null;
	
	        if (buffer[0] != (byte) 0xbd)
	            return null;
	
	        // The length byte is signed, so a value of 0x80 or more reads as negative and can
	        // never equal bufferLen - 2. Frames longer than 129 bytes are therefore rejected.
	        int len = buffer[1];
	        if (len != bufferLen - 2)
	            return null;
	
	        // The checksum is the XOR of bytes 0 through bufferLen - 2. For example, bd 03 01 00
	        // gives bd ^ 03 ^ 01 = bf, so the frame must end in bf.
	        byte checkSum = 0x00;
	        for (int i = 0; i < bufferLen - 1; ++i)
	        	checkSum ^= buffer[i];
	
	        if (checkSum != buffer[bufferLen - 1])
	            return null;
	
	        ret = new Result();
	
	        ret.command = Command.fromValue(buffer[2]);
	        ret.status = Status.fromValue(buffer[3]);
	        // Data length is len - 3, because len counts the command, the status, the data and the
	        // checksum. For example, len 7 gives 4 data bytes copied from index 4.
	        if (len > 3) {
	            ret.data = new byte[len - 3];
	            System.arraycopy(buffer, 4, ret.data, 0, len - 3);
	        }
	        else {
	            ret.data = null;
	        }
	
	        // This must run after data is set, because it reads and then clears data.
	        ret.calcCardID();
	
	        return ret;
	    }
	}
	/////////////////////////////////////////////////////////////////////////
	/////////////////////////// Defination of some class end here ///////////////////////////
	/////////////////////////////////////////////////////////////////////////
}
