/*
 * Stand-in for the Bluetooth LE contactless card reader, built on Robolectric's Bluetooth shadows.
 * It is not the reader's firmware: it answers each BA frame written to 0000fff6 with a BD frame
 * computed from what was sent, for a card in its field (4-byte ID, type MF1K4B).
 */
package com.velbetro.ble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.velbetro.ble.Callback.CardType;
import com.velbetro.ble.Callback.Command;
import com.velbetro.ble.Callback.Status;
import com.velbetro.ble.Data;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardReader {
	public static final byte[] CARD_ID = { 0x12, 0x34, 0x56, 0x78 };
	public static final String FIRMWARE = "V1.0";

	private final BluetoothDevice mDevice;
	private final String mAddress;
	private BluetoothGatt mGatt;
	private BluetoothGattCallback mApp;
	private BluetoothGattCharacteristic mCharacteristic;
	private volatile boolean mSilent;

	private final ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();
	/** Every chunk the library wrote, in order. */
	public final List<byte[]> written = new ArrayList<>();

	private final Map<Byte, byte[]> mBlocks = new HashMap<>();
	private final Map<Byte, byte[]> mPages = new HashMap<>();
	private final Map<Byte, Integer> mValues = new HashMap<>();
	private byte[] mName;

	public CardReader(String address, String name) {
		mAddress = address;
		mName = name.getBytes();
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(mDevice).setName(name);
		shadowOf(mDevice).setGattConnectionInterceptor(this::onConnectGatt);
	}

	/** Waits, on a thread of its own, until a scan listens, then reports itself to it. */
	public void advertise() {
		new Thread(() -> {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			for (int i = 0; i < 500 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++)
				sleep(10);
			for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
				cb.onLeScan(mDevice, -50, new byte[0]);
		}).start();
	}

	/** Stops answering, so the library's command timeout runs. */
	public void setSilent(boolean silent) {
		mSilent = silent;
	}

	/** Drops the link, as a reader going out of range does. */
	public void dropLink() {
		shadowOf(mGatt).notifyDisconnection(mAddress);
	}

	private void onConnectGatt(BluetoothGatt gatt) {
		mGatt = gatt;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(Data.UUID_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mCharacteristic = new BluetoothGattCharacteristic(Data.UUID_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		mCharacteristic.addDescriptor(new BluetoothGattDescriptor(Data.UUID_DESCRIPTOR,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(mCharacteristic);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(mCharacteristic);

		mApp = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				mApp.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				mApp.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				mApp.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] chunk = c.getValue();
				mApp.onCharacteristicWrite(g, c, status);
				received(chunk);
			}
		});
		shadow.notifyConnection(mAddress);
	}

	private synchronized void received(byte[] chunk) {
		written.add(chunk);
		mIncoming.write(chunk, 0, chunk.length);
		byte[] in = mIncoming.toByteArray();
		if (in.length < 2 || in.length < (in[1] & 0xff) + 2)
			return;
		int len = (in[1] & 0xff) + 2;
		mIncoming.reset();
		mIncoming.write(in, len, in.length - len);
		if (!mSilent)
			notify(reply(Arrays.copyOf(in, len)));
	}

	/** frame is BA len cmd data... xor; the reply is BD len cmd status data... xor. */
	private byte[] reply(byte[] frame) {
		byte cmd = frame[2];
		byte[] in = Arrays.copyOfRange(frame, 3, frame.length - 1);
		Status status = Status.OperationSuccess;
		byte[] out = new byte[0];
		Command command = Command.fromValue(cmd);
		if (command == null)
			status = Status.CommandCodeError;
		else switch (command) {
		case SelectCard:
			// The reply always has CARD_ID and type MF1K4B, while a real reader reports the ID and
			// type of the card it selects.
			out = Arrays.copyOf(CARD_ID, CARD_ID.length + 1);
			out[CARD_ID.length] = CardType.MF1K4B.getValue();
			break;
		case LoginSector:
			// The sector, key type and key bytes are never read here, so every login succeeds; a
			// card grants a sector login only for the matching key.
			status = Status.LoginSuccess;
			break;
		case WriteDataBlock:
			mBlocks.put(in[0], Arrays.copyOfRange(in, 1, 17));
			break;
		case ReadDataBlock:
			out = mBlocks.getOrDefault(in[0], new byte[16]);
			break;
		case InitializeValueBlock:
			mValues.put(in[0], toInt(in, 1));
			break;
		case IncrementValue:
			mValues.put(in[0], mValues.getOrDefault(in[0], 0) + toInt(in, 1));
			break;
		case DecrementValue:
			mValues.put(in[0], mValues.getOrDefault(in[0], 0) - toInt(in, 1));
			break;
		case CopyValue:
			mValues.put(in[1], mValues.getOrDefault(in[0], 0));
			break;
		case ReadValueBlock:
			int v = mValues.getOrDefault(in[0], 0);
			out = new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
			break;
		case WriteDataPage:
			mPages.put(in[0], Arrays.copyOfRange(in, 1, 5));
			break;
		case ReadDataPage:
			out = mPages.getOrDefault(in[0], new byte[4]);
			break;
		case ModifyDeviceName:
			mName = in;
			break;
		case ReadDeviceName:
			out = mName;
			break;
		case GetFirmwareVersion:
			out = FIRMWARE.getBytes();
			break;
		case ExchangeTransparentData:
			out = in;
			break;
		case WriteMasterKey:
		case AntennaControl:
		case PairDevice:
		case RequestAnswerToSelect:
			break;
		default:
			status = Status.CommandCodeError;
		}

		byte[] r = new byte[out.length + 5];
		r[0] = (byte) 0xBD;
		r[1] = (byte) (out.length + 3);
		r[2] = cmd;
		r[3] = status.getValue();
		System.arraycopy(out, 0, r, 4, out.length);
		for (int i = 0; i < r.length - 1; i++)
			r[r.length - 1] ^= r[i];
		return r;
	}

	/** Hands the reply back by notification, at most 20 bytes at a time. */
	private void notify(byte[] reply) {
		for (int i = 0; i < reply.length; i += 20) {
			mCharacteristic.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
			mApp.onCharacteristicChanged(mGatt, mCharacteristic);
		}
	}

	private static int toInt(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
