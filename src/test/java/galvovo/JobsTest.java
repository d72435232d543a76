/*
 * Exercises the SDK's features one test at a time, each starting from the SDK that CameraTest
 * opened. Events are produced with camera.input. Results are checked either through the queued
 * callback records or through the lines the camera printed while handling a command. Images are
 * checked by decoding the JPEG slice the SDK hands over and comparing its size with the camera's
 * 640×360 scene or its 160×40 plate box.
 */
package galvovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.imageio.ImageIO;
import org.junit.Test;

// One test for each job of ../shared/JOBS.md, through galvovo.SDK against the stand-in camera.
public class JobsTest extends CameraTest {
	static BufferedImage image(byte[] data, int offset, int len) throws Exception {
		// ImageIO.read gives null for bytes it cannot decode, so a bad slice fails the test at
		// getWidth rather than here.
		return ImageIO.read(new ByteArrayInputStream(data, offset, len));
	}

	@Test
	public void connectKeepAliveAndClose() throws Exception {
		// printed was cleared just before opening, so its first line is this SDK's connection.
		assertTrue(camera.printed.get(0).startsWith("SDK connected"));
		Thread.sleep(5000); // more than the four heartbeats the SDK waits for without an answer
		assertTrue(sdk.GALVOVO_GetStatus());
		// No "SDK left" line was added, so the event connection stayed up through the quiet
		// period.
		assertEquals(1, camera.printed.size());
		closeSdk();
		// Reopens the same instance after a full close; closeSdk runs again after the test.
		open(sdk); // the same SDK opened again
		camera.input("car 京A12345 蓝色");
		assertEquals("京A12345", next(plates).number);
	}

	@Test
	public void realTimePlate() throws Exception {
		camera.input("car 京A12345 蓝色");
		Plate plate = next(plates);
		assertEquals("京A12345", plate.number);
		assertEquals("蓝色", plate.color);
		// These are the camera's plate box: 640/2-80=240, 360-100=260, 640/2+80=400, 360-60=300.
		assertArrayEquals(new int[] { 240, 260, 400, 300 }, new int[] { plate.left, plate.top, plate.right, plate.bottom });
		assertEquals(640, image(plate.picdata, plate.picOffset, plate.picLen).getWidth());
	}

	@Test
	public void plateAsBytes() throws Exception {
		setBytesCallback();
		camera.input("car 京A12345 蓝色");
		Plate plate = next(bytes);
		// The byte callback gets the text exactly as the camera encoded it, in GB2312.
		assertArrayEquals("京A12345".getBytes("GB2312"), plate.numberBytes);
		assertArrayEquals("蓝色".getBytes("GB2312"), plate.colorBytes);
	}

	@Test
	public void offlineRecordWithItsTime() throws Exception {
		// With no SDK connected, the camera stores the result as an offline record stamped with
		// its current time.
		closeSdk();
		camera.input("car 沪B54321 黄色");
		long recognised = System.currentTimeMillis();
		// After this 1.5 s pause, a time taken on arrival would miss the one-second tolerance
		// below, so only the recorded time passes.
		Thread.sleep(1500);
		// open() sets the past callback before connecting, and the camera sends its stored records
		// as soon as it accepts the connection.
		sdk = open();
		Plate plate = next(past);
		assertEquals("沪B54321", plate.number);
		assertTrue(Math.abs(plate.time - recognised) < 1000);
		camera.input("car 沪B54321 黄色");
		assertEquals("沪B54321", next(plates).number);
		assertTrue(plates.isEmpty() && past.isEmpty()); // each only to its own callback
	}

	@Test
	public void closeUpOnly() throws Exception {
		sdk.ICE_ICPSDK_SetSnapCfg(false, true);
		camera.input("car 京A12345 蓝色");
		Plate plate = next(plates);
		assertEquals(0, plate.picLen);
		BufferedImage closeup = image(plate.picdata, plate.closeupOffset, plate.closeupLen);
		// The close-up is the plate box cut from the scene: 400-240=160 wide and 300-260=40 high.
		assertEquals(plate.right - plate.left, closeup.getWidth());
		assertEquals(plate.bottom - plate.top, closeup.getHeight());
	}

	@Test
	public void preview() throws Exception {
		BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>(), statics = new LinkedBlockingQueue<>();
		sdk.GALVOVO_SetMJpegallback((ip, data) -> frames.add(data));
		// The static callback gets a length along with the array, so only that many bytes are
		// copied out.
		sdk.GALVOVO_SetMJpegallback_Static((ip, data, length) -> statics.add(Arrays.copyOf(data, length)));
		// The camera sends a new frame about every 200 ms on its own, so no input is needed.
		byte[] frame = next(frames);
		assertEquals(640, image(frame, 0, frame.length).getWidth());
		frame = next(statics);
		assertEquals(640, image(frame, 0, frame.length).getWidth());
	}

	@Test
	public void trigger() throws Exception {
		camera.input("car 粤C11111 绿色");
		// The car must be in view for the trigger to recognise it; this line drains the result of
		// the input itself.
		next(plates);
		SDK.TriggerResult result = sdk.GALVOVO_Trigger();
		assertEquals("粤C11111", result.number);
		assertEquals("绿色", result.color);
		assertEquals(640, image(result.picdata, 0, result.picdata.length).getWidth());
		// The camera answers the trigger command and recognises the car 300 ms later;
		// GALVOVO_Trigger is expected to return that result.
		assertTrue(camera.printed.contains("trigger"));
	}

	@Test
	public void capture() throws Exception {
		byte[] picdata = sdk.GALVOVO_Capture().picdata;
		assertEquals(640, image(picdata, 0, picdata.length).getWidth());
	}

	@Test
	public void openGate() {
		sdk.GALVOVO_OpenGate();
		assertTrue(camera.printed.contains("gate open"));
	}

	@Test
	public void osd() {
		sdk.GALVOVO_SetOsdCfg(1, 2, true, false, true, "入口", 3, 4, false, true, true, "出口");
		// Booleans are expected to arrive as 1 and 0. The video flags true, false, true give
		// date/time 1, plate 0, custom 1, and the JPEG flags false, true, true give 0, 1, 1.
		assertTrue(camera.printed.contains("OSD video: position 1, colour 2, date/time 1, plate 0, custom 1 \"入口\";"
			+ " JPEG: position 3, colour 4, date/time 0, analysis 1, custom 1 \"出口\""));
	}

	@Test
	public void serialOut() throws Exception {
		sdk.GALVOVO_TransSerialPort("open 开闸".getBytes("GB2312"));
		// The camera decodes the payload as GB2312, so the Chinese text must survive the round
		// trip.
		assertTrue(camera.printed.contains("serial out: open 开闸"));
	}

	@Test
	public void serialIn() throws Exception {
		BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		sdk.ICE_ICPSDK_SetSerialPortCallback((ip, data, offset, len) -> received.add(Arrays.copyOfRange(data, offset, offset + len)));
		// The camera forwards what follows "serial " (seven characters) to every connected SDK.
		camera.input("serial 卡号 123");
		assertArrayEquals("卡号 123".getBytes("GB2312"), next(received));
	}

	@Test
	public void whiteListHeldInSdk() {
		assertTrue(sdk.GALVOVO_WhiteListDeleteAllItems());
		assertEquals(0, sdk.GALVOVO_WhiteListGetCount());
		assertTrue(sdk.GALVOVO_WhiteListInsertItem(0, "京A12345", "2024-01-01", "2024-12-31", "08:00:00", "20:00:00", null, null, null, null));
		// Inserting at index 0 again puts the new item in front, so 沪B54321 becomes item 0 and
		// 京A12345 item 1.
		assertTrue(sdk.GALVOVO_WhiteListInsertItem(0, "沪B54321", "2025-01-01", "2025-12-31", "00:00:00", "23:59:59", null, null, null, null));
		assertEquals("沪B54321", sdk.GALVOVO_WhiteListGetItem(0).strPlate);
		assertEquals("京A12345", sdk.GALVOVO_WhiteListGetItem(1).strPlate);
		assertEquals(2, sdk.GALVOVO_WhiteListGetCount()); // read back from the camera's whitelist.txt
		assertEquals("京A12345", sdk.GALVOVO_WhiteListGetItem(1).strPlate);
		assertEquals("2025-12-31", sdk.GALVOVO_WhiteListGetItem(0).strDateEnd);
		// The lower-case a still matches 京A12345 at index 1, so the search is expected to ignore
		// letter case.
		assertEquals(1, sdk.GALVOVO_WhiteListFindItem("京a12345", 0));
		assertTrue(sdk.GALVOVO_WhiteListEditItem(1, "粤C11111", "2024-02-01", "2024-03-01", "06:00:00", "22:00:00", null, null, null, null));
		// Deletes 沪B54321 at index 0, leaving the edited 粤C11111 as the only item.
		assertTrue(sdk.GALVOVO_WhiteListDeleteItem(0));
		assertEquals(1, sdk.GALVOVO_WhiteListGetCount());
		SDK.WhiteListItem item = sdk.GALVOVO_WhiteListGetItem(0);
		assertEquals(Arrays.asList("粤C11111", "2024-02-01", "2024-03-01", "06:00:00", "22:00:00"),
			Arrays.asList(item.strPlate, item.strDateBegin, item.strDateEnd, item.strTimeBegin, item.strTimeEnd));
	}

	@Test
	public void whiteListByNumber() {
		assertTrue(sdk.GALVOVO_WhiteListDeleteAllItems());
		assertTrue(sdk.GALVOVO_WhiteListInsertItem_ByNumber("京A12345", "2024-01-01", "2024-12-31", "08:00:00", "20:00:00", "1", null, null, null));
		// The camera refuses to insert a plate that is already listed, and the SDK is expected to
		// report false.
		assertFalse(sdk.GALVOVO_WhiteListInsertItem_ByNumber("京A12345", "2024-01-01", "2024-12-31", "08:00:00", "20:00:00", "1", null, null, null));
		assertTrue(sdk.GALVOVO_WhiteListEditItem_ByNumber("京A12345", "2024-06-01", "2024-12-31", "08:00:00", "20:00:00", "2", null, null, null));
		SDK.WhiteListItem item = sdk.GALVOVO_WhiteListFindItem_ByNumber("京A12345");
		assertEquals(Arrays.asList("京A12345", "2024-06-01", "2024-12-31", "08:00:00", "20:00:00", "2"),
			Arrays.asList(item.strPlate, item.strDateBegin, item.strDateEnd, item.strTimeBegin, item.strTimeEnd, item.strType));
		// The camera also refuses a find for a plate that is not listed, which is expected to come
		// back here as null.
		assertNull(sdk.GALVOVO_WhiteListFindItem_ByNumber("沪B54321"));
		// a field left out fails before anything is sent
		assertFalse(sdk.GALVOVO_WhiteListInsertItem_ByNumber("沪B54321", null, "2024-12-31", "08:00:00", "20:00:00", "1", null, null, null));
		assertFalse(sdk.GALVOVO_WhiteListEditItem_ByNumber("京A12345", null, "2024-12-31", "08:00:00", "20:00:00", "1", null, null, null));
		assertFalse(sdk.GALVOVO_WhiteListDeleteItem_ByNumber(null));
		// Deleting a listed plate by number succeeds, and a find afterwards gives null.
		assertTrue(sdk.GALVOVO_WhiteListDeleteItem_ByNumber("京A12345"));
		assertNull(sdk.GALVOVO_WhiteListFindItem_ByNumber("京A12345"));
	}

	@Test
	public void whiteListModeAndParams() {
		sdk.GALVOVO_SetWhiteListMode(2);
		assertEquals(2, sdk.GALVOVO_GetWhiteListMode());
		sdk.GALVOVO_SetWhiteListParam(1, 2, 3, 4, 5);
		// The mode read back follows the first parameter just set, so the mode and the parameters
		// are expected to share one stored setting.
		assertEquals(1, sdk.GALVOVO_GetWhiteListMode());
		assertTrue(camera.printed.contains("whitelist mode 1, match 2, bmode 3, bmatch 4, tmode 5"));
	}

	@Test
	public void reboot() {
		sdk.GALVOVO_Reboot();
		assertTrue(camera.printed.contains("reboot"));
		// On reboot the camera closes every event connection. The test waits for a second connect
		// line, which shows the SDK reconnected by itself.
		waitFor(() -> camera.printed.stream().filter(line -> line.startsWith("SDK connected")).count() == 2 && sdk.GALVOVO_GetStatus());
	}

	@Test
	public void voice() {
		sdk.GALVOVO_Broadcast(20);
		sdk.GALVOVO_BroadcastGroup("0,1 2");
		// BroadcastGroup is expected to accept both commas and spaces as separators and to number
		// the clips 1, 2, 3 in order; subList skips the connect line.
		assertEquals(Arrays.asList("voice welcome.g711a, index 1", "voice 0.g711a, index 1", "voice 1.g711a, index 2", "voice 2.g711a, index 3"),
			camera.printed.subList(1, camera.printed.size()));
	}

	@Test
	public void deviceId() {
		// This is the id the shared camera was built with in CameraTest.
		assertEquals("TEST-DEV-1", sdk.GALVOVO_GetDevID());
	}

	@Test
	public void userData() {
		sdk.GALVOVO_WriteUserData("停车场 A");
		// The camera keeps the last block written and returns it unchanged.
		assertEquals("停车场 A", sdk.GALVOVO_ReadUserData());
	}

	@Test
	public void httpAlarmOut() {
		sdk.GALVOVO_SetHttpAlarmOutMode(1, 2);
		// The camera reads the enable flag and the mode from offsets 172 and 176 of the payload.
		assertTrue(camera.printed.contains("HTTP alarm out: enable 1, mode 2"));
	}
}
