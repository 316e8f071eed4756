package com.velbetro.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velbetro.ble.stubs.CardReader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/**
 * The host's part for the tests (adapter on, BLE feature present, the stand-in reader in range),
 * and a Callback that records what the controller reports.
 */
abstract class ReaderHarness implements Callback {
	static final String ADDRESS = "00:11:22:33:44:55";
	static final String NAME = "Card Reader";

	Application app;
	BluetoothAdapter adapter;
	CardReader reader;
	Controller controller;

	final List<String> found = new ArrayList<>();
	final List<int[]> states = new ArrayList<>();
	/** Parsed results and raw replies, in the order they came. */
	final List<Object> replies = new ArrayList<>();
	final List<byte[]> writes = new ArrayList<>();

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		reader = new CardReader(ADDRESS, NAME);
		// Factory hands every test the same controller until term(). tearDown's term() makes the
		// next test get a new one.
		controller = Factory.getController(app);
		assertEquals(Data.ERROR_OK, controller.init(this));
	}

	@After
	public void tearDownController() {
		controller.term();
	}

	/** Runs the main looper, where the callbacks come, until done is true. */
	void await(BooleanSupplier done) {
		// idle() runs what is queued on the main looper. The sleep lets other threads, such as the
		// reader's advertising one, move on. 1000 rounds of 10 ms give about ten seconds before
		// the test fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Waits for a change to newState and gives its error. */
	int awaitState(int newState) {
		// Only the latest change counts, so an earlier change to newState does not satisfy it.
		await(() -> !states.isEmpty() && states.get(states.size() - 1)[1] == newState);
		return states.get(states.size() - 1)[2];
	}

	void connectReader() {
		assertEquals(Data.ERROR_OK, controller.connect(ADDRESS));
		assertEquals(Data.ERROR_OK, awaitState(Data.STATE_READY));
	}

	/** Sends one command and gives the reply that it got. */
	Object reply(IntSupplier command) {
		// The count is taken before sending, so a reply that comes during the call is still
		// caught.
		int n = replies.size();
		assertEquals(Data.ERROR_OK, command.getAsInt());
		await(() -> replies.size() > n);
		return replies.get(n);
	}

	@Override
	public void onFoundDevice(String deviceName, String deviceAddress) {
		found.add(deviceName + " " + deviceAddress);
	}

	@Override
	public void onStateChange(int oldState, int newState, int status) {
		states.add(new int[] { oldState, newState, status });
	}

	@Override
	public void onWrite(byte[] buffer, int bufferLen) {
		// Keeps only the first bufferLen bytes.
		writes.add(Arrays.copyOf(buffer, bufferLen));
	}

	@Override
	public void onResult(byte[] buffer, int bufferLen) {
		// Stored as given, without trimming to bufferLen.
		replies.add(buffer);
	}

	@Override
	public void onResult(Result result) {
		replies.add(result);
	}
}
