package galvovo;

import static org.junit.Assert.assertTrue;

import camera.Camera;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;

// Opens an SDK on the stand-in camera (stubs/), started once in the test JVM on 127.0.0.1, and records what it calls back.
public abstract class CameraTest {
	/**
	 * Started during static initialisation, so every subclass shares one camera. A second listen
	 * in the same JVM would fail because its ports are already bound.
	 */
	static final Camera camera = start();

	static Camera start() {
		Camera camera = new Camera("TEST-DEV-1");
		try {
			camera.listen();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return camera;
	}

	static class Plate {
		String number, color;
		byte[] numberBytes, colorBytes, picdata;
		int picOffset, picLen, closeupOffset, closeupLen, left, top, right, bottom;
		long time;
	}

	/**
	 * Callback threads fill these queues and the test thread drains them. plates, past and bytes
	 * hold the real-time, offline and byte-array results.
	 */
	final BlockingQueue<Plate> plates = new LinkedBlockingQueue<>(), past = new LinkedBlockingQueue<>(), bytes = new LinkedBlockingQueue<>();
	SDK sdk;

	static Plate plate(String number, String color, byte[] numberBytes, byte[] colorBytes, long time, byte[] picdata, int picOffset, int picLen,
		int closeupOffset, int closeupLen, int left, int top, int right, int bottom) {
		Plate p = new Plate();
		p.number = number;
		p.color = color;
		p.numberBytes = numberBytes;
		p.colorBytes = colorBytes;
		p.time = time;
		p.picdata = picdata;
		p.picOffset = picOffset;
		p.picLen = picLen;
		p.closeupOffset = closeupOffset;
		p.closeupLen = closeupLen;
		p.left = left;
		p.top = top;
		p.right = right;
		p.bottom = bottom;
		return p;
	}

	SDK open() {
		SDK sdk = new SDK(); // the past callback before opening: offline records come as soon as it connects
		sdk.ICE_ICPSDK_SetPlateCallback_Past((ip, time, number, color, picdata, picOffset, picLen, closeupOffset, closeupLen, left, top, right,
			bottom, confidence, vehicleColor, plateType, direction, alarmType, r1, r2, r3, r4) ->
			past.add(plate(number, color, null, null, time, picdata, picOffset, picLen, closeupOffset, closeupLen, left, top, right, bottom)));
		return open(sdk);
	}

	SDK open(SDK sdk) {
		sdk.GALVOVO_Open("127.0.0.1", (ip, number, color, picdata, picOffset, picLen, closeupOffset, closeupLen, left, top, right, bottom,
			confidence, vehicleColor, plateType, direction, alarmType, r1, r2, r3, r4) ->
			plates.add(plate(number, color, null, null, 0, picdata, picOffset, picLen, closeupOffset, closeupLen, left, top, right, bottom)));
		// Waiting on camera.sdks matters too. The camera adds the connection there only after
		// sending its offline records, and until then a recognised car is kept offline instead of
		// reaching plates.
		waitFor(() -> sdk.GALVOVO_GetStatus() && !camera.sdks.isEmpty());
		return sdk;
	}

	void setBytesCallback() {
		sdk.ICE_ICPSDK_SetPlateCallback((ip, number, color, picdata, picOffset, picLen, closeupOffset, closeupLen, left, top, right, bottom,
			confidence, vehicleColor, plateType, direction, alarmType, r1, r2, r3, r4) ->
			bytes.add(plate(null, null, number, color, 0, picdata, picOffset, picLen, closeupOffset, closeupLen, left, top, right, bottom)));
	}

	@Before
	public void openSdk() {
		camera.printed.clear();
		sdk = open();
	}

	@After
	public void closeSdk() {
		sdk.GALVOVO_Close();
		// Waits until the camera has dropped the connection, so the next test's open cannot pass
		// on a leftover entry in sdks.
		waitFor(() -> !sdk.GALVOVO_GetStatus() && camera.sdks.isEmpty());
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 50 ms for up to 200 rounds, about ten seconds, then asserts the condition
		// one last time.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		T item = queue.poll(10, TimeUnit.SECONDS);
		assertTrue("no callback", null != item);
		return item;
	}
}
