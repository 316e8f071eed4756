/*
 * Checks debug mode: a _t/ble.cfg on external storage is picked up by a controller made and
 * initialized after the file is written. One SelectCard must then yield the raw reply bytes first
 * and the parsed Result second. It must also yield a single onWrite with the sent frame, and a
 * ble.log whose first line is a time-stamped init message.
 */
package com.velbetro.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** DEBUG only ever turns on, so this class runs in a JVM of its own (surefire reuseForks=false). */
@RunWith(RobolectricTestRunner.class)
public class DebugModeTest extends ReaderHarness {
	@Test
	public void configFileTurnsOnWritesRawRepliesAndTheLog() throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "_t");
		assertTrue(dir.mkdirs());
		Files.write(new File(dir, "ble.cfg").toPath(), "level=2\ndebug=true\n".getBytes());
		controller.term();
		controller = Factory.getController(app);
		controller.init(this);
		connectReader();

		assertTrue(reply(controller::selectCard) instanceof byte[]);
		await(() -> replies.size() == 2);
		assertTrue(replies.get(1) instanceof Callback.Result);
		assertEquals(1, writes.size());
		assertArrayEquals(new byte[] { (byte) 0xBA, 0x02, 0x01, (byte) 0xB9 }, writes.get(0));

		List<String> log = Files.readAllLines(new File(dir, "ble.log").toPath());
		assertTrue(log.size() > 1);
		assertTrue(log.get(0), log.get(0).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ----: AsyncEngine initialized!"));
	}
}
