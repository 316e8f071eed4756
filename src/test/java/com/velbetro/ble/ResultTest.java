/*
 * Checks Result.parseResult and the code lookups on hand-built BD reply frames. Well-formed frames
 * give their command, status, data or card fields. A wrong start byte, short length, bad checksum,
 * missing status or null input give null. Unknown codes give null for Command and Status, but
 * CardType.Unknown.
 */
package com.velbetro.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velbetro.ble.Callback.CardType;
import com.velbetro.ble.Callback.Command;
import com.velbetro.ble.Callback.Result;
import com.velbetro.ble.Callback.Status;

import org.junit.Test;

public class ResultTest {
	/** BD, length, command, status, data, XOR of all before. */
	private static byte[] reply(int command, int status, int... data) {
		// Data plus five bytes; the length byte holds data + 3, e.g. 4 data bytes make a 9-byte
		// frame with length 7.
		byte[] b = new byte[data.length + 5];
		b[0] = (byte) 0xBD;
		b[1] = (byte) (data.length + 3);
		b[2] = (byte) command;
		b[3] = (byte) status;
		for (int i = 0; i < data.length; i++)
			b[4 + i] = (byte) data[i];
		// The last byte starts at 0 and ends as the XOR of all bytes before it.
		for (int i = 0; i < b.length - 1; i++)
			b[b.length - 1] ^= b[i];
		return b;
	}

	@Test
	public void goodFramesAreParsed() {
		byte[] b = reply(0x03, 0x00, 1, 2, 3, 4);
		Result r = Result.parseResult(b, b.length);
		assertEquals(Command.ReadDataBlock, r.getCommand());
		assertEquals(Status.OperationSuccess, r.getStatus());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, r.getData());
		assertNull(r.getCardID());

		b = reply(0x02, 0x02);
		r = Result.parseResult(b, b.length);
		assertEquals(Status.LoginSuccess, r.getStatus());
		assertNull(r.getData());

		// For a successful SelectCard the first four data bytes become the card ID and the fifth
		// the card type, leaving no data.
		b = reply(0x01, 0x00, 0x11, 0x22, 0x33, 0x44, 0x03);
		r = Result.parseResult(b, b.length);
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, 0x44 }, r.getCardID());
		assertEquals(CardType.MF1K4B, r.getCardType());
		assertNull(r.getData());

		// A failed SelectCard is not split.
		b = reply(0x01, 0x01, 0x11, 0x22, 0x33, 0x44, 0x03);
		assertNull(Result.parseResult(b, b.length).getCardID());
	}

	@Test
	public void badFramesGiveNull() {
		byte[] b = reply(0x03, 0x00, 1, 2);
		b[0] = (byte) 0xBA;
		assertNull(Result.parseResult(b, b.length));

		b = reply(0x03, 0x00, 1, 2);
		// The frame itself is right but is parsed one byte short.
		assertNull(Result.parseResult(b, b.length - 1));

		b = reply(0x03, 0x00, 1, 2);
		b[b.length - 1] ^= 1;
		assertNull(Result.parseResult(b, b.length));

		// The checksum is right (0xBD ^ 0x02 ^ 0x01 = 0xBE), yet the frame has no status byte.
		assertNull(Result.parseResult(new byte[] { (byte) 0xBD, 0x02, 0x01, (byte) 0xBE }, 4));
		assertNull(Result.parseResult(null, 0));
	}

	@Test
	public void unknownCodes() {
		assertNull(Command.fromValue((byte) 0x7f));
		assertNull(Status.fromValue((byte) 0x7f));
		assertEquals(CardType.Unknown, CardType.fromValue((byte) 0x7f));
		byte[] b = reply(0x01, 0x00, 0x11, 0x22, 0x33, 0x44, 0x7e);
		assertEquals(CardType.Unknown, Result.parseResult(b, b.length).getCardType());
		assertEquals((byte) 0xff, CardType.Unknown.getValue());
		assertEquals(Command.GetFirmwareVersion, Command.fromValue((byte) 0xf0));
	}
}
