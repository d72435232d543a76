/*
 * Checks the edge cases behind the features in JobsTest. These are a result sent unsegmented, a
 * car without a plate, the scene and close-up switches, calls on an SDK that was never opened, and
 * out-of-range whitelist and voice indexes. Two of the tests confirm that nothing reached the
 * camera by checking the size of its printed list.
 */
package galvovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules, branches and harmless mistakes that the jobs rest on.
public class RulesTest extends CameraTest {
	@Test
	public void plateSentAsPlainMessage() throws Exception {
		camera.input("car 京A12345 蓝色");
		next(plates);
		// Sends the same car again, this time in one plain message instead of segments.
		camera.recognise(false);
		assertEquals("京A12345", next(plates).number);
	}

	@Test
	public void carWithoutPlate() throws Exception {
		setBytesCallback();
		sdk.ICE_ICPSDK_SetSnapCfg(true, true);
		// "car" alone leaves number null and colour empty, so the camera writes no plate fields
		// and no close-up, even with close-ups switched on.
		camera.input("car");
		Plate plate = next(plates);
		// The SDK is expected to name a car without a plate 无牌车.
		assertEquals("无牌车", plate.number);
		assertEquals("", plate.color);
		assertEquals(0, plate.closeupLen);
		plate = next(bytes);
		assertArrayEquals("无牌车".getBytes("GB2312"), plate.numberBytes);
		assertEquals(0, plate.colorBytes.length);
		assertEquals("无牌车", sdk.GALVOVO_Trigger().number);
	}

	@Test
	public void closeUpOnAndOff() throws Exception {
		camera.input("car 京A12345 蓝色");
		Plate plate = next(plates); // by default the scene alone
		assertTrue(plate.picLen > 0);
		assertEquals(0, plate.closeupLen);
		sdk.ICE_ICPSDK_SetSnapCfg(true, true);
		camera.input("car 京A12345 蓝色");
		plate = next(plates);
		// In the result layout, the scene length sits at 532 and the scene JPEG starts at 536,
		// followed by the close-up length in 4 bytes and then the close-up. For example, a
		// 20000-byte scene puts the close-up at 20540.
		assertEquals(536 + plate.picLen + 4, plate.closeupOffset);
		assertTrue(plate.picLen > 0 && plate.closeupLen > 0);
		sdk.ICE_ICPSDK_SetSnapCfg(false, false);
		camera.input("car 京A12345 蓝色");
		// With both images switched off, no picture buffer is expected at all.
		assertNull(next(plates).picdata);
	}

	@Test
	public void callsBeforeConnected() {
		SDK idle = new SDK();
		assertFalse(idle.GALVOVO_GetStatus());
		assertNull(idle.GALVOVO_Trigger());
		assertNull(idle.GALVOVO_Capture());
		assertEquals(0, idle.GALVOVO_WhiteListGetCount());
		assertNull(idle.GALVOVO_WhiteListGetItem(0));
		assertEquals(-1, idle.GALVOVO_WhiteListFindItem("京A12345", 0));
		assertFalse(idle.GALVOVO_WhiteListInsertItem(0, "京A12345", "", "", "", "", null, null, null, null));
		assertFalse(idle.GALVOVO_WhiteListInsertItem_ByNumber("京A12345", "", "", "", "", "", null, null, null));
		assertNull(idle.GALVOVO_WhiteListFindItem_ByNumber("京A12345"));
		assertFalse(idle.GALVOVO_WhiteListDeleteAllItems());
		assertEquals(0, idle.GALVOVO_GetWhiteListMode());
		assertNull(idle.GALVOVO_GetDevID());
		assertNull(idle.GALVOVO_ReadUserData());
		idle.GALVOVO_OpenGate();
		idle.GALVOVO_Broadcast(0);
		idle.GALVOVO_TransSerialPort(new byte[] { 1 });
		idle.GALVOVO_SetHttpAlarmOutMode(1, 1);
		idle.GALVOVO_Reboot();
		// None of the calls on idle reached the camera.
		assertEquals(1, camera.printed.size()); // only this test's SDK connecting
	}

	@Test
	public void whiteListIndexOutOfRange() {
		assertTrue(sdk.GALVOVO_WhiteListDeleteAllItems());
		assertTrue(sdk.GALVOVO_WhiteListInsertItem_ByNumber("京A12345", "", "", "", "", "", null, null, null));
		assertEquals(1, sdk.GALVOVO_WhiteListGetCount());
		assertNull(sdk.GALVOVO_WhiteListGetItem(-1));
		assertNull(sdk.GALVOVO_WhiteListGetItem(1));
		// Searching from index 1 starts past the only item.
		assertEquals(-1, sdk.GALVOVO_WhiteListFindItem("京A12345", 1));
		assertFalse(sdk.GALVOVO_WhiteListEditItem(1, "沪B54321", "", "", "", "", null, null, null, null));
		// Index 2 lies beyond the one-item list.
		assertFalse(sdk.GALVOVO_WhiteListInsertItem(2, "沪B54321", "", "", "", "", null, null, null, null));
		assertFalse(sdk.GALVOVO_WhiteListDeleteItem(-1));
		assertEquals(1, sdk.GALVOVO_WhiteListGetCount());
	}

	@Test
	public void unknownVoiceIndex() {
		sdk.GALVOVO_Broadcast(-1);
		// -1 and strFilelist.length lie just outside the list of voice files.
		sdk.GALVOVO_Broadcast(SDK.strFilelist.length);
		assertEquals(1, camera.printed.size());
	}
}
