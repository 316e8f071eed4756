/*
 * Drives a BLE card reader link on Android. Public calls queue small AsyncTask jobs that scan,
 * connect, find the reader's service and turn on notifications, then build checksummed command
 * frames and write them in 20-byte chunks. Scan and GATT callbacks do not act directly: they copy
 * their arguments into a MsgData and queue a task. Found devices, state changes and results go
 * back to the Callback through a Handler on the constructing thread. mState moves through idle,
 * scanning, connecting, service discovery and ready, and any move to STATE_END closes the GATT and
 * resets to idle, while mBusy lets only one command wait for its reply.
 */
package com.velbetro.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("HandlerLeak")
class AsyncEngine extends Data implements Controller {
	/**
	 * Static, so once config() turns it on it stays on for later instances too; it gates file
	 * logging, the MSG_WRITE echo and the extra raw results in the handler.
	 */
	private static boolean 					DEBUG					= false;

	/**
	 * Largest slice sendData hands to one characteristic write; a longer packet goes out over
	 * several writes chained through onCharacteristicWrite.
	 */
	private final static int				PACKAGE_SIZE			= 20;
	/**
	 * Milliseconds mTimeout waits for a complete reply before freeing the engine for the next
	 * command.
	 */
	private final static int				COMMAND_TIMEOUT			= 5000;

	private static AsyncEngine					sInstance				= null;

	/**
	 * Lazy singleton: the first caller's Context builds the engine, and later calls get the same
	 * object until term() clears it. Construction creates a no-argument Handler, so the first call
	 * has to come from a thread with a Looper.
	 */
	public static final Controller getController(Context context) {
		if (sInstance == null)
			sInstance = new AsyncEngine(context);
		return sInstance;
	}

	/**
	 * Base for the engine's background jobs: the first parameter, or null when none is passed, is
	 * handed to exec, and nothing is returned to the UI thread.
	 */
	abstract class BleTask extends AsyncTask<MsgData, Void, Void> {
		@Override
		protected Void doInBackground(MsgData... params) {
			MsgData md = null;

			if (params != null && params.length > 0)
				md = params[0];

			exec(md);
			return null;
		}

		abstract void exec(MsgData md);
	}

	/**
	 * Carrier for callback arguments and handler payloads; each sender fills only the fields its
	 * receiver reads. status and newState hold raw GATT values, while old_state, new_state and
	 * error carry the engine's own codes for MSG_STATE_CHANGE.
	 */
	class MsgData {
		BluetoothGatt					gatt					= null;
		BluetoothGattCharacteristic		characteristic			= null;
		BluetoothGattDescriptor			descriptor				= null;
		byte[]							data					= null;
		int								dataLength				= 0;

		String							deviceName				= null;
		String							deviceAddress			= null;

		int								status					= 0;
		int								newState				= 0;

		int								old_state				= 0;
		int								new_state				= 0;
		int								error					= 0;

		void reset() {
			gatt = null;
			characteristic = null;
			descriptor = null;
		}
	}

	class ScanTask extends BleTask {
		@Override
		void exec(MsgData md) {
			// Filters the LE scan to advertisements carrying the reader's service UUID.
			UUID[] uuids = { UUID_SERVICE };

			// State is checked again because it may have changed since scan() returned; a refused
			// start records ERROR_NO_DEVICE and passes through STATE_END back to idle.
			if (isIdle()) {
				setState(STATE_SCANNING);
				if (!mAdapter.startLeScan(uuids, mScanCallback)) {
					setError(ERROR_NO_DEVICE);
					setState(STATE_END);
				}
			}
		}
	}

	class StopTask extends BleTask {
		@Override
		void exec(MsgData md) {
			// Stopping a scan counts as a user cancel, so the listener sees scanning to STATE_END
			// with ERROR_USER_CANCEL, and the engine returns to idle.
			if (mState == STATE_SCANNING) {
				mAdapter.stopLeScan(mScanCallback);
				setState(STATE_END, ERROR_USER_CANCEL);
			}
		}
	}

	class ConnectTask extends BleTask {
		@Override
		void exec(MsgData md) {
			// Both guards return silently; connect() has already returned ERROR_OK, so the caller
			// gets no event from them.
			if (!isIdle())
				return;
			if (mAdapter == null)
				return;

			// The address is stored before the attempt so getDeviceAddress works while connecting;
			// any failure below goes through STATE_END, which clears it again.
			mDeviceAddress = md.deviceAddress;
			setState(STATE_CONNECTING_DEVICE);
			BluetoothDevice device = mAdapter.getRemoteDevice(md.deviceAddress);
			if (device == null) {
				setState(STATE_END, ERROR_NO_DEVICE);
				return;
			}

			mDeviceName = device.getName();
			// autoConnect is false, so this is a direct attempt; progress comes back through
			// mGattCallback as a GattStateChangeTask.
			mGatt = device.connectGatt(mContext, false, mGattCallback);
			if (mGatt == null)
				setState(STATE_END, ERROR_NO_DEVICE);
		}
	}

	class DisconnectTask extends BleTask {
		@Override
		void exec(MsgData md) {
			// While still connecting there may be no disconnect callback, so the teardown happens
			// immediately. Once connected, the error is recorded and teardown waits for the
			// disconnected event. A task that runs after term() has dropped the GATT has nothing
			// left to disconnect.
			BluetoothGatt gatt = mGatt;
			if (gatt == null)
				return;
			if (mState == STATE_CONNECTING_DEVICE) {
				gatt.disconnect();
				setState(STATE_END, ERROR_USER_CANCEL);
			} else if (mState == STATE_CONNECTING_SERVICE) {
				setError(ERROR_USER_CANCEL);
				gatt.disconnect();
			} else if (mState == STATE_READY) {
				setError(ERROR_USER_CANCEL);
				gatt.disconnect();
			}
		}
	}

	class GattStateChangeTask extends BleTask {
		@Override
		void exec(MsgData md) {
			BluetoothGatt gatt = md.gatt;
			int status = md.status;
			int newState = md.newState;

			log("gatt, state changed, status=" + status + ", newState=" + newState);
			// On a successful connect, discovery starts and the engine waits for
			// onServicesDiscovered; a connected event with any other status leaves the state
			// unchanged.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					setState(STATE_CONNECTING_SERVICE);
					if (!gatt.discoverServices()) {
						log("gatt, failed to discover services");
						setError(ERROR_NO_SERVICE);
						gatt.disconnect();
					}
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A disconnected event always ends in teardown here. setError keeps an earlier
				// cause, such as ERROR_USER_CANCEL or ERROR_NO_SERVICE, so the listener sees that
				// cause and not ERROR_DEVICE_DISCONNECTED.
				setError(ERROR_DEVICE_DISCONNECTED);
				setState(STATE_END);
			}
		}
	}

	class CharacteristicWriteTask extends BleTask {
		@Override
		void exec(MsgData md) {
			// Each finished write pulls the next chunk; sendData sends nothing once the send
			// buffer is empty, which ends the chain.
			log("CharacteristicWriteTask, send buffer length=" + mSendBuffer.length);
			sendData();
		}
	}

	class GattDescriptorWriteTask extends BleTask {
		@Override
		void exec(MsgData md) {
			BluetoothGatt gatt = md.gatt;
			int status = md.status;

			// Only the descriptor write from service setup matters here. Success is the last step
			// to STATE_READY; failure disconnects, and the teardown reports
			// ERROR_FAILED_TO_SET_DESCRIPTOR.
			if (mState == STATE_CONNECTING_SERVICE) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					setState(STATE_READY);
				} else {
					setError(ERROR_FAILED_TO_SET_DESCRIPTOR);
					gatt.disconnect();
				}
			}
		}
	}

	class GattServicesDiscoveredTask extends BleTask {
		@Override
		void exec(MsgData md) {
			BluetoothGatt gatt = md.gatt;
			int status = md.status;
			boolean b;

			log("gatt, service discovered, status=" + status);

			// Setup needs the service, its characteristic and write-without-response support. A
			// miss at any step records ERROR_NO_SERVICE and disconnects, and STATE_END follows
			// from the disconnect event.
			BluetoothGattService serv = gatt.getService(UUID_SERVICE);
			if (serv == null) {
				log("gatt, no service");
				setError(ERROR_NO_SERVICE);
				gatt.disconnect();
				return;
			}

			mCharacteristic = serv.getCharacteristic(UUID_CHARACTERISTIC);
			if (mCharacteristic == null) {
				log("gatt, no characteristic");
				setError(ERROR_NO_SERVICE);
				gatt.disconnect();
				return;
			}

			if (0 == (mCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
				log("gatt, characteristic has no write no response property");
				setError(ERROR_NO_SERVICE);
				gatt.disconnect();
				return;
			}

			mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

			// Enabling notification locally routes incoming values to onCharacteristicChanged;
			// writing the descriptor asks the reader to send them, and STATE_READY waits for that
			// write's callback.
			b = gatt.setCharacteristicNotification(mCharacteristic, true);
			BluetoothGattDescriptor dp = mCharacteristic.getDescriptor(UUID_DESCRIPTOR);
			if (dp != null) {
				dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				b = gatt.writeDescriptor(dp);
				if (!b) {
					log("gatt, failed to write dp");
					setError(ERROR_NO_SERVICE);
					gatt.disconnect();
				}
			} else {
				log("gatt, no dp to write!");
				// Without the descriptor the engine goes ready straight away.
				setState(STATE_READY);
			}
		}
	}

	class SendTask extends BleTask {
		@Override
		void exec(MsgData md) {
			// Starts the chunk chain for the packet writeData has just put in the send buffer.
			log("SendTask, send buffer length=" + mSendBuffer.length);
			sendData();
		}
	}

	private Context							mContext				= null;

	private Handler							mHandler				= null;
	/**
	 * Posted for each command by writeData, and removed when a full reply arrives or on teardown.
	 */
	private Runnable						mTimeout				= null;

	private Callback						mCallback				= null;
	private BluetoothAdapter				mAdapter				= null;
	private BluetoothGatt					mGatt					= null;
	private BluetoothGattCharacteristic		mCharacteristic			= null;
	private BluetoothAdapter.LeScanCallback	mScanCallback			= null;
	private BluetoothGattCallback			mGattCallback			= null;

	/**
	 * Collects notification fragments until a whole reply frame is present.
	 */
	private DataBuffer						mRecvBuffer				= new DataBuffer();
	/**
	 * Holds the part of the current outgoing packet that has not been written yet.
	 */
	private DataBuffer						mSendBuffer				= new DataBuffer();
	/**
	 * Scratch space shared by all command builders; writeData copies it into mSendBuffer, so the
	 * next command can reuse it.
	 */
	private byte[]							mDataBuffer				= new byte[MAX_PACKAGE_SIZE];

	private String							mDeviceName				= null;
	private String							mDeviceAddress			= null;
	private String							mLogFile				= null;

	private int								mState					= STATE_IDLE;
	private int								mError					= ERROR_OK;
	/**
	 * True from an accepted writeData until a full reply, the timeout or teardown.
	 */
	private boolean							mBusy					= false;
	/**
	 * Set by send() so the next reply is delivered raw; cleared when that reply is handled and on
	 * teardown.
	 */
	private boolean							mOriginalData			= false;

	/**
	 * Debug switch read once per construction from ble.cfg in a _t folder on external storage. A
	 * missing file or a read failure leaves the setting as it is, and only a line exactly equal to
	 * debug=true turns logging on and sets the log path.
	 */
	void config() {
		File sd = Environment.getExternalStorageDirectory();
		File file = new File(sd.getAbsolutePath() + "/_t", "ble.cfg");
		BufferedReader br = null;
		String s = null;

		if (!file.exists())
			return;

		try {
			br = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			return;
		}

		try {
			while (true) {
				s = br.readLine();
				if (s == null)
					break;
				else if (s.equals("debug=true")) {
					DEBUG = true;
					mLogFile = sd.getAbsolutePath() + "/_t/ble.log";
					break;
				}
			}
		} catch (IOException e) {
		}

		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
			}
		}

		return;
	}

	AsyncEngine(Context context) {
		mContext = context;
		// config() runs first so DEBUG and mLogFile are set before the first log line.
		config();
		log("AsyncEngine initialized!");

		init();
	}

	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so every listener
	 * callback is delivered on that thread.
	 */
	void init() {
		mTimeout = new Runnable() {
			@Override
			public void run() {
				// On timeout the partial reply is dropped and the engine is freed. An MSG_RESULT
				// with null data tells the listener: it gets a null Result, or null raw bytes
				// after send().
				mRecvBuffer.reset();
				mBusy = false;

				MsgData md = new MsgData();
				sendMessage(MSG_RESULT, md);
			}
		};

		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				MsgData md = (MsgData) msg.obj;

				switch (msg.what) {
				case MSG_FOUND_DEVICE:
					if (mCallback != null)
						mCallback.onFoundDevice(md.deviceName, md.deviceAddress);
					break;
				case MSG_STATE_CHANGE:
					if (mCallback != null)
						mCallback.onStateChange(md.old_state, md.new_state, md.error);
					break;
				case MSG_WRITE:
					if (mCallback != null && DEBUG)
						mCallback.onWrite(md.data, md.dataLength);
					break;
				case MSG_RESULT:
					// In debug mode the raw bytes are also delivered before the parsed Result,
					// except after send(), where they would otherwise arrive twice.
					if (mCallback != null && DEBUG && !mOriginalData)
						mCallback.onResult(md.data, md.dataLength);
					if (mCallback != null) {
						com.velbetro.ble.Callback.Result result = null;
						// Raw mode covers one reply only: the flag is cleared and the parsed path
						// is skipped.
						if (mOriginalData) {
							mOriginalData = false;
							mCallback.onResult(md.data, md.dataLength);
							return;
						}
						if (md.data != null)
							result = com.velbetro.ble.Callback.Result.parseResult(md.data, md.dataLength);
						mCallback.onResult(result);
					}
					break;
				}
			}
		};
	}

	private static final int		MSG_FOUND_DEVICE	= 1;
	private static final int		MSG_STATE_CHANGE	= 2;
	private static final int		MSG_WRITE			= 3;
	private static final int		MSG_RESULT			= 4;

	/**
	 * Fixed-capacity byte queue with a fill length: append adds at the end, and remove drops bytes
	 * from the front and shifts the rest down. Example: with length 45, remove(20) leaves 25 bytes
	 * starting at index 0.
	 */
	private class DataBuffer {
		private byte[]	data;
		private int		length;

		public void reset() {
			length = 0;
		}

		public DataBuffer() {
			this.reset();
			data = new byte[MAX_PACKAGE_SIZE];
		}

		public void append(byte[] data, int dataLength) {
			System.arraycopy(data, 0, this.data, length, dataLength);
			length += dataLength;
		}

		public void remove(int dataLength) {
			if (dataLength >= length) {
				length = 0;
			} else {
				length -= dataLength;
				System.arraycopy(data, dataLength, data, 0, length);
			}
		}
	}

	/**
	 * Opens the file, appends one timestamped line ending in CRLF and closes it on each call, so
	 * no file stays open between lines.
	 */
	void log(String msg) {
		if (!DEBUG)
			return;

		SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
		FileOutputStream os = null;

		// Logs are written only when mLogFile is set; config() sets it with DEBUG.
		if (mLogFile == null)
			return;

		try {
			os = new FileOutputStream(mLogFile, true);
			os.write(fmt.format(new Date()).getBytes());
			os.write(new StringBuilder(" ----: ").append(msg).toString().getBytes());
			os.write("\r\n".getBytes());
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (os != null)
				try {
					os.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
	}

	/**
	 * Takes at most PACKAGE_SIZE bytes from the front of mSendBuffer per call. A 45-byte packet
	 * goes as 20, 20 and 5, with each later chunk sent from the write callback. A refused write
	 * records ERROR_FAILED_TO_SET_CHARACTERISTIC and queues a disconnect.
	 */
	void sendData() {
		int len = mSendBuffer.length;
		if (len > PACKAGE_SIZE)
			len = PACKAGE_SIZE;

		if (len > 0) {
			byte[] value = new byte[len];
			System.arraycopy(mSendBuffer.data, 0, value, 0, len);
			mSendBuffer.remove(len);
			mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			mCharacteristic.setValue(value);
			boolean b = mGatt.writeCharacteristic(mCharacteristic);
			if (!b) {
				log("writeCharacteristic failed");
				setError(ERROR_FAILED_TO_SET_CHARACTERISTIC);
				disconnect();
			}
		}
	}

	/**
	 * A frame is a header, a length byte, then that many more bytes, so it is data[1] + 2 bytes
	 * long. Example: a buffer starting BA 04 that holds 6 or more bytes yields a 6-byte reply, and
	 * any extra bytes stay buffered.
	 */
	void recvData() {
		byte[] data = mCharacteristic.getValue();
		if (data == null)
			return;
		// A fragment that would overflow discards what was buffered; a fragment larger than the
		// whole buffer is dropped.
		if (mRecvBuffer.length + data.length > mRecvBuffer.data.length)
			mRecvBuffer.reset();
		if (data.length > mRecvBuffer.data.length)
			return;
		mRecvBuffer.append(data, data.length);

		if (DEBUG)
			log("recv: " + data2str(data));

		// A length byte of 0x80 or more reads as negative, and the buffered bytes are discarded.
		if (mRecvBuffer.length >= 2 && mRecvBuffer.data[1] < 0) {
			mRecvBuffer.reset();
			return;
		}

		if (mRecvBuffer.length >= 2
		&& ((mRecvBuffer.data[1] <= mRecvBuffer.length - 2))) {
			int len = mRecvBuffer.data[1] + 2;
			data = new byte[len];
			System.arraycopy(mRecvBuffer.data, 0, data, 0, len);
			mRecvBuffer.remove(len);
			// Clearing busy here, and in the timeout, is what lets the next writeData through;
			// writeData refuses with ERROR_BUSY until one of them runs. The reply's timeout is
			// removed before that, so it is never the next command's.
			mHandler.removeCallbacks(mTimeout);
			mBusy = false;

			MsgData md = new MsgData();
			md.data = data;
			md.dataLength = len;
			sendMessage(MSG_RESULT, md);
		}
	}

	/**
	 * Builds a frame: header byte 0xBA, a length byte, the command, up to three data parts, then
	 * the XOR of all preceding bytes. A part is copied only when it is non-null with a positive
	 * length, clamped to its array. The length byte counts the bytes after itself, checksum
	 * included: a command with two data bytes fills 5 bytes, stores 4, puts the checksum at index
	 * 5 and returns 6.
	 */
	private int createPackage(byte command, byte[] data1, int data1Len, byte[] data2, int data2Len, byte[] data3, int data3Len, byte[] outPackage) {
        int len = 0;
        byte check = 0;

		// 协议头标志
		outPackage[0] = (byte)0xBA;
		// 协议数据长度，此处为占位，后面修正
		outPackage[1] = (byte)0x00;
		// 命令
		outPackage[2] = command;
		len += 3;

		// 加入数据1
		if (data1 != null && data1Len > 0) {
			if (data1Len > data1.length)
				data1Len = data1.length;
			System.arraycopy(data1, 0, outPackage, len, data1Len);
			len += data1Len;
		}
		// 加入数据2
		if (data2 != null && data2Len > 0) {
			if (data2Len > data2.length)
				data2Len = data2.length;
			System.arraycopy(data2, 0, outPackage, len, data2Len);
			len += data2Len;
		}
		// 加入数据3
		if (data3 != null && data3Len > 0) {
			if (data3Len > data3.length)
				data3Len = data3.length;
			System.arraycopy(data3, 0, outPackage, len, data3Len);
			len += data3Len;
		}

		// 补充应用数据实际长度
		outPackage[1] = (byte)(len - 1);

		// 加入检验和
		for (int i = 0; i < len; i++)
			check ^= outPackage[i];
		outPackage[len++] = check;

		return len;
	}

	private int createPackage(byte command, byte[] data, int dataLen, byte[] outPackage) {
		return createPackage(command, data, dataLen, null, 0, null, 0, outPackage);
	}

	private int createPackage(byte command, byte data, byte[] outPackage) {
		byte[] buffer = { data };
		return createPackage(command, buffer, buffer.length, null, 0, null, 0, outPackage);
	}

	/**
	 * Puts a one-byte index ahead of the data, as the value-block, master-key and page writers
	 * use.
	 */
	private int createPackage(byte command, byte index, byte[] data, int dataLength, byte[] outPackage) {
		byte[] buffer = { index };
		return createPackage(command, buffer, buffer.length, data, dataLength, null, 0, outPackage);
	}

	/**
	 * Every listener event goes through here so that it runs on the handler's thread; a refused
	 * post is only logged.
	 */
	void sendMessage(int what, MsgData md) {
		Message msg = mHandler.obtainMessage();

		msg.what = what;
		msg.obj = md;

		if (!mHandler.sendMessage(msg))
			log("send message failed, msgid=" + what);
	}

	void setError(int error) {
		// Only the first nonzero error is kept until it is cleared with ERROR_OK or by a reset to
		// idle, so the original cause survives later teardown errors.
		if (mError == ERROR_OK || error == ERROR_OK)
			mError = error;
	}

	void setState(int state) {
		// The old state and error are captured first because the teardown below clears mError, and
		// the listener must still see the cause.
		int old_state = mState;
		int error = mError;

		// Setting the current state again does nothing and sends no event.
		if (mState != state) {
			mState = state;
			// STATE_END tears the connection down and falls back to STATE_IDLE
			if (mState == STATE_END) {
				mState = STATE_IDLE;

				mError = ERROR_OK;
				if (mGatt != null) {
					mGatt.close();
					mGatt = null;
				}

				mCharacteristic = null;
				mDeviceName = null;
				mDeviceAddress = null;

				mBusy = false;
				mOriginalData = false;
				mHandler.removeCallbacks(mTimeout);
			}

			if (old_state != mState) {
				if (mCallback != null) {
					MsgData md = new MsgData();
					md.old_state = old_state;
					// new_state is the requested state, so a teardown reports STATE_END even though
					// mState is now STATE_IDLE.
					md.new_state = state;
					md.error = error;
					sendMessage(MSG_STATE_CHANGE, md);
				}
			}
		}
	}

	/**
	 * Records the error first so the following state change carries it; through setError, an
	 * earlier error still wins.
	 */
	void setState(int state, int error) {
		setError(error);
		setState(state);
	}

	/**
	 * Hex dump for logs: each byte as two uppercase digits and a space.
	 */
	static String data2str(byte[] data) {
		StringBuilder stringBuilder = new StringBuilder(data.length);
		for (byte byteChar : data)
			stringBuilder.append(String.format("%02X ", byteChar));
		return stringBuilder.toString();
	}

	public boolean isIdle() {
		if (mState == STATE_IDLE)
			return true;
		return false;
	}

	public boolean isReady() {
		if (mState == STATE_READY)
			return true;
		return false;
	}

	public boolean isBusy() {
		return mBusy;
	}

	/**
	 * Returns false until init(Callback) has fetched the adapter; after that it needs the adapter
	 * enabled and LE support.
	 */
	public boolean isBluetoothEnabled() {
		if (mAdapter == null)
			return false;

		if (!mAdapter.isEnabled())
			return false;

		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
	        return false;

		return true;
	}

	/**
	 * Only the first call after construction does anything: it fetches the adapter, keeps the
	 * callback and builds both callbacks. Later calls return ERROR_OK without replacing the
	 * callback.
	 */
	public int init(Callback callback) {
		if (mAdapter == null) {
			BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			mAdapter = bm.getAdapter();

			mCallback = callback;

			mScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					MsgData md = new MsgData();
					md.deviceName = device.getName();
					md.deviceAddress = device.getAddress();
					// Each advertisement seen posts a found-device event; no de-duplication
					// happens here.
					sendMessage(MSG_FOUND_DEVICE, md);
				}
			};

			mGattCallback = new BluetoothGattCallback() {
				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
					super.onCharacteristicChanged(gatt, characteristic);
					// recvData runs directly on the GATT callback thread; every other GATT
					// callback only copies its arguments and queues a task.
					recvData();
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					super.onCharacteristicWrite(gatt, characteristic, status);
					MsgData md = new MsgData();

					log("on write, status=" + status);
					md.gatt = gatt;
					md.characteristic = characteristic;
					md.status = status;
					CharacteristicWriteTask task = new CharacteristicWriteTask();
					task.execute(md);
				}

				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					super.onConnectionStateChange(gatt, status, newState);
					MsgData md = new MsgData();
					md.gatt = gatt;
					md.status = status;
					md.newState = newState;
					GattStateChangeTask task = new GattStateChangeTask();
					task.execute(md);
				}

				@Override
				public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					super.onDescriptorWrite(gatt, descriptor, status);
					MsgData md = new MsgData();

					md.gatt = gatt;
					md.descriptor = descriptor;
					md.status = status;
					GattDescriptorWriteTask task = new GattDescriptorWriteTask();
					task.execute(md);
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					super.onServicesDiscovered(gatt, status);
					MsgData md = new MsgData();
					md.gatt = gatt;
					md.status = status;
					GattServicesDiscoveredTask task = new GattServicesDiscoveredTask();
					task.execute(md);
				}
			};
		}
		return ERROR_OK;
	}

	/**
	 * ERROR_OK means only that the scan task is queued; a failed start shows up later as a change
	 * to STATE_END with ERROR_NO_DEVICE.
	 */
	public int scan() {
	    log("scan, state=" + mState);

		if (!isIdle())
			return ERROR_BUSY;

		if (mAdapter == null)
			return ERROR_NOT_READY;

		ScanTask task = new ScanTask();
		task.execute((MsgData)null);
		return ERROR_OK;
	}

	public void stop() {
		// Outside scanning this does nothing.
		if (mState == STATE_SCANNING) {
			StopTask task = new StopTask();
			task.execute((MsgData) null);
		}
	}

	/**
	 * ERROR_OK means only that the attempt was queued; progress and failure arrive as state
	 * changes.
	 */
	public int connect(String deviceAddress) {
		if (!isIdle())
			return ERROR_BUSY;

		MsgData md = new MsgData();
		md.deviceAddress = deviceAddress;
		ConnectTask task = new ConnectTask();
		task.execute(md);
		return ERROR_OK;
	}

	public void disconnect() {
		// Always queues a task; DisconnectTask decides from the state at that time whether there
		// is anything to do.
		DisconnectTask task = new DisconnectTask();
		task.execute((MsgData) null);
	}

	public void term() {
		// stop and disconnect are queued, and the 200 ms sleep gives them time to run before the
		// GATT is closed here. Clearing sInstance lets getController build a new engine; this one
		// keeps its handler and callback, so events already posted can still arrive.
		stop();
		disconnect();

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
		mScanCallback = null;
		mGattCallback = null;
		mCharacteristic = null;

		mAdapter = null;
		mContext = null;

		sInstance = null;
	}
	
	public String getDeviceName() {
		return mDeviceName;
	}
	
	public String getDeviceAddress() {
		return mDeviceAddress;
	}

	/**
	 * The command builders share one pattern: build into mDataBuffer, then return writeData's
	 * code. ERROR_OK means the packet was queued, and the reply comes later through onResult.
	 */
	public int selectCard() {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.SelectCard.getValue(), null, 0, buffer);
		return writeData(buffer, len);
	}

	public int loginSector(byte sector, boolean masterKey, byte[] key) {
		byte[] buffer = mDataBuffer;
		// The key choice is sent as 0xAA when masterKey is set and 0xBB otherwise, followed by the
		// whole key array.
		byte[] tmp = { sector, masterKey ? (byte)0xAA : (byte)0xBB };
		int len = createPackage(Callback.Command.LoginSector.getValue(), tmp, tmp.length, key, key.length, null, 0, buffer);
		return writeData(buffer, len);
	}

	public int readDataBlock(byte block) {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.ReadDataBlock.getValue(), block, buffer);
		return writeData(buffer, len);
	}

	public int writeDataBlock(byte block, byte[] data) {
		byte[] buffer = mDataBuffer;
		byte[] tmp = { block };
		int len = createPackage(Callback.Command.WriteDataBlock.getValue(), tmp, tmp.length, data, data.length, null, 0, buffer);
		return writeData(buffer, len);
	}

	public int readValueBlock(byte block) {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.ReadValueBlock.getValue(), block, buffer);
		return writeData(buffer, len);
	}

	public int initializeValueBlock(byte block, byte[] data) {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.InitializeValueBlock.getValue(), block, data, data.length, buffer);
		return writeData(buffer, len);
	}

	public int writeMasterKey(byte sector, byte[] data) {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.WriteMasterKey.getValue(), sector, data, data.length, buffer);
		return writeData(buffer, len);
	}

	public int incrementValue(byte block, byte[] data) {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.IncrementValue.getValue(), block, data, data.length, buffer);
		return writeData(buffer, len);
	}

	public int decrementValue(byte block, byte[] data) {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.DecrementValue.getValue(), block, data, data.length, buffer);
		return writeData(buffer, len);
	}

	public int copyValue(byte sourceBlock, byte destinationBlock) {
		byte[] buffer = mDataBuffer;
		// Both block numbers go as data, source first.
		byte[] tmp = { sourceBlock, destinationBlock };
		int len = createPackage(Callback.Command.CopyValue.getValue(), tmp, tmp.length, buffer);
		return writeData(buffer, len);
	}

	public int readDataPage(byte page) {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.ReadDataPage.getValue(), page, buffer);
		return writeData(buffer, len);
	}

	public int writeDataPage(byte page, byte[] data) {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.WriteDataPage.getValue(), page, data, data.length, buffer);
		return writeData(buffer, len);
	}

	public int manageLED(boolean on) {
		// Returns ERROR_NOT_SUPPORTED without sending anything, as beep does.
		return ERROR_NOT_SUPPORTED;
	}

	public int getFirmwareVersion() {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.GetFirmwareVersion.getValue(), null, 0, buffer);
		return writeData(buffer, len);
	}

	public int beep(byte times) {
		return ERROR_NOT_SUPPORTED;
	}

	public int antennaControl(boolean on) {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.AntennaControl.getValue(), on ? (byte)0x01 : (byte)0x00, buffer);
		return writeData(buffer, len);
	}

	public int readDeviceName() {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.ReadDeviceName.getValue(), null, 0, buffer);
		return writeData(buffer, len);
	}

	public int changeDeviceName(byte[] name) {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.ModifyDeviceName.getValue(), name, name.length, buffer);
		return writeData(buffer, len);
	}

	public int pairDevice(byte[] key) {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.PairDevice.getValue(), key, key.length, buffer);
		return writeData(buffer, len);
	}

	public int requestAnswerToSelect() {
		byte[] buffer = mDataBuffer;
		int len = createPackage(Callback.Command.RequestAnswerToSelect.getValue(), null, 0, buffer);
		return writeData(buffer, len);
	}

	public int exchangeTransparentData(byte[] data, int dataLength) {
		byte[] buffer = mDataBuffer;
		// createPackage clamps dataLength to data.length, so a larger value sends the whole array.
		int len = createPackage(Callback.Command.ExchangeTransparentData.getValue(), data, dataLength, buffer);
		return writeData(buffer, len);
	}

	/**
	 * Checks a finished frame: at least 4 bytes (header, length, command, checksum), the 0xBA
	 * header, a length byte equal to dataLength - 2 and a matching XOR. A frame from createPackage
	 * passes as built; for send() this is the check on frames the caller built.
	 */
	private boolean verifyData(byte[] data, int dataLength) {
		byte check = 0;

		if (data == null || (dataLength < 4) || (dataLength > data.length))
			return false;

		if ((byte)0xBA != data[0])
			return false;

		if (data[1] != (dataLength - 2))
			return false;

		for (int i = 0; i < dataLength - 1; i++)
			check ^= data[i];

		if (check != data[dataLength - 1])
			return false;

		return true;
	}

	private int writeData(byte[] data, int dataLength) {
		// The checks run in the order frame, ready, busy, so a malformed frame gets
		// ERROR_NOT_SUPPORTED whatever the state.
		if (!verifyData(data, dataLength))
			return ERROR_NOT_SUPPORTED;
		if (!isReady())
			return ERROR_NOT_READY;
		if (isBusy())
			return ERROR_BUSY;

		mBusy = true;
		// The packet is copied because the builders reuse mDataBuffer for the next command.
		mSendBuffer.reset();
		mSendBuffer.append(data, dataLength);

		if (DEBUG) {
			byte[] tmp = new byte[dataLength];
			System.arraycopy(data, 0, tmp, 0, dataLength);
			log("send: " + data2str(tmp));

			MsgData md = new MsgData();
			md.data = data;
			md.dataLength = dataLength;
			sendMessage(MSG_WRITE, md);
		}

		// The timeout is armed before the first chunk is queued, so a lost reply still frees the
		// engine after COMMAND_TIMEOUT.
		mHandler.postDelayed(mTimeout, COMMAND_TIMEOUT);
		SendTask task = new SendTask();
		task.execute((MsgData) null);

		return ERROR_OK;
	}

	/**
	 * mOriginalData makes the handler pass the raw reply bytes instead of a parsed Result. A
	 * refused command puts it back as it was, so the pending reply keeps its form.
	 */
	public int send(byte[] data, int dataLength) {
		boolean originalData = mOriginalData;
		mOriginalData = true;
		int err = writeData(data, dataLength);
		if (err != ERROR_OK)
			mOriginalData = originalData;
		return err;
	}
}
