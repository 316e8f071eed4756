/*
 * Drives one whole session with the card reader as a Robolectric test. After the single scan()
 * call, every controller call comes from the Callback, in answer to a state change or a reply.
 * mAddress carries the found reader from the scan to connect(). The test thread only pumps the
 * main looper until a callback sets mDone, then terminates the controller.
 */
package com.velbetro.ble.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velbetro.ble.Callback;
import com.velbetro.ble.Controller;
import com.velbetro.ble.Data;
import com.velbetro.ble.Factory;
import com.velbetro.ble.stubs.CardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Finds the reader, connects, selects the card, logs in, writes block 4 and reads it back.
 * Run it with: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	private static final byte BLOCK = 4;
	private static final byte[] KEY = { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
	private static final byte[] DATA = "Hello, card 0001".getBytes();

	private Controller mController;
	private String mAddress;
	private boolean mDone;

	@Test
	public void run() throws InterruptedException {
		// The host's part: the adapter on, the BLE feature present, the reader in range.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// advertise() waits on its own thread for a scan to listen, so it may be started before
		// scan() is called.
		new CardReader("00:11:22:33:44:55", "Card Reader").advertise();

		// What an app does: everything after scan() is driven from the Callback.
		mController = Factory.getController(app);
		mController.init(new Callback() {
			@Override
			public void onFoundDevice(String deviceName, String deviceAddress) {
				System.out.println("found " + deviceName + " " + deviceAddress);
				// Only the first reader found is kept. stop() ends the scan, and the change from
				// STATE_SCANNING to STATE_END that follows is what leads to connect().
				if (mAddress == null) {
					mAddress = deviceAddress;
					mController.stop();
				}
			}

			@Override
			public void onStateChange(int oldState, int newState, int status) {
				System.out.println("state " + oldState + " -> " + newState + ", error " + status);
				// This case must be tested before the plain STATE_END one, or the end of the scan
				// would set mDone and the loop would stop before connecting. Any other end, such
				// as the one after disconnect(), finishes the run.
				if (newState == Data.STATE_END && oldState == Data.STATE_SCANNING) {
					mController.connect(mAddress);
				} else if (newState == Data.STATE_READY) {
					System.out.println("ready: " + mController.getDeviceName() + " " + mController.getDeviceAddress());
					mController.selectCard();
				} else if (newState == Data.STATE_END) {
					mDone = true;
				}
			}

			@Override
			public void onWrite(byte[] buffer, int bufferLen) {
			}

			@Override
			public void onResult(byte[] buffer, int bufferLen) {
			}

			@Override
			public void onResult(Result result) {
				// A null Result means the reader gave no reply in time; disconnecting leads to
				// STATE_END and so ends the run.
				if (result == null) {
					System.out.println("no reply");
					mController.disconnect();
					return;
				}
				System.out.println("result " + result.getCommand() + " " + result.getStatus()
						+ (result.getCardID() != null
								? " card " + hex(result.getCardID()) + " type " + result.getCardType()
								: " data " + hex(result.getData())));
				// Each reply starts the next command whatever its status: SelectCard, LoginSector,
				// WriteDataBlock, then ReadDataBlock, whose reply falls to default and
				// disconnects.
				switch (result.getCommand()) {
				case SelectCard:
					// The sector argument is BLOCK / 4, so block 4 logs in to sector 1.
					mController.loginSector((byte) (BLOCK / 4), true, KEY);
					break;
				case LoginSector:
					System.out.println("writing block " + BLOCK + ": " + hex(DATA));
					mController.writeDataBlock(BLOCK, DATA);
					break;
				case WriteDataBlock:
					mController.readDataBlock(BLOCK);
					break;
				default:
					mController.disconnect();
				}
			}
		});
		mController.scan();

		// Pumps the main looper, where the callbacks run, for at most 1000 rounds of 10 ms,
		// stopping as soon as mDone is set.
		for (int i = 0; i < 1000 && !mDone; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// term() runs whether or not the session finished.
		mController.term();
		System.out.println(mDone ? "back to idle" : "did not finish");
	}

	/**
	 * Null gives "-"; otherwise two hex digits per byte, space-separated, e.g. {0x0A, (byte) 0xFF}
	 * gives "0A FF", the trim dropping the trailing space.
	 */
	private static String hex(byte[] data) {
		if (data == null)
			return "-";
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X ", b));
		return sb.toString().trim();
	}
}
