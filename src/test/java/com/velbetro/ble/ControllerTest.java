/*
 * Checks the controller end to end against the CardReader reader over Robolectric's Bluetooth
 * shadows. Each test starts from ReaderHarness's setup: adapter on, BLE feature present, and the
 * controller initialized with the harness as its Callback. Each test ends with term(). A test
 * makes one call, then pumps the main looper with await or awaitState until the recorded lists
 * show the expected {old, new, error} state change or reply. Card commands go through result(),
 * which sends one command and checks the parsed reply.
 */
package com.velbetro.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.velbetro.ble.Callback.CardType;
import com.velbetro.ble.Callback.Command;
import com.velbetro.ble.Callback.Status;
import com.velbetro.ble.stubs.CardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends ReaderHarness {
	private static final byte[] KEY = { 1, 2, 3, 4, 5, 6 };

	@Test
	public void getControllerGivesOneEngineThatSeesBluetooth() {
		// Factory hands back the instance the harness initialized. isBluetoothEnabled needs both
		// the BLE feature and an enabled adapter, as switching off each one alone shows.
		assertSame(controller, Factory.getController(app));
		assertTrue(controller.isBluetoothEnabled());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(controller.isBluetoothEnabled());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(false);
		assertFalse(controller.isBluetoothEnabled());
	}

	@Test
	public void scanReportsTheReaderUntilStopped() {
		reader.advertise();
		// scan() answers at once. The reader's report arrives only after advertise()'s thread sees
		// the scan's callback, so the test waits on found.
		assertEquals(Data.ERROR_OK, controller.scan());
		await(() -> !found.isEmpty());
		assertEquals(NAME + " " + ADDRESS, found.get(0));
		assertArrayEquals(new int[] { Data.STATE_IDLE, Data.STATE_SCANNING, Data.ERROR_OK }, states.get(0));
		// While a scan runs, both scan() and connect() are refused with ERROR_BUSY.
		assertEquals(Data.ERROR_BUSY, controller.scan());
		assertEquals(Data.ERROR_BUSY, controller.connect(ADDRESS));

		controller.stop();
		assertEquals(Data.ERROR_USER_CANCEL, awaitState(Data.STATE_END));
		assertTrue(controller.isIdle());
	}

	@Test
	public void scanWithTheAdapterOffFallsBack() {
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setBleScanAlwaysAvailable(false);
		// The failure shows up as a state change, not as the return code: scan() still gives
		// ERROR_OK and the error comes with STATE_END.
		assertEquals(Data.ERROR_OK, controller.scan());
		assertEquals(Data.ERROR_NO_DEVICE, awaitState(Data.STATE_END));
		assertTrue(controller.isIdle());
	}

	@Test
	public void connectGoesThroughEachStateToReady() {
		connectReader();
		// No other change comes in between, and each of the three carries status 0.
		assertEquals(3, states.size());
		assertArrayEquals(new int[] { Data.STATE_IDLE, Data.STATE_CONNECTING_DEVICE, 0 }, states.get(0));
		assertArrayEquals(new int[] { Data.STATE_CONNECTING_DEVICE, Data.STATE_CONNECTING_SERVICE, 0 }, states.get(1));
		assertArrayEquals(new int[] { Data.STATE_CONNECTING_SERVICE, Data.STATE_READY, 0 }, states.get(2));
		assertTrue(controller.isReady());
		assertEquals(NAME, controller.getDeviceName());
		assertEquals(ADDRESS, controller.getDeviceAddress());
	}

	@Test
	public void deviceWithoutTheServiceFallsBack() {
		// No CardReader answers at this address, so the test itself reports the connection on the
		// gatt the controller opened. Nothing is discoverable there, so the run ends with
		// ERROR_NO_SERVICE.
		String address = "00:11:22:33:44:66";
		BluetoothDevice device = adapter.getRemoteDevice(address);
		assertEquals(Data.ERROR_OK, controller.connect(address));
		// The gatt is opened after connect() returns, so wait until it exists before notifying on
		// it.
		await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
		shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(address);

		// The disconnection that follows keeps the first error.
		assertEquals(Data.ERROR_NO_SERVICE, awaitState(Data.STATE_END));
		assertTrue(controller.isIdle());
		assertNull(controller.getDeviceAddress());
	}

	@Test
	public void disconnectEndsWithUserCancel() {
		connectReader();
		controller.disconnect();
		assertEquals(Data.ERROR_USER_CANCEL, awaitState(Data.STATE_END));
		assertTrue(controller.isIdle());
		assertNull(controller.getDeviceName());
	}

	@Test
	public void droppedLinkEndsWithDeviceDisconnected() {
		connectReader();
		// A link dropped from the reader's side ends with ERROR_DEVICE_DISCONNECTED, where
		// disconnect() gives ERROR_USER_CANCEL.
		reader.dropLink();
		assertEquals(Data.ERROR_DEVICE_DISCONNECTED, awaitState(Data.STATE_END));
		assertTrue(controller.isIdle());
	}

	@Test
	public void termClosesTheLinkAndTheNextControllerIsNew() {
		connectReader();
		// Taken before term() so that this same gatt can be checked for closing afterwards.
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		Controller old = controller;
		// Tasks that the queue has not run within term()'s wait run after it.
		List<Runnable> late = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(late::add);
		old.term();
		late.forEach(Runnable::run);
		assertTrue(shadowOf(gatt).isClosed());
		controller = Factory.getController(app);
		assertNotSame(old, controller);
		// The new controller has not been through init(), and it reports Bluetooth off although
		// the adapter and the BLE feature are still on.
		assertFalse(controller.isBluetoothEnabled());
	}

	/**
	 * Fails unless the reply to the one command is a Result with the expected command and status;
	 * a raw reply fails the cast.
	 */
	private Callback.Result result(Command command, Status status, IntSupplier send) {
		Callback.Result r = (Callback.Result) reply(send);
		assertEquals(command, r.getCommand());
		assertEquals(status, r.getStatus());
		return r;
	}

	@Test
	public void cardCommandsGetTheReadersReplies() {
		connectReader();
		Status ok = Status.OperationSuccess;
		// A successful SelectCard carries the card fields and no data.
		Callback.Result r = result(Command.SelectCard, ok, controller::selectCard);
		assertArrayEquals(CardReader.CARD_ID, r.getCardID());
		assertEquals(CardType.MF1K4B, r.getCardType());
		assertNull(r.getData());
		result(Command.LoginSector, Status.LoginSuccess, () -> controller.loginSector((byte) 1, true, KEY));

		// A 21-byte frame goes out as 20 + 1; its 21-byte reply comes in two notifications.
		byte[] block = "0123456789abcdef".getBytes();
		result(Command.WriteDataBlock, ok, () -> controller.writeDataBlock((byte) 4, block));
		// The last two chunks the reader got are this frame's: 3 header bytes, the block number,
		// 16 data bytes and the checksum make 21.
		assertEquals(20, reader.written.get(reader.written.size() - 2).length);
		assertEquals(1, reader.written.get(reader.written.size() - 1).length);
		assertArrayEquals(block, result(Command.ReadDataBlock, ok, () -> controller.readDataBlock((byte) 4)).getData());

		// Block 5 goes from 10 to 15 to 12 and is copied to block 6, which reads back as {12, 0,
		// 0, 0}, least significant byte first.
		result(Command.InitializeValueBlock, ok, () -> controller.initializeValueBlock((byte) 5, new byte[] { 10, 0, 0, 0 }));
		result(Command.IncrementValue, ok, () -> controller.incrementValue((byte) 5, new byte[] { 5, 0, 0, 0 }));
		result(Command.DecrementValue, ok, () -> controller.decrementValue((byte) 5, new byte[] { 3, 0, 0, 0 }));
		result(Command.CopyValue, ok, () -> controller.copyValue((byte) 5, (byte) 6));
		assertArrayEquals(new byte[] { 12, 0, 0, 0 },
				result(Command.ReadValueBlock, ok, () -> controller.readValueBlock((byte) 6)).getData());
		result(Command.WriteMasterKey, ok, () -> controller.writeMasterKey((byte) 1, KEY));
		result(Command.WriteDataPage, ok, () -> controller.writeDataPage((byte) 7, new byte[] { 1, 2, 3, 4 }));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 },
				result(Command.ReadDataPage, ok, () -> controller.readDataPage((byte) 7)).getData());
		assertArrayEquals(CardReader.FIRMWARE.getBytes(),
				result(Command.GetFirmwareVersion, ok, controller::getFirmwareVersion).getData());
		result(Command.AntennaControl, ok, () -> controller.antennaControl(true));
		result(Command.ModifyDeviceName, ok, () -> controller.changeDeviceName("Reader 2".getBytes()));
		assertArrayEquals("Reader 2".getBytes(), result(Command.ReadDeviceName, ok, controller::readDeviceName).getData());
		result(Command.PairDevice, ok, () -> controller.pairDevice(KEY));
		result(Command.RequestAnswerToSelect, ok, controller::requestAnswerToSelect);
		byte[] data = { 9, 8, 7 };
		assertArrayEquals(data, result(Command.ExchangeTransparentData, ok, () -> controller.exchangeTransparentData(data, 3)).getData());

		// Each frame as the reader got it: BA, length byte, command, data, XOR of all before.
		List<byte[]> frames = frames(reader.written);
		// One frame per reply shows each command reached the reader exactly once.
		assertEquals(replies.size(), frames.size());
		for (byte[] f : frames) {
			assertEquals((byte) 0xBA, f[0]);
			assertEquals(f.length - 2, f[1]);
			byte x = 0;
			// XOR over the whole frame is zero exactly when the last byte equals the XOR of all
			// the bytes before it.
			for (byte b : f)
				x ^= b;
			assertEquals(0, x);
		}
		// 0xBA ^ 0x02 ^ 0x01 = 0xB9. Index 3 is the ReadDataBlock of block 4, after the login and
		// the write.
		assertArrayEquals(new byte[] { (byte) 0xBA, 0x02, 0x01, (byte) 0xB9 }, frames.get(0));
		assertArrayEquals(new byte[] { (byte) 0xBA, 0x0A, 0x02, 0x01, (byte) 0xAA, 1, 2, 3, 4, 5, 6, 0x1E },
				frames.get(1));
		assertArrayEquals(new byte[] { (byte) 0xBA, 0x03, 0x03, 0x04, (byte) 0xBE }, frames.get(3));

		// Debug mode is off without _t/ble.cfg.
		assertTrue(writes.isEmpty());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "_t/ble.log").exists());
	}

	/**
	 * Joins the chunks, then cuts them again by each frame's length byte, which counts all bytes
	 * after itself, so a frame at i spans b[i + 1] + 2 bytes (4 for BA 02 01 B9). The chunks must
	 * hold whole frames back to back.
	 */
	private static List<byte[]> frames(List<byte[]> chunks) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] c : chunks)
			all.write(c, 0, c.length);
		byte[] b = all.toByteArray();
		List<byte[]> frames = new ArrayList<>();
		for (int i = 0; i < b.length; i += b[i + 1] + 2)
			frames.add(Arrays.copyOfRange(b, i, i + b[i + 1] + 2));
		return frames;
	}

	@Test
	public void ledAndBeepAreNotSupported() {
		// Both are refused even before any connection.
		assertEquals(Data.ERROR_NOT_SUPPORTED, controller.manageLED(true));
		assertEquals(Data.ERROR_NOT_SUPPORTED, controller.beep((byte) 1));
	}

	@Test
	public void rawSendGetsTheReplyBytesOnce() {
		connectReader();
		// 0xBA ^ 0x02 ^ 0xF0 = 0x48, so frame is well formed. bad differs only in its checksum,
		// and send() refuses it.
		byte[] frame = { (byte) 0xBA, 0x02, (byte) 0xF0, (byte) 0x48 };
		byte[] bad = { (byte) 0xBA, 0x02, (byte) 0xF0, (byte) 0x49 };
		assertEquals(Data.ERROR_NOT_SUPPORTED, controller.send(bad, bad.length));
		assertTrue(reply(controller::selectCard) instanceof Callback.Result);

		// A frame given to send() comes back as raw bytes through onResult(byte[]); parsing them
		// shows the firmware-version reply.
		byte[] raw = (byte[]) reply(() -> controller.send(frame, frame.length));
		assertEquals(Command.GetFirmwareVersion, Callback.Result.parseResult(raw, raw.length).getCommand());
		// Only that one reply is raw. The count of three shows the refused frame added no reply.
		assertTrue(reply(controller::selectCard) instanceof Callback.Result);
		assertEquals(3, replies.size());
	}

	@Test
	public void commandsAreRefusedUntilReadyAndWhileWaiting() {
		// Before a connection, commands are refused with ERROR_NOT_READY.
		assertEquals(Data.ERROR_NOT_READY, controller.selectCard());
		connectReader();
		// With the reader silent the first command stays pending, so the second is ERROR_BUSY.
		reader.setSilent(true);
		assertEquals(Data.ERROR_OK, controller.selectCard());
		assertEquals(Data.ERROR_BUSY, controller.readDataBlock((byte) 4));
	}

	@Test
	public void noReplyWithinFiveSecondsGivesNullAndFreesTheController() {
		connectReader();
		reader.setSilent(true);
		assertEquals(Data.ERROR_OK, controller.selectCard());
		// Moving the main looper's clock five seconds on lets the command's timeout fire. The
		// timeout reports a null Result and frees the controller for the next command.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> !replies.isEmpty());
		assertNull(replies.get(0));
		assertFalse(controller.isBusy());

		reader.setSilent(false);
		assertTrue(reply(controller::selectCard) instanceof Callback.Result);
	}
}
