/*
 * Client for a licence-plate camera: a receive loop keeps one TCP connection on port 8200, sends a
 * heartbeat every second and reads framed messages into a shared reassembly buffer, then
 * dispatches them by type. Plate events are copied onto a queue that a callback thread drains,
 * parsing fixed byte offsets and invoking whichever plate callbacks are registered. A second
 * thread pulls a multipart JPEG preview stream from port 8000 while a preview callback is set.
 * Command methods each open a short connection to port 8117, and whitelist edits upload the whole
 * list over TFTP. GALVOVO_Open must run first, since every command returns early unless the
 * receive loop has set connected, and GALVOVO_Close stops all loops by clearing run.
 */
package galvovo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Used as the Runnable of the runner thread rather than started itself; GALVOVO_Open wraps this in
 * a fresh Thread each time, because one Thread object can be started only once.
 */
public class SDK extends Thread {
	// OSD叠加位置
	public enum OsdLocation {
		/**
		 * Positions are passed to GALVOVO_SetOsdCfg as plain ints, not as this enum, so reordering
		 * these constants changes any ordinal a caller derives from them.
		 */
		ICE_OSD_LOCATION_LEFT_TOP,
		ICE_OSD_LOCATION_RIGHT_TOP,
		ICE_OSD_LOCATION_LEFT_BOTTOM,
		ICE_OSD_LOCATION_RIGHT_BOTTOM,
		ICE_OSD_LOCATION_TOP_MID,
		ICE_OSD_LOCAtiON_BOTTOM_MID
	}

	// 车牌识别回调函数接口
	public interface IPlateCallback {
		/**
		 * picdata is the whole received frame, not a copy of one image: the scene picture is
		 * picdata[picOffset, picOffset + picLen) and the close-up follows the same rule. When both
		 * snapshot flags are off, picdata is null and the offsets and lengths are 0.
		 */
		public void GALVOVO_Plate(
			String strIP, /* (In) 相机IP地址 */
			String strNumber, /* (In) 车牌号码 */
			String strColor, /* (In) 车牌颜色 */
			byte[] picdata, /* (In) 图片数据 */
			int picOffset, /* (In) 自然场景图片偏移 */
			int picLen, /* (In) 自然场景图片长度 */
			int closeupOffset, /* (In) 近景图片偏移 */
			int closeupLen, /* (In) 近景图片长度 */
			int left, /* (In) 车牌位置左边界 */
			int top, /* (In) 车牌位置上边界 */
			int right, /* (In) 车牌位置右边界 */
			int bottom, /* (In) 车牌位置下边界 */
			float confidence, /* (In) 车牌识别置信度 */
			int vehicle_color, /* (In) 车身颜色 */
			int plate_type, /* (In) 车牌类型 */
			int direction, /* (In) 车辆方向 */
			int alarm_type, /* (In) 告警类型 */
			int rsrv1,
			int rsrv2,
			int rsrv3,
			int rsrv4);
	}

	// 车牌识别回调函数接口_Bytes
	public interface IPlateCallback_Bytes {
		/**
		 * number and color are raw GB2312 bytes cut at the first zero byte, with no terminator
		 * included; color is an empty array when the frame's plate flag is not 1.
		 */
		public void GALVOVO_Plate(
			String strIP, /* (In) 相机IP地址 */
			byte[] number, /* (In) 车牌号码 */
			byte[] color, /* (In) 车牌颜色 */
			byte[] picdata, /* (In) 图片数据 */
			int picOffset, /* (In) 自然场景图片偏移 */
			int picLen, /* (In) 自然场景图片长度 */
			int closeupOffset, /* (In) 近景图片偏移 */
			int closeupLen, /* (In) 近景图片长度 */
			int left, /* (In) 车牌位置左边界 */
			int top, /* (In) 车牌位置上边界 */
			int right, /* (In) 车牌位置右边界 */
			int bottom, /* (In) 车牌位置下边界 */
			float confidence, /* (In) 车牌识别置信度 */
			int vehicle_color, /* (In) 车身颜色 */
			int plate_type, /* (In) 车牌类型 */
			int direction, /* (In) 车辆方向 */
			int alarm_type, /* (In) 告警类型 */
			int rsrv1,
			int rsrv2,
			int rsrv3,
			int rsrv4);
	}

	// 车牌识别回调函数接口_Past
	public interface IPlateCallback_Past {
		/**
		 * time is built from date fields inside the frame using the JVM's default time zone, and
		 * this callback is reached only for frames whose history bytes are not all zero.
		 */
		public void GALVOVO_Plate(
			String strIP, /* (In) 相机IP地址 */
			long time, /* (In) 本地时间(ms) */
			String strNumber, /* (In) 车牌号码 */
			String strColor, /* (In) 车牌颜色 */
			byte[] picdata, /* (In) 图片数据 */
			int picOffset, /* (In) 自然场景图片偏移 */
			int picLen, /* (In) 自然场景图片长度 */
			int closeupOffset, /* (In) 近景图片偏移 */
			int closeupLen, /* (In) 近景图片长度 */
			int left, /* (In) 车牌位置左边界 */
			int top, /* (In) 车牌位置上边界 */
			int right, /* (In) 车牌位置右边界 */
			int bottom, /* (In) 车牌位置下边界 */
			float confidence, /* (In) 车牌识别置信度 */
			int vehicle_color, /* (In) 车身颜色 */
			int plate_type, /* (In) 车牌类型 */
			int direction, /* (In) 车辆方向 */
			int alarm_type, /* (In) 告警类型 */
			int rsrv1,
			int rsrv2,
			int rsrv3,
			int rsrv4);
	}

	// MJPeg回调函数接口
	public interface IMJpegCallback {
		/**
		 * Receives a fresh array sized exactly to the JPEG, so the callee may keep it.
		 */
		public void GALVOVO_MJpeg(
			String strIP, /* (In) 相机IP地址 */
			byte[] data); /* (In) 图片数据 */
	}

	// MJPeg回调函数接口_Static
	public interface IMJpegCallback_Static {
		/**
		 * Receives the thread's shared 1 MiB buffer; only the first length bytes are valid, and
		 * the next frame overwrites them, so the callee must copy anything it keeps before
		 * returning.
		 */
		public void GALVOVO_MJpeg(
			String strIP, /* (In) 相机IP地址 */
			byte[] data, /* (In) 图片数据 */
			int length); /* (In) 数据长度 */
	}

	/**
	 * Returns the index of the first zero byte within len bytes starting at offset, or len if
	 * there is none; for example, "AB" followed by a zero byte in a 16-byte field gives 2. The
	 * caller must keep offset + len inside the array.
	 */
	private int strlen(byte[] data, int offset, int len) {
		for ( int i = 0; i < len; i++ ) {
			if (data[offset + i] == 0) {
				return i;
			}
		}
		return len;
	}

	// 回调函数任务线程
	private class CallbackThread extends Thread {
		/**
		 * Unbounded queue fed by the receive loop through push and drained here, so slow callbacks
		 * delay later plates but never block the socket reader.
		 */
		private BlockingQueue<byte[]> queue = new LinkedBlockingDeque<byte[]>();

		/**
		 * The copy is required because the receive loop reuses its result buffer for the next
		 * frame immediately after pushing.
		 */
		public void push(byte[] data, int len) {
			try {
				byte[] buf = new byte[len];
				System.arraycopy(data, 0, buf, 0, len);
				queue.offer(buf);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
			}
		}

		@Override
		public void run() {
			// Polls without blocking and naps 30 ms when the queue is empty; the loop ends at the
			// next check after GALVOVO_Close clears run, leaving any queued frames unprocessed.
			while (run) {
				byte[] data = queue.poll();

				if (null == data) {
					try {
						sleep(30);
						continue;
					} catch (Exception e) {
					}
				}

				// check if callback then do callback
				if ( null != callback || null != callback_bytes ) {
					// parser data
					int plate = byteArrayToInt(data, 364, 4);
					// Parsing runs only when the string or byte callback is set; the history
					// callback is reached inside this same block, so it fires only when one of
					// those two is registered too.
					String strNumber = null;
					String strColor = null;
					// Plate flag 1 means the number is read from a 16-byte field at 368 and the
					// colour from a 32-byte field at 332, both zero-terminated GB2312; any other
					// value gives the fixed text below.
					if(1 == plate) {
						int len = strlen(data, 368, 16);
						try {
							strNumber = new String(data, 368, len, "GB2312");
						} catch (Exception e) {
							e.printStackTrace();
						}
						len = strlen(data, 332, 32);
						try {
							strColor = new String(data, 332, len, "GB2312");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						strNumber = "无牌车";
						strColor = "";
					}
					// The scene image length sits at 532 and its bytes start at 536; the close-up
					// length is stored right after the image at 536 + piclen, with its bytes at
					// 540 + piclen. For piclen 100000, the length is read at 100536 and the data
					// starts at 100540.
					int piclen = byteArrayToInt(data, 532, 4);
					int piclen_closeup = 0;
					// Besides the flags, the frame must extend past 540 + piclen, which keeps the
					// four-byte length read inside the array.
					if (bSnapCloseUp && 1 == plate && data.length > 540 + piclen) {
						piclen_closeup = byteArrayToInt(data, 536 + piclen, 4);
					}

					// Box edges are 16-bit little-endian fields, so each lies in 0..65535.
					int left = byteArrayToInt(data, 384, 2);
					int top = byteArrayToInt(data, 386, 2);
					int right = byteArrayToInt(data, 388, 2);
					int bottom = byteArrayToInt(data, 390, 2);
					// The four bytes at 476 are reinterpreted as an IEEE float bit pattern rather
					// than converted as an integer.
					float confidence = Float.intBitsToFloat(byteArrayToInt(data, 476, 4));
					int vehicle_color = byteArrayToInt(data, 492, 4);
					int plate_type = byteArrayToInt(data, 488, 4);
					int direction = byteArrayToInt(data, 292, 4);
					int alarm_type = byteArrayToInt(data, 136, 4);
					
					// check if history pass data
					boolean bHistory = false;
					// Bytes 264..279 hold the date fields read below; any non-zero byte marks a
					// stored history record, and all zeros mean a live result.
					for (int i = 264; i < 280; i++) {
						if (data[i] != 0) {
							bHistory = true;
							break;
						}
					}
					// if real time data
					if ( !bHistory ) {
						if ( null != callback ) {
							callback.GALVOVO_Plate(
								strIP
								, strNumber
								, strColor
								, (bSnap || bSnapCloseUp ? data : null)
								, (bSnap ? 536 : 0)
								, (bSnap ? piclen : 0)
								, (piclen_closeup > 0 ? 540 + piclen : 0)
								, (piclen_closeup)
								, left
								, top
								, right
								, bottom
								, confidence
								, vehicle_color
								, plate_type
								, direction
								, alarm_type
								, 0, 0, 0, 0 ); // RESERVED
						}
					}
					// if history past data
					else {
						if (null != callback_past) {
							// Each date field is a 16-bit little-endian value; the day is read at
							// 270, so the two bytes at 268 are skipped.
							int year = byteArrayToInt(data, 264, 2);
							int month = byteArrayToInt(data, 266, 2);
							int day = byteArrayToInt(data, 270, 2);
							int hour = byteArrayToInt(data, 272, 2);
							int min = byteArrayToInt(data, 274, 2);
							int sec = byteArrayToInt(data, 276, 2);
							
							Calendar cal = Calendar.getInstance();
							// Calendar months are zero-based, hence month - 1; for example, month
							// 3 becomes index 2.
							cal.set(year, month - 1, day, hour, min, sec);
													
							callback_past.GALVOVO_Plate(
								strIP
								, cal.getTimeInMillis()
								, strNumber
								, strColor
								, (bSnap || bSnapCloseUp ? data : null)
								, (bSnap ? 536 : 0)
								, (bSnap ? piclen : 0)
								, (piclen_closeup > 0 ? 540 + piclen : 0)
								, (piclen_closeup)
								, left
								, top
								, right
								, bottom
								, confidence
								, vehicle_color
								, plate_type
								, direction
								, alarm_type
								, 0, 0, 0, 0 ); // RESERVED
						}
					}
					// if Bytes callback exist
					if ( null != callback_bytes ) {
						// Unlike the two string callbacks, this one sits outside the history test,
						// so it fires for both live and history frames.
						byte[] number;
						if(1 == plate) {
							int len = strlen(data, 368, 16);
							number = new byte[len];
							System.arraycopy(data, 368, number, 0, len);
						}
						else {
							// Placeholder bytes used in place of the string form's fixed text when
							// the plate flag is not 1.
							number = new byte[6];
							number[0] = -50; // 无
							number[1] = -34;
							number[2] = -59; // 牌
							number[3] = -58;
							number[4] = -77; // 车
							number[5] = -75;
						}
		
						byte[] color;
						if(1 == plate) {
							int len = strlen(data, 332, 32);
							color = new byte[len];
							System.arraycopy(data, 332, color, 0, len);
						}
						else {
							// An empty array rather than null, so callers can read color.length
							// without a null check.
							color = new byte[0];
						}
						
						callback_bytes.GALVOVO_Plate(
							strIP
							, number
							, color
							, (bSnap || bSnapCloseUp ? data : null)
							, (bSnap ? 536 : 0)
							, (bSnap ? piclen : 0)
							, (piclen_closeup > 0 ? 540 + piclen : 0)
							, (piclen_closeup)
							, left
							, top
							, right
							, bottom
							, confidence
							, vehicle_color
							, plate_type
							, direction
							, alarm_type
							, 0, 0, 0, 0); // RESERVED
						
						number = null;
						color = null;
					}
		
					strNumber = null;
					strColor = null;
				}
				data = null;
			}
		}
	}

	/**
	 * Shared loop flag for the receiver, callback and MJPEG threads; GALVOVO_Open sets it, and
	 * GALVOVO_Close clears it so that each loop exits at its next check.
	 */
	private boolean run = false;
	/**
	 * True only while the port 8200 session is up; the receive loop's finally block clears it, and
	 * command methods, the MJPEG thread and the blocking read helpers all check it.
	 */
	private boolean connected = false;
	/**
	 * Set once a second by the timer task and consumed by the receive loop, which then writes one
	 * heartbeat frame.
	 */
	private boolean heartbeat = false;
	private String strIP = null;
	private IPlateCallback callback = null;
	private IPlateCallback_Bytes callback_bytes = null;
	private IPlateCallback_Past callback_past = null;
	private IMJpegCallback callback_mjpeg = null;
	private IMJpegCallback_Static callback_mjpeg_static = null;
	/**
	 * Created up front so that GALVOVO_Open can join them even before the first start; joining a
	 * thread that was never started returns at once.
	 */
	private CallbackThread thread = new CallbackThread();
	private Thread runner = new Thread(this); // 接收线程

	// 读取一行
	private String readLine(BufferedInputStream reader, boolean once) {
		// Reads up to 512 bytes at a time after marking the stream; when a newline is found it
		// rewinds and consumes only through the newline, so later bytes stay buffered for the next
		// read. With once set, a chunk without a newline ends the call, and nextImage then rewinds
		// to this mark.
		final int capacity = 512;
		byte[] buffer = new byte[capacity];
		StringBuilder stringBuffer = new StringBuilder(capacity);
		for (;connected;) {
			reader.mark(capacity);
			int bytes;
			try {
				bytes = reader.read(buffer, 0, capacity);
				if ( bytes < 0 ) {
					break; // connection lost
				}
			
				int i;
				// check if \n
				for ( i = 0; i < bytes; i++ ) {
					if ( buffer[ i ] == '\n' ) {
						// Rewinds to the mark and re-reads exactly i + 1 bytes, the text plus its
						// newline.
						reader.reset();
						reader.read(buffer, 0, i + 1);
						stringBuffer.append( new String(buffer, 0, i) );
						break;
					}
				}
				
				// i < bytes means the newline was found and the line is complete.
				if ( i < bytes ) {
					break;
				}
				if (once) {
					break;
				}
			} catch (Exception e) {
				// A read timeout or I/O error ends the line with whatever has been gathered.
				break;
			}
			
			// No newline in this chunk, so all of it belongs to the line and reading continues.
			stringBuffer.append( new String(buffer, 0, bytes) );
		}
		
		String line = null;
		// Returns null when nothing was gathered, such as at end of stream or for a bare newline;
		// trim strips a trailing carriage return.
		if ( stringBuffer.length() > 0  ) {
			line = stringBuffer.toString().trim();
		}
		stringBuffer = null;
		buffer = null;
		return line;
	}
	
	// boundary
	private boolean readUntilBoundary(BufferedInputStream reader) {
		// Skips lines until one equals "--boundary" after trimming, and returns false if the
		// stream ends or the connection drops first.
		for (;connected;) {
			final String line = readLine(reader, false);
			if ( null == line ) {
				break;
			}
			// check if boundary
			if ( line.equals("--boundary") ) {
				return true;
			}
		}
		return false;
	}
	
	// http headers
	private Map<String, String> readHeaders(BufferedInputStream reader)
	{
		// Collects "name: value" lines into a map keyed by the lower-cased name, until readLine
		// returns null or the connection drops.
		Map<String, String> headers = new HashMap<String, String>();
		for (;connected;) {
			String line = readLine(reader, false);
			if ( null == line ) {
				break;
			}
			// get headers
			String[] parts = line.split(": ");
			headers.put(parts[0].toLowerCase(), parts[1]);
			// delete line
			line = null;
		}
		
		// Delete empty headers
		if (headers.isEmpty()) {
			// An empty map becomes null, which nextImage treats as a failed part.
			headers = null;
		}
		
		return headers;
	}
	
	// read image
	public int nextImage(BufferedInputStream reader, byte[] image, int size) {
		// read until boundary
		if ( !readUntilBoundary(reader) ) {
			// Returns the JPEG length written to image[0, length), or 0 on any failure; a part is
			// read as a boundary line, headers, Content-Length body bytes, and then a check that
			// the next line is the boundary again.
			return 0;
		}
		// read headers
		Map<String, String> headers = readHeaders(reader);
		if(null == headers) {
			return 0;
		}
				
		// get content length
		final String contentLength = headers.get("content-length");
		headers = null;
		int length = 0;
		try {
			length = Integer.parseInt(contentLength);
		} catch (NumberFormatException e) {
			return 0;
		}
		
		// check buffer size
		if (length > size) {
			// An oversized part is rejected without consuming its body; the next call
			// resynchronises by skipping lines up to the following boundary.
			return 0;
		}
		
		// A timeout of 1 means a single one-second socket timeout ends the body read early.
		int bytes = recv_socket(reader, image, 0, length, 1);
		
		// check bytes
		if (bytes < length) {
			return 0;
		}
		
		String line = readLine(reader, true);
		
		// if next boundary removed, reset reader
		try{
			// Rewinding to the mark set by the last readLine leaves the closing "--boundary"
			// unread, so the next call's readUntilBoundary finds it as that part's opening line.
			reader.reset();
		} catch (IOException e){
		}
		
		if ( null == line || !line.equals("--boundary") ) {
			return 0;
		}
 		
		line = null;
		
		return length;
	}
	
	// MJPeg线程
	private class MJpegThread extends Thread {
		/**
		 * Parts larger than this 1 MiB buffer are rejected by nextImage.
		 */
		byte[] image = new byte[1024 * 1024]; // 1M buffer
		@Override
		public void run() {
			for (;run;) {
				// Idles in one-second steps, so the preview socket is opened only while a preview
				// callback is registered and the control connection is up.
				if (null == callback_mjpeg && null == callback_mjpeg_static) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}
					continue;
				}
				
				if ( !connected) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}
					continue;
				}
				
				int loss_count = 0;
				// Port 8000 with a 30-second connect timeout and a 1-second read timeout, which
				// bounds every blocking read in nextImage.
				Socket socket = new Socket();
				DataOutputStream writer = null;
				BufferedInputStream reader = null;
				try { 
					InetAddress addr = InetAddress.getByName(strIP);
					SocketAddress endpoint = new InetSocketAddress(addr, 8000);
					socket.connect(endpoint, 30000);
					socket.setSoTimeout(1000); // 1s
					writer = new DataOutputStream(socket.getOutputStream());
					reader = new BufferedInputStream(socket.getInputStream());

					// send request
					String request = "GET /cgi-bin/preview.cgi HTTP/1.1\r\n\r\n";
					// The request is sent once; the camera then keeps streaming boundary-separated
					// parts over the same connection.
					writer.write(request.getBytes());
					writer.flush();

					// loss_count counts consecutive failed parts; more than 30 in a row drops this
					// socket and reconnects, and any good part resets it to 0.
					for (;connected;) {
						int length = nextImage(reader, image, image.length);
						if (length == 0) {
							if (++loss_count > 30) {
								break; // reconnect
							}
							try {
								sleep(10);
							} catch (InterruptedException e) {
							}
							continue;
						}

						// The static callback runs first, on the shared buffer; the other callback
						// then gets its own copy.
						if ( null != callback_mjpeg_static ) {
							callback_mjpeg_static.GALVOVO_MJpeg(strIP, image, length);
						}

						if ( null != callback_mjpeg ) {
							byte[] data = new byte[length];
							System.arraycopy(image, 0, data, 0, length);
							callback_mjpeg.GALVOVO_MJpeg(strIP, data);
							data = null;
						}
						
						loss_count = 0;
					}
				} catch (SocketTimeoutException e) {
				} catch (ConnectException e) {
				} catch (Exception e) {
				} finally {
					// Every exception ends this stream session silently; the socket is closed, and
					// the outer loop retries if run is still set.
					writer = null;
					reader = null;
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
				socket = null;
			}
		}
	}
	private MJpegThread thread_mjpeg = new MJpegThread();
	
	private ISerialPortCallback callback_serial_port = null;

	/**
	 * Read by the callback thread on each frame; they only choose which array and offsets the
	 * callbacks receive.
	 */
	private boolean bSnap = true;
	private boolean bSnapCloseUp = false;
	/**
	 * Reassembly buffer owned by the receive loop; its size bounds one complete message, and push
	 * copies out of it before the next frame reuses it.
	 */
	private byte[] result = new byte[1024 * 1024 - 66];

	// 定时任务
	private class Task extends TimerTask {
		@Override
		public void run() {
			if ( !connected ) {
				return;
			}
			heartbeat = true;
		}
	}
	private Timer timer = null;
	private Task task = new Task();
	/**
	 * Reused for every incoming frame header; in plain framing its first two bytes come from the
	 * framing probe.
	 */
	private byte[] header = new byte[32];

	/**
	 * Little-endian decode of count bytes; for example, bytes 08 10 00 00 give 0x1008. With count
	 * 4 a top byte of 0x80 or more yields a negative int, while count 2 stays within 0..65535.
	 */
	private static int byteArrayToInt(byte[] bytes, int offset, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			int shift = i * 8;
			value += (bytes[offset + i] & 0x000000FF) << shift; // 往高位游
		}
		return value;
	}

	/**
	 * Little-endian encode that keeps only the low count bytes; for example, 0x12345 with count 2
	 * writes 45 23.
	 */
	private static void intToByteArray(int value, byte[] bytes, int offset, int count) {
		for (int i = 0; i < count; i++) {
			int shift = i * 8;
			bytes[offset + i] = (byte) ((value >> shift) & 0x000000FF);
		}
	}

	/**
	 * Discards buffered input until it sees either the 0x7E 0x5A windowed marker or a plain header
	 * whose length is 0x20 and type is 0x1008, then rewinds and consumes only the bytes before it,
	 * so that header is read next. It gives up after about 500 empty polls of 30 ms.
	 */
	private void purge_socket(BufferedInputStream reader) {
		// 清空读取缓冲区
		int count = 0;
		try {
			for (;connected;) {
				int len = reader.available();
				if (len > 0) {
					// The mark limit matches the largest chunk read, so reset stays valid for this
					// chunk.
					reader.mark(result.length);
					if (len > result.length) {
						len = result.length;
					}
					len = reader.read(result, 0, len);
					for (int i = 0; i < len; i++) {
						// The i < len - 1 test keeps the second marker byte inside the bytes
						// actually read; the later tests do the same for the four-byte reads.
						if (0x7E == result[i] && i < len - 1 && 0x5A == result[i + 1]) {
							// 找到帧头
							reader.reset();
							reader.read(result, 0, i);
							return;
						} else if (i < len - 4 && 0x20 == byteArrayToInt(result, i, 4)) {
							if (i < len - 8 && 0x1008 == byteArrayToInt(result, i + 4, 4)) {
								// 找到心跳包
								reader.reset();
								reader.read(result, 0, i);
								return;
							}
						}
					}
				} else {
					if (count++ > 500) {
						return;
					}
					sleep(30);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
	}

	/**
	 * Reads until len bytes arrive, the stream ends, an error occurs, or connected is cleared, and
	 * returns the count actually read, which callers compare with len. Each socket timeout counts
	 * toward the limit and the timeout-th one stops the read, so with 1-second socket timeouts,
	 * timeout 3 allows about 3 idle seconds in total.
	 */
	private int recv_socket(InputStream reader, byte[] data, int offset, int len, int timeout) {
		int recvd = 0;
		int count = 0;
		for (;connected;) {
			try {
				if (recvd < len) {
					int read = reader.read(data, offset + recvd, len - recvd);
					if(read >= 0) {
						recvd += read;
						continue;
					}
				}
			} catch (SocketTimeoutException e) {
				if (++count < timeout) {
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
			}
			break;
		}
		
		return recvd;
	}

	@Override
	public void run() {
		// Outer loop connects and reconnects; the inner loop sends due heartbeats, reads one
		// message into result, and dispatches it by type.
		for (;run;) {
			Socket socket = new Socket();
			DataOutputStream writer = null;
			BufferedInputStream reader = null;
			try {
				InetAddress addr = InetAddress.getByName(strIP);
				SocketAddress endpoint = new InetSocketAddress(addr, 8200);
				socket.connect(endpoint, 30000);
				socket.setSoTimeout(1000); // 1s
				writer = new DataOutputStream(socket.getOutputStream());
				reader = new BufferedInputStream(socket.getInputStream());
				// connected and heartbeat are set together, so the first heartbeat goes out on the
				// first pass.
				connected = true;
				heartbeat = true;
				// loss_count counts heartbeats sent since the last 0x1008 reply; the fourth
				// unanswered one, about three seconds after the first, breaks the session.
				int loss_count = 0;

				// 滑窗检测用
				int sequence = 0;
				int total = 0;
				boolean dropped = false;

				for (;run;) {
					try {
						// 心跳包
						if (heartbeat) {
							heartbeat = false;
							// A 32-byte frame: length 32 at offset 0, the type at 4, value 1 at
							// 12, and zeros elsewhere.
							byte[] data = new byte[32];
							intToByteArray(data.length, data, 0, 4);
							intToByteArray(0x1007, data, 4, 4); // HEARTBEAT
							intToByteArray(1, data, 12, 4);
							writer.write(data);
							writer.flush();
							data = null;
							if (++loss_count > 3) {
								break;
							}
						}
						
						// A two-byte probe with one timeout; an idle second just loops back, so
						// heartbeats keep flowing while nothing arrives.
						int recvd = recv_socket(reader, header, 0, 2, 1);
						if(recvd < 2) {
							continue;
						}
						
						int type = 0;
						// Windowed framing: the marker comes first, and a full 32-byte header
						// follows it.
						if (0x7E == header[0] && 0x5A == header[1]) {
							// 滑窗
							recvd = recv_socket(reader, header, 0, header.length, 3);
							if(recvd < header.length) {
								continue;
							}
								
							// len counts the 32 header bytes plus the payload; the payload is
							// followed by a two-byte trailer that len does not include. Segments
							// are limited to 1500.
							int len = byteArrayToInt(header, 0, 4);
							type = byteArrayToInt(header, 4, 4);
							if ( type < 0 || type > 0x2100 || len < 0 || len > 1500 ) {
								// 丢弃至下一帧
								purge_socket(reader);
								continue;
							}

							// 连续性检查
							int id = byteArrayToInt(header, 24, 4);
							if (sequence == 0) {
								sequence = id;
							} else if (id != sequence + 1) {
								dropped = true; // 有丢包
							}
							sequence = id;

							// Status bit 0x80 marks the first segment of a message, and bit 0x40
							// marks the last.
							int status = byteArrayToInt(header, 8, 4);
							boolean first = (status & 0x80) == 0x80;
							if (first) {
								total = 0;
							}

							if (total + len - 30 > result.length) {
								// 丢弃至下一帧
								purge_socket(reader);
								dropped = true; // 有丢包
								continue;
							}

							// Reads the payload plus the trailer, len - 30 bytes, for example 1470
							// for len 1500, appended at offset total.
							recvd = recv_socket(reader, result, total, len - 30, 3);
							if(recvd < len - 30) {
								continue;
							}

							// The last two bytes read must be the 0x5A 0x7E trailer; otherwise the
							// stream is out of step and is purged.
							if ( 0x5A != result[total + len - 32]
							  || 0x7E != result[total + len - 31] )
							{
								// 丢弃至下一帧
								purge_socket(reader);
								dropped = true; // 有丢包
								continue;
							}

							// After any loss, segments are discarded until one flagged first
							// starts a new message, so a partly assembled message is never
							// delivered.
							if (dropped) {
								if (!first) {
									continue;
								}
								dropped = false;
							}

							// Advancing by len - 32 leaves the trailer beyond total, where the
							// next segment overwrites it.
							total += len - 32;
							if ((status & 0x40) == 0) { // 不是最后一个分段
								continue;
							}
						} else {
							// Plain framing: the two probe bytes were the start of the header, so
							// the remaining 30 bytes go in after them.
							recvd = recv_socket(reader, header, 2, 30, 3);
							if( recvd < 30 ) {
								continue;
							}
								
							int len = byteArrayToInt(header, 0, 4);
							type = byteArrayToInt(header, 4, 4);
							// Here the length field covers the whole message, so a bare 32-byte
							// heartbeat reply leaves a payload of 0.
							len -= 32; // header length
							if ( type < 0 || type > 0x2100 || len < 0 || len > result.length ) {
								// flush all
								do {
									len = reader.read(result, 0, 0x10000);
								} while(len >= 0x10000);
								continue;
							}
								
							recvd = recv_socket(reader, result, 0, len, 3);
							if( recvd < len ) {
								// A short payload read here ends the session and reconnects,
								// unlike the windowed path, which keeps reading.
								break;
							}
							
							total = len;
						}

						// 串口数据
						if (0x2100 == type) {
							// Runs on this receive thread and passes the shared result buffer,
							// whose bytes the next message overwrites.
							if (null != callback_serial_port) {
								callback_serial_port.GALVOVO_SerialPort(strIP, result, 0, total);
							}
							continue;
						}

						// 心跳
						if (0x1008 == type) {
							// Only a heartbeat reply resets the loss count; types other than
							// 0x2100, 0x1008 and 0x2002 are ignored.
							loss_count = 0;
							continue;
						} else if (0x2002 != type) {
							continue;
						}

						// check if history pass data
						boolean bHistory = false;
						// The same live-versus-history test the callback thread uses: any non-zero
						// byte in 264..279.
						for (int i = 264; i < 264 + 16; i++) {
							if (result[i] != 0) {
								bHistory = true;
								break;
							}
						}
						
						// if real time data
						if ( !bHistory ) {
							// trigger copy data
							if (trigger) {
								// The copy happens before trigger is cleared, so GALVOVO_Trigger
								// sees a complete frame once the flag drops; only live plate
								// frames satisfy a pending trigger.
								System.arraycopy(result, 0, result_trigger, 0, total);
								trigger = false; // clear trigger
							}
						}
						
						// Push数据到缓冲区，并交给回调函数线程处理
						thread.push(result, total);
					} catch (SocketTimeoutException e) {
					} catch (Exception e) {
						e.printStackTrace();
						// A socket timeout only repeats the inner loop; any other exception ends
						// the session.
						break;
					} finally {
					}
				}
			} catch (SocketTimeoutException e) {
			} catch (ConnectException e) {
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				writer = null;
				reader = null;
				// Clearing connected makes the command methods and the preview thread back off
				// until a reconnect succeeds.
				connected = false;
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			socket = null;
		}
	}

	/*
	 * 描述: 打开SDK
	 * 相机事件: 0x2002 车牌识别事件
	 * 	0x1008 心跳
	 * 	0x2100 串口报文
	 */
	public void GALVOVO_Open(
		String strIP, /* (In) 相机IP地址 */
		IPlateCallback callback) /* (In) 车牌识别回调函数 */
	{
		// A second Open while running is ignored; after a Close it waits for the old threads to
		// finish their current read before new ones are created.
		if ( run ) {
			return;
		}

		// 等待上次打开的线程退出，线程只能启动一次，再次打开时重新创建
		try {
			runner.join();
			thread.join();
			thread_mjpeg.join();
		} catch (InterruptedException e) {
		}
		this.strIP = strIP;
		// Only the string callback is replaced here; the other callbacks and snapshot flags keep
		// their earlier values.
		this.callback = callback;
		run = true;
		runner = new Thread(this);
		runner.start();
		thread = new CallbackThread();
		thread.start();
		thread_mjpeg = new MJpegThread();
		thread_mjpeg.start();
		timer = new Timer();
		task = new Task();
		// First tick after one second, then every second, each one asking the receive loop for a
		// heartbeat.
		timer.schedule(task, 1000, 1000);
	}
	
	/*
	 * 描述: 设置车牌识别回调函数（车牌号码、颜色以字节形式回调）
	 */
	public void ICE_ICPSDK_SetPlateCallback(
		IPlateCallback_Bytes callback) /* (In) 车牌识别回调函数 */
	{
		callback_bytes = callback;
	}
	
	/*
	 * 描述: 设置历史过车记录的车牌识别回调函数
	 */
	public void ICE_ICPSDK_SetPlateCallback_Past(
			IPlateCallback_Past callback) /* (In) 车牌识别回调函数 */
		{
			callback_past = callback;
		}

	/*
	 * 描述: 设置MJPeg回调函数
	 * 接口: GALVOVO_SetMJpegallback
	 * 备注: 用于显示预览
	 */
	public void GALVOVO_SetMJpegallback(
			IMJpegCallback callback) /* (In) MJPeg回调函数 */
		{
			// Registering either preview callback is what makes the MJPEG thread open its stream
			// on its next one-second check.
			callback_mjpeg = callback;
		}
	
	public void GALVOVO_SetMJpegallback_Static(
			IMJpegCallback_Static callback) /* (In) MJPeg回调函数 */
		{
			callback_mjpeg_static = callback;
		}

	/*
	 * 描述: 关闭SDK
	 */
	public void GALVOVO_Close() {
		// Only cancels the timer and clears run; the threads exit on their own within their read
		// timeouts, and connected stays true until the receive loop leaves.
		if ( !run ) {
			return;
		}
		timer.cancel();
		timer = null;
		run = false;
	}

	/*
	 * 描述: 获得连接状态
	 * 备注: 连接or断开
	 */
	public boolean GALVOVO_GetStatus() {
		return connected;
	}

	// 按实际到达的数据读取指定长度
	private byte[] recv_bytes(InputStream reader, int len) {
		// Reads len bytes in 64 KiB chunks and stops early when a chunk comes back short, so the
		// result can be shorter than len; 150000 bytes arrive as 65536, 65536 and 18928.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 0x10000));
		byte[] buf = new byte[0x10000];
		int remaining = len;
		while (remaining > 0) {
			int chunk = Math.min(remaining, buf.length);
			int recvd = recv_socket(reader, buf, 0, chunk, 3);
			if (recvd <= 0) {
				break;
			}
			out.write(buf, 0, recvd);
			remaining -= recvd;
			if (recvd < chunk) {
				break;
			}
		}
		return out.toByteArray();
	}

	// sdk msg object
	private class SDKMsg {
		public int type;
		public int status;
		public byte[] data;
	};

	// SDK接口发送数据
	private SDKMsg SDK_SendMsg(int type, byte[] data) {
		// One TCP connection to port 8117 per request, with 3-second connect and read timeouts.
		// The 32-byte header holds the total length at 0, for example 167 for a 135-byte payload,
		// and the type at 4. The reply header gives length, type and status at 0, 4 and 8; null
		// means any failure.
		Socket socket = new Socket();
		DataOutputStream writer = null;
		DataInputStream reader = null;
		try {
			InetAddress addr = InetAddress.getByName(strIP);
			SocketAddress endpoint = new InetSocketAddress(addr, 8117);
			socket.connect(endpoint, 3000);
			socket.setSoTimeout(3000); // 3s
			writer = new DataOutputStream(socket.getOutputStream());
			reader = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[32];
			int len = header.length;
			if (null != data) {
				len += data.length;
			}
			// set length and type
			intToByteArray(len, header, 0, 4);
			intToByteArray(type, header, 4, 4);

			// send header
			writer.write(header);
			if (null != data) {
				writer.write(data, 0, data.length);
			}
			writer.flush();

			// receive response
			int recvd = recv_socket(reader, header, 0, header.length, 3);
			if ( recvd < header.length ) {
				return null;
			}
			
			SDKMsg msg = new SDKMsg();
			len = byteArrayToInt(header, 0, 4);
			len = len - header.length;
			// A reply length below 32 cannot include its own header and is treated as failure.
			if (len < 0) {
				return null;
			}
			msg.data = recv_bytes(reader, len);
			msg.type = byteArrayToInt(header, 4, 4);
			msg.status = byteArrayToInt(header, 8, 4);
			header = null;

			return msg;
		} catch (SocketTimeoutException e) {
		} catch (Exception e) {
		} finally {
			writer = null;
			reader = null;
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		socket = null;
		return null;
	}

	// trigger result object
	public class TriggerResult {
		public String number;
		public String color;
		public byte[] picdata;
	}
	
	/**
	 * Handshake flag: GALVOVO_Trigger sets it and the receive loop copies the next live plate
	 * frame into result_trigger before clearing it.
	 */
	private volatile boolean trigger = false;
	/**
	 * Same size as result, so any assembled message fits.
	 */
	private byte[] result_trigger = new byte[1024 * 1024 - 66];
	/*
	 * 描述: 触发抓拍
	 * 备注: 等待下一条实时识别结果并返回
	 */
	public TriggerResult GALVOVO_Trigger() {
		// Sends 0x1005 and, on a 0x1006 reply with status 1, waits up to 300 polls of 30 ms, about
		// 9 seconds, for the receive loop to deliver whichever live plate frame comes next.
		if (!connected) {
			return null;
		}
		
		try { 
			SDKMsg msg = SDK_SendMsg(0x1005, null);
			if( null == msg ) {
				return null;
			}
			if (0x1006 == msg.type && 1 == msg.status) {
				msg = null;
				
				trigger = true;
				int max_try = 300;
				for (;max_try-- > 0;) {
					if(!trigger) {
						TriggerResult tr = new TriggerResult();
						
						// The plate, colour and image are read at the same offsets the callback
						// thread uses.
						int plate = byteArrayToInt(result_trigger, 364, 4);
						if(1 == plate) {
							int len = strlen(result_trigger, 368, 16);
							tr.number = new String(result_trigger, 368, len, "GB2312");
							len = strlen(result_trigger, 332, 32);
							tr.color = new String(result_trigger, 332, len, "GB2312");
						}
						else {
							tr.number = "无牌车";
							tr.color = "";
						}						
						int piclen = byteArrayToInt(result_trigger, 532, 4);
						// Rejects a negative or oversized image length before copying.
						if (piclen < 0 || piclen > result_trigger.length - 536) {
							return null;
						}
						tr.picdata = new byte[piclen];
						System.arraycopy(result_trigger, 536, tr.picdata, 0, piclen);
						
						return tr;
					}
					sleep(30);
				}
				return null;
			}
		} catch (Exception e) {
		} finally {
		}

		return null;
	}

	// capture result object
	public class CaptureResult {
		public byte[] picdata;
	}
	
	/*
	 * 描述: 触发摄像机抓拍图片
	 * 备注: 相机端收到指令会进行图片抓拍并返回
	 */
	public CaptureResult GALVOVO_Capture() {
		// Sends 0x1033 and accepts only a 0x1034 reply with status 1, whose whole body is returned
		// as the picture.
		if (!connected) {
			return null;
		}
		
		try { 
			SDKMsg msg = SDK_SendMsg(0x1033, null);
			if(null == msg) {
				return null;
			}
			
			if (0x1034 == msg.type && 1 == msg.status) {
				CaptureResult cr = new CaptureResult();
				cr.picdata = new byte[msg.data.length];
				System.arraycopy(msg.data, 0, cr.picdata, 0, msg.data.length);
				msg = null;
				return cr;
			}
		} catch (Exception e) {
		} finally {
		}

		return null;
	}

	/*
	 * 描述: 触发道闸开闸
	 */
	public void GALVOVO_OpenGate() {
		// Sends 0x5065; the 0x5066 reply is checked, but the caller learns nothing either way.
		if (!connected) {
			return;
		}
		
		try { 
			SDKMsg msg = SDK_SendMsg(0x5065, null);
			if( null == msg ) {
				return;
			}
			if (0x5066 == msg.type && 1 == msg.status) {
				msg = null;
				return;
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/*
	 * 描述: 设置OSD叠加
	 */
	public void GALVOVO_SetOsdCfg(
		int nPosVideo, /* (In）H.264流的OSD叠加位置（OsdLocation） */
		int nColorVideo, /* (In) H.264流的OSD叠加字色 */
		boolean bDateTimeVideo, /* (In) H.264流是否叠加日期、时间 */
		boolean bLicense, /* (In) H.264流是否叠加车牌 */
		boolean bCustomVideo, /* (In) H.264流是否叠加自定义文字 */
		String strCustomVideo, /* (In) H.264流自定义文字 */
		int nPosJpeg, /* (In) JPEG图片的OSD叠加位置 */
		int nColorJpeg, /* (In) JPEG图片的OSD叠加字色 */
		boolean bDateTimeJpeg, /* (In) JPEG图片是否叠加日期、时间 */
		boolean bAlgo, /* (In) JPEG图片是否叠加行为分析 */
		boolean bCustomJpeg, /* (In) JPEG图片是否叠加自定义文字 */
		String strCustomJpeg) /* (In) JPEG图片自定义文字 */
	{
		// Packs a 1216-byte record: video position, colour and flags at 0..19, JPEG position,
		// colour and flags at 84..99, the JPEG custom-text flag at 380, video text at 448 and JPEG
		// text at 832. Each text is capped at 383 GB2312 bytes plus a zero, so 448 + 383 ends at
		// 831, just before 832, and 832 + 383 ends at the last byte, 1215.
		if (!connected) {
			return;
		}

		try { 
			byte[] data = new byte[1216];
			intToByteArray(nPosVideo, data, 0, 4);
			intToByteArray(nColorVideo, data, 4, 4);
			intToByteArray(bDateTimeVideo?1:0, data, 8, 4);
			intToByteArray(bLicense?1:0, data, 12, 4);
			intToByteArray(bCustomVideo?1:0, data, 16, 4);
			int len = strCustomVideo.getBytes("GB2312").length;
			if (len > 383) {
				len = 383;
			}
			System.arraycopy(strCustomVideo.getBytes("GB2312"), 0, data, 448, len);
			data[448+len] = 0;
			intToByteArray(nPosJpeg, data, 84, 4);
			intToByteArray(nColorJpeg, data, 88, 4);
			intToByteArray(bDateTimeJpeg?1:0, data, 92, 4);
			intToByteArray(bAlgo?1:0, data, 96, 4);
			intToByteArray(bCustomJpeg?1:0, data, 380, 4);
			len = strCustomJpeg.getBytes("GB2312").length;
			if (len > 383) {
				len = 383;
			}
			System.arraycopy(strCustomJpeg.getBytes("GB2312"), 0, data, 832, len);
			data[832+len] = 0;

			SDKMsg msg = SDK_SendMsg(0x5053, data);
			if( null == msg ) {
				return;
			}
			if (0x5054 == msg.type && 1 == msg.status) {
				msg = null;
				return;
			}
			msg = null;
		} catch (Exception e) {
		} finally {
		}
	}
	
	/*
	 * 描述: 串口透传
	 */
	public void GALVOVO_TransSerialPort( 
		byte[] data) /* (In) 串口传输的数据内容 */
	{
		// Sends the caller's bytes unchanged as the payload; serial data coming from the camera
		// arrives through ISerialPortCallback instead.
		if (!connected) {
			return;
		}

		try { 
			SDKMsg msg = SDK_SendMsg(0x1037, data);
			if( null == msg ) {
				return;
			}
			if (0x1038 == msg.type && 1 == msg.status) {
				msg = null;
				return;
			}
			msg = null;
		} catch (Exception e) {
		} finally {
		}
	}

	/**
	 * strType is filled from downloads; the three reserved fields are never set by this class.
	 */
	public class WhiteListItem {
		public String strPlate; /* 车牌号码 */
		public String strDateBegin; /* 开始日期 */
		public String strDateEnd; /* 结束日期 */
		public String strTimeBegin; /* 开始时间 */
		public String strTimeEnd; /* 结束时间 */
		public String strType; /* 类型 */
		public String strRsrv2;
		public String strRsrv3;
		public String strRsrv4;
	}

	/**
	 * Local copy of the camera list, filled by GALVOVO_WhiteListGetCount; the index-based edit,
	 * insert, delete and find methods work on it, and edits re-upload the whole list.
	 */
	private WhiteListItem[] whitelist = new WhiteListItem[4096];
	private int whitelist_count = 0;
	/**
	 * Downloads the list as GB2312 text, split into lines on CRLF or LF and into fields on comma,
	 * tab or space; a line "P\tB\tE" gives plate P, begin date B, end date E, and nulls for the
	 * rest. The cache count is reset only when the reply is accepted.
	 */
	public int GALVOVO_WhiteListGetCount()
	{
		if (!connected) {
			return 0;
		}
		
		try { 
			SDKMsg msg = SDK_SendMsg(0x5105, null);
			if(null == msg) {
				return 0;
			}
			
			if (0x5106 == msg.type && 1 == msg.status) {
				String strContent = new String(msg.data, 0, msg.data.length, "GB2312");
				msg = null;

				whitelist_count = 0;
				String[] lines = strContent.split("\r\n|\n");
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].isEmpty()) {
						continue;
					}
					
					// Two adjacent separators yield an empty field rather than being merged.
					String[] items = lines[i].split(",|\t| ");

					// 解析内容
					whitelist[whitelist_count] = new WhiteListItem();
					whitelist[whitelist_count].strPlate = new String( items[0] );
					if (items.length > 1) {
						whitelist[whitelist_count].strDateBegin = new String(	items[1] );
						if (items.length > 2) {
							whitelist[whitelist_count].strDateEnd = new String(	items[2] );
							if (items.length > 3) {
								whitelist[whitelist_count].strTimeBegin = new String( items[3] );
								if (items.length > 4) {
									whitelist[whitelist_count].strTimeEnd = new String( items[4] );
									if (items.length > 5) {
										whitelist[whitelist_count].strType = new String(	items[5] );
									}
								}
							}
						}
					}

					whitelist_count++;
				}
				
				strContent = null;
				
				return whitelist_count;
			}
			msg = null;
		} catch (Exception e) {
		} finally {
		}

		return 0;
	}
	
	/**
	 * Returns a new holder for a cached entry; valid indexes come from the last
	 * GALVOVO_WhiteListGetCount and later local edits.
	 */
	public WhiteListItem GALVOVO_WhiteListGetItem(
		int index)
	{
		if (!connected) {
			return null;
		}
		
		if (index < 0 || index >= whitelist_count) {
			return null;
		}
		
		WhiteListItem item = new WhiteListItem();
		item.strPlate = whitelist[index].strPlate;
		item.strDateBegin = whitelist[index].strDateBegin;
		item.strDateEnd = whitelist[index].strDateEnd;
		item.strTimeBegin = whitelist[index].strTimeBegin;
		item.strTimeEnd = whitelist[index].strTimeEnd;
		item.strType = whitelist[index].strType;
		
		return item;
	}

	/**
	 * TFTP-style upload to UDP port 69: a write request carrying the file name, octet mode and a
	 * tsize option set to the data length in decimal, each zero-terminated. Each step is retried
	 * up to 30 times with a 1-second wait for the expected reply; any failure returns false.
	 */
	private boolean upload_whitelist(byte[] data) {
		DatagramSocket socket = null;
		try {
			// 通过TFTP上传
			InetAddress addr = InetAddress.getByName(strIP);
			socket = new DatagramSocket();
			socket.setSoTimeout(1000); // 1s
			byte[] buf = new byte[516];
			buf[0] = 0;
			buf[1] = 2; // 写请求
			System.arraycopy("whitelist.txt".getBytes(), 0, buf, 2, "whitelist.txt".length());
			buf[2 + "whitelist.txt".length()] = 0;
			System.arraycopy("octet".getBytes(), 0, buf, 2 + "whitelist.txt".length() + 1, "octet".length());
			buf[2 + "whitelist.txt".length() + 1 + "octet".length()] = 0;
			System.arraycopy("tsize".getBytes(), 0, buf, 2 + "whitelist.txt".length() + 1 + "octet".length() + 1, "tsize".length());
			buf[2 + "whitelist.txt".length() + 1 + "octet".length() + 1 + "tsize".length()] = 0;
			String strLength = String.valueOf(data.length);
			System.arraycopy(strLength.getBytes(), 0,
				buf,
				2 + "whitelist.txt".length() + 1 + "octet".length() + 1 + "tsize".length() + 1,
				strLength.length());
			buf[2 + "whitelist.txt".length() + 1 + "octet".length() + 1 + "tsize".length() + 1
				+ strLength.length()] = 0;

			// send
			int i;
			for ( i = 0; i < 30; i++ ) {
				DatagramPacket sp = new DatagramPacket(buf, 2 + "whitelist.txt".length() + 1 + "octet".length() + 1 + "tsize".length() + 1+ strLength.length(), addr, 69);
				socket.send(sp);
				sp = null;

				// recv
				try {
					byte[] rsp = new byte[516];
					DatagramPacket rp = new DatagramPacket(rsp, rsp.length);
					socket.receive(rp);
					rp = null;
					// Opcode 6 in the reply acknowledges the options, after which data blocks may
					// be sent.
					if (rsp[0] == 0 && 6 == rsp[1]) {// OACK
						rsp = null;
						break;
					}
					rsp = null;
				} catch (Exception e) {
				}
			}

			if ( 30 == i ) {
				buf = null;
				socket.close();
				socket = null;
				return false;
			}

			// data block
			buf[1] = 3; // 数据块
			// 1100 bytes become two full 512-byte blocks and a 76-byte final block; exactly 1024
			// bytes give two full blocks and an empty final block.
			int count = data.length / 512;
			int mod = data.length % 512;
			int j;
			for ( i = 0; i < count; i++ ) {
				// Block numbers come from the loop index, and an ACK counts only if its bytes 2..3
				// match the ones just sent.
				intToByteArray(i, buf, 2, 2);
				System.arraycopy(data, i * 512, buf, 4, 512);
				// send
				for ( j = 0; j < 30; j++ ) {
					DatagramPacket sp = new DatagramPacket(buf, buf.length, addr, 69);
					socket.send(sp);
					sp = null;

					// recv
					try {
						byte[] rsp = new byte[516];
						DatagramPacket rp = new DatagramPacket(rsp, rsp.length);
						socket.receive(rp);
						rp = null;
						if (rsp[0] == 0 && 4 == rsp[1]
							&& buf[2] == rsp[2] && buf[3] == rsp[3])
						{
							// ACK
							rsp = null;
							break;
						}
						rsp = null;
					} catch (Exception e) {
					}
				}
				if ( 30 == j ) {
					buf = null;
					socket.close();
					socket = null;
					return false;
				}
			}
			// modulo
			intToByteArray(count, buf, 2, 2);
			// The final block carries the remaining mod bytes, which can be 0, producing a bare
			// 4-byte packet.
			System.arraycopy(data, count * 512, buf, 4, mod);
			// send
			for ( j = 0; j < 30; j++ ) {
				DatagramPacket sp = new DatagramPacket(buf, 4 + mod, addr, 69);
				socket.send(sp);
				sp = null;

				// recv
				try {
					byte[] rsp = new byte[516];
					DatagramPacket rp = new DatagramPacket(rsp, rsp.length);
					socket.receive(rp);
					rp = null;
					if (rsp[0] == 0 && 4 == rsp[1]
						&& buf[2] == rsp[2] && buf[3] == rsp[3])
					{
						// ACK
						rsp = null;
						break;
					}
					rsp = null;
				} catch (Exception e) {
				}
			}
			if ( 30 == j ) {
				buf = null;
				socket.close();
				socket = null;
				return false;
			}
			buf = null;
			socket.close();
			socket = null;

			return true;
		} catch (Exception e) {
		} finally {
			if (null != socket) {
				socket.close();
			}
		}

		return false;
	}
	
	public boolean GALVOVO_WhiteListEditItem(
		int index,
		String strPlate,
		String strDateBegin,
		String strDateEnd,
		String strTimeBegin,
		String strTimeEnd,
		String strRsrv1,
		String strRsrv2,
		String strRsrv3,
		String strRsrv4)
	{
		// Rebuilds the whole list with the edited line as five tab-separated fields per
		// CRLF-terminated line, then uploads it; type and reserved arguments are not written. The
		// cache changes only after the upload succeeds.
		if (!connected) {
			return false;
		}
		
		// 修改流程：从缓存中取出列表->修改内容->保存并上传
		if (index < 0 || index >= whitelist_count) {
			return false;
		}
		// 保存并上传
		String strData = new String();
		for ( int i = 0; i < whitelist_count; i++ ) {
			// 修改
			if(index == i) {
				strData += String.format(
					"%s\t%s\t%s\t%s\t%s\r\n", 
					strPlate,
					strDateBegin,
					strDateEnd,
					strTimeBegin,
					strTimeEnd);
			}
			else {
				strData += String.format(
					"%s\t%s\t%s\t%s\t%s\r\n", 
					whitelist[i].strPlate,
					whitelist[i].strDateBegin,
					whitelist[i].strDateEnd,
					whitelist[i].strTimeBegin,
					whitelist[i].strTimeEnd);
			}
		}
		
		boolean result = upload_whitelist( strData.getBytes(Charset.forName("GB2312")) );
		strData = null;
		if ( !result ) {
			return false;
		}
		
		// 更新缓存
		whitelist[index].strPlate = new String(strPlate);
		whitelist[index].strDateBegin = new String(strDateBegin);
		whitelist[index].strDateEnd = new String(strDateEnd);
		whitelist[index].strTimeBegin = new String(strTimeBegin);
		whitelist[index].strTimeEnd = new String(strTimeEnd);
		
		return true;
	}
	
	public boolean GALVOVO_WhiteListInsertItem(
		int index,
		String strPlate,
		String strDateBegin,
		String strDateEnd,
		String strTimeBegin,
		String strTimeEnd,
		String strRsrv1,
		String strRsrv2,
		String strRsrv3,
		String strRsrv4)
	{
		// Accepts index 0..count, where index == count appends; an empty cache allows only 0, and
		// a full 4096-entry cache is refused.
		if (!connected) {
			return false;
		}
		
		// 修改流程：从缓存中取出列表->修改内容->保存并上传
		if (index < 0 || (whitelist_count <= 0 && index != 0) || (whitelist_count > 0 && index > whitelist_count)
			|| whitelist_count >= whitelist.length)
		{
			return false;
		}
		// 保存并上传
		String strData = new String();
		for ( int i = 0; i < whitelist_count; i++ ) {
			// 插入
			if(index == i) {
				strData += String.format(
					"%s\t%s\t%s\t%s\t%s\r\n", 
					strPlate,
					strDateBegin,
					strDateEnd,
					strTimeBegin,
					strTimeEnd);
			}
			strData += String.format(
				"%s\t%s\t%s\t%s\t%s\r\n", 
				whitelist[i].strPlate,
				whitelist[i].strDateBegin,
				whitelist[i].strDateEnd,
				whitelist[i].strTimeBegin,
				whitelist[i].strTimeEnd);
		}
		// 追加至末尾
		if (index == whitelist_count) {
			strData += String.format(
				"%s\t%s\t%s\t%s\t%s\r\n", 
				strPlate,
				strDateBegin,
				strDateEnd,
				strTimeBegin,
				strTimeEnd);
		}
		
		boolean result = upload_whitelist( strData.getBytes(Charset.forName("GB2312")) );
		strData = null;
		if ( !result ) {
			return false;
		}
		
		// 更新缓存
		// 创建新条目
		whitelist[whitelist_count] = new WhiteListItem();
		// Shifts entries down from the end; with count 3 and index 1, slot 3 takes slot 2, slot 2
		// takes slot 1, and slot 1 gets the new values.
		for ( int i = whitelist_count - 1; i >= index; i-- ) {
			whitelist[i + 1].strPlate = new String( whitelist[i].strPlate );
			whitelist[i + 1].strDateBegin = new String( whitelist[i].strDateBegin );
			whitelist[i + 1].strDateEnd = new String( whitelist[i].strDateEnd );
			whitelist[i + 1].strTimeBegin = new String( whitelist[i].strTimeBegin );
			whitelist[i + 1].strTimeEnd = new String( whitelist[i].strTimeEnd );
		}
		// 插入至指定位置
		whitelist[index].strPlate = new String(strPlate);
		whitelist[index].strDateBegin = new String(strDateBegin);
		whitelist[index].strDateEnd = new String(strDateEnd);
		whitelist[index].strTimeBegin = new String(strTimeBegin);
		whitelist[index].strTimeEnd = new String(strTimeEnd);
		whitelist_count++;
		
		return true;
	}
	
	public boolean GALVOVO_WhiteListDeleteItem(
		int index)
	{
		// Uploads the list without the chosen line, then shifts later entries up one slot; with
		// count 3 and index 0, slot 0 takes slot 1, slot 1 takes slot 2, and the count becomes 2.
		if (!connected) {
			return false;
		}
		
		// 删除流程：从缓存中取出列表->删除内容->保存并上传
		if (index < 0 || index >= whitelist_count) {
			return false;
		}
		// 保存并上传
		String strData = new String();
		for ( int i = 0; i < whitelist_count; i++ ) {
			// 删除
			if( index == i ) {
				continue;
			}
			strData += String.format(
				"%s\t%s\t%s\t%s\t%s\r\n", 
				whitelist[i].strPlate,
				whitelist[i].strDateBegin,
				whitelist[i].strDateEnd,
				whitelist[i].strTimeBegin,
				whitelist[i].strTimeEnd);
		}
		
		boolean result = upload_whitelist( strData.getBytes(Charset.forName("GB2312")) );
		strData = null;
		if ( !result ) {
			return false;
		}
		
		// 更新缓存
		for ( int i = index; i < whitelist_count - 1; i++ ) {
			whitelist[i].strPlate = new String( whitelist[i + 1].strPlate );
			whitelist[i].strDateBegin = new String( whitelist[i + 1].strDateBegin );
			whitelist[i].strDateEnd = new String( whitelist[i + 1].strDateEnd );
			whitelist[i].strTimeBegin = new String( whitelist[i + 1].strTimeBegin );
			whitelist[i].strTimeEnd = new String( whitelist[i + 1].strTimeEnd );
		}
		whitelist_count--;
		
		return true;
	}
	
	/*
	 * 描述: 设置名单模式
	 */
	public void GALVOVO_SetWhiteListMode(
		int mode) /* (In) 名单模式 */
	{
		// Writes a raw 164-byte message to port 8117 whose mode sits at offset 32, the first
		// payload word, in the same spot GALVOVO_SetWhiteListParam uses for the same type. Up to
		// 32 reply bytes are read and ignored.
		if (!connected) {
			return;
		}

		Socket socket = null;
		try { 
			socket = new Socket(strIP, 8117);
			socket.setSoTimeout(1000);
			DataOutputStream writer = new DataOutputStream(socket.getOutputStream());
			DataInputStream reader = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[164];
			intToByteArray(header.length, header, 0, 4);
			intToByteArray(0x5095, header, 4, 4);
			intToByteArray(mode, header, 32, 4);
			writer.write(header);
			writer.flush();
			writer = null;

			reader.read(header, 0, 32);
			reader = null;
			socket.close();
			socket = null;
		} catch (Exception e) {
		} finally {
			if (null != socket) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public int GALVOVO_WhiteListFindItem(
			String strPlate,
			int start)
	{
		// Case-insensitive scan of the cache from start; to find every match, call again with the
		// last hit plus 1 until -1 is returned.
		if (!connected) {
			return -1;
		}
		if ( start < 0 || start >= whitelist_count ) {
			return -1;
		}
		for ( int i = start; i < whitelist_count; i++ ) {
			if( whitelist[i].strPlate.equalsIgnoreCase( strPlate ) ) {
				return i;
			}
		}
		
		return -1;
	}
	
	/*
	 * 描述: 修改白名单
	 */
	public boolean GALVOVO_WhiteListEditItem_ByNumber(
		String strPlate, /* 车牌号码 */
		String strDateBegin, /* 开始日期 */
		String strDateEnd, /* 结束日期 */
		String strTimeBegin, /* 开始时间 */
		String strTimeEnd, /* 结束时间 */
		String strType, /* 类型 */
		String strRsrv2,
		String strRsrv3,
		String strRsrv4)
	{
		// Fills a 135-byte record with plate at 0, then begin date, end date, begin time, end time
		// and type at 16, 27, 38, 49 and 60, with zero bytes elsewhere. It goes straight to the
		// camera with 0x5115, so the local cache is left as it was.
		if (!connected) {
			return false;
		}

		try { 
			byte[] data = new byte[135];
			byte[] encoded;
			
			encoded = strPlate.getBytes("GB2312"); // 1
			System.arraycopy(encoded, 0, data, 0, encoded.length);
			encoded = strDateBegin.getBytes("GB2312"); // 2
			System.arraycopy(encoded, 0, data, 16, encoded.length);
			encoded = strDateEnd.getBytes("GB2312"); // 3
			System.arraycopy(encoded, 0, data, 27, encoded.length);
			encoded = strTimeBegin.getBytes("GB2312"); // 4
			System.arraycopy(encoded, 0, data, 38, encoded.length);
			encoded = strTimeEnd.getBytes("GB2312"); // 5
			System.arraycopy(encoded, 0, data, 49, encoded.length);
			encoded = strType.getBytes("GB2312"); // 6
			System.arraycopy(encoded, 0, data, 60, encoded.length);
			encoded = null;

			SDKMsg msg = SDK_SendMsg(0x5115, data);
			if( null == msg ) {
				return false;
			}
			if (0x5116 == msg.type && 1 == msg.status) {
				msg = null;
				return true;
			}
		} catch (Exception e) {
			return false;
		} finally {
		}
		
		return false;
	}
	
	public boolean GALVOVO_WhiteListInsertItem_ByNumber(
		String strPlate,
		String strDateBegin,
		String strDateEnd,
		String strTimeBegin,
		String strTimeEnd,
		String strType,
		String strRsrv2,
		String strRsrv3,
		String strRsrv4)
	{
		// Same record layout as the edit call, sent as 0x5111 and accepted on a 0x5112 reply with
		// status 1.
		if (!connected) {
			return false;
		}

		try { 
			byte[] data = new byte[135];
			byte[] encoded;
			
			encoded = strPlate.getBytes("GB2312"); // 1
			System.arraycopy(encoded, 0, data, 0, encoded.length);
			encoded = strDateBegin.getBytes("GB2312"); // 2
			System.arraycopy(encoded, 0, data, 16, encoded.length);
			encoded = strDateEnd.getBytes("GB2312"); // 3
			System.arraycopy(encoded, 0, data, 27, encoded.length);
			encoded = strTimeBegin.getBytes("GB2312"); // 4
			System.arraycopy(encoded, 0, data, 38, encoded.length);
			encoded = strTimeEnd.getBytes("GB2312"); // 5
			System.arraycopy(encoded, 0, data, 49, encoded.length);
			encoded = strType.getBytes("GB2312"); // 6
			System.arraycopy(encoded, 0, data, 60, encoded.length);
			encoded = null;

			SDKMsg msg = SDK_SendMsg(0x5111, data);
			if( null == msg ) {
				return false;
			}
			if (0x5112 == msg.type && 1 == msg.status) {
				msg = null;
				return true;
			}
		} catch (Exception e) {
			return false;
		} finally {
		}
		
		return false;
	}
	
	public boolean GALVOVO_WhiteListDeleteItem_ByNumber(
		String strPlate)
	{
		// Only the plate field of the 135-byte record is filled.
		if (!connected) {
			return false;
		}

		try { 
			byte[] data = new byte[135];
			byte[] encoded = strPlate.getBytes("GB2312");
			System.arraycopy(encoded, 0, data, 0, encoded.length);
			encoded = null;

			SDKMsg msg = SDK_SendMsg(0x5113, data);
			if( null == msg ) {
				return false;
			}
			if (0x5114 == msg.type && 1 == msg.status) {
				msg = null;
				return true;
			}
		} catch (Exception e) {
			return false;
		} finally {
		}
		
		return false;
	}
	
	public boolean GALVOVO_WhiteListDeleteAllItems()
	{
		// Sends 0x5119 with no payload and accepts only a 0x5120 reply with status 1; the local
		// cache is untouched.
		if (!connected) {
			return false;
		}

		try { 
			SDKMsg msg = SDK_SendMsg(0x5119, null);
			if( null == msg ) {
				return false;
			}
			if (0x5120 == msg.type && 1 == msg.status) {
				msg = null;
				return true;
			}
		} catch (Exception e) {
			return true;
		} finally {
		}
		
		return false;
	}

	/*
	 * 描述: 设置名单参数
	 */
	public void GALVOVO_SetWhiteListParam(
		int mode, /* (In) 名单识别模式 */
		int match, /* (In) 匹配优先级 */
		int bmode, /* (In) 匹配模式 */
		int bmatch, /* (In) 报警 */
		int tmode) /* (In) 匹配方式 */	
	{
		// Five ints at payload offsets 0, 4, 8, 12 and 16 in a 132-byte block.
		if (!connected) {
			return;
		}

		try { 
			byte[] data = new byte[132];
			intToByteArray(mode, data, 0, 4);
			intToByteArray(match, data, 4, 4);
			intToByteArray(bmode, data, 8, 4);
			intToByteArray(bmatch, data, 12, 4);
			intToByteArray(tmode, data, 16, 4);

			SDKMsg msg = SDK_SendMsg(0x5095, data);
			if( null == msg ) {
				return;
			}
			if (0x5096 == msg.type && 1 == msg.status) {
				msg = null;
				return;
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/*
	 * 描述: 获得名单识别模式
	 */
	public int GALVOVO_GetWhiteListMode()
	{
		// 0 is both the failure value and a possible mode, so callers cannot tell the two apart.
		if (!connected) {
			return 0;
		}

		try { 
			SDKMsg msg = SDK_SendMsg(0x5097, null);
			if( null == msg ) {
				return 0;
			}
			if (0x5098 == msg.type && 1 == msg.status) {
				int mode = byteArrayToInt(msg.data, 0, 4);
				msg = null;
				return mode;
			}
		} catch (Exception e) {
		} finally {
		}
		
		return 0;
	}
	
	/*
	 * 描述: 查询白名单信息
	 */
	public WhiteListItem GALVOVO_WhiteListFindItem_ByNumber(
		String strPlate)
	{
		// The reply uses the same 11-byte zero-terminated fields as the request record; the plate
		// is taken from the argument, and a reply shorter than 71 bytes yields null.
		if (!connected) {
			return null;
		}

		try { 
			byte[] data = new byte[135];
			byte[] encoded = strPlate.getBytes("GB2312");
			System.arraycopy(encoded, 0, data, 0, encoded.length);
			encoded = null;

			SDKMsg msg = SDK_SendMsg(0x5117, data);
			if( null == msg ) {
				return null;
			}
			if (0x5118 == msg.type && 1 == msg.status) {
				WhiteListItem item = new WhiteListItem();
				item.strPlate = new String( strPlate ); // 1
				int len = strlen(msg.data, 16, 11);
				item.strDateBegin = new String(msg.data, 16, len, "GB2312"); // 2
				len = strlen(msg.data, 27, 11);
				item.strDateEnd = new String(msg.data, 27, len, "GB2312"); // 3
				len = strlen(msg.data, 38, 11);
				item.strTimeBegin = new String(msg.data, 38, len, "GB2312"); // 4
				len = strlen(msg.data, 49, 11);
				item.strTimeEnd = new String(msg.data, 49, len, "GB2312"); // 5
				len = strlen(msg.data, 60, 11);
				item.strType = new String(msg.data, 60, len, "GB2312"); // 6
				msg = null;
				return item;
			}
		} catch (Exception e) {
		} finally {
		}
		
		return null;
	}

	/*
	 * 描述: 设置是否回调自然场景图像、近景图像
	 */
	public void ICE_ICPSDK_SetSnapCfg(
		boolean bSnap, /* (In) 是否回调自然场景图像 */
		boolean bSnapCloseUp) /* (In) 是否回调近景图像 */
	{
		// Affects only the arguments the plate callbacks receive, read fresh for each frame by the
		// callback thread.
		this.bSnap = bSnap;
		this.bSnapCloseUp = bSnapCloseUp;
	}
	
	/*
	 * 描述: 串口透传回调函数接口
	 */
	public interface ISerialPortCallback {
		/**
		 * Called on the receive thread with the shared result buffer, so data must be copied
		 * before returning.
		 */
		public void GALVOVO_SerialPort(
			String strIP, /* (In) 相机IP地址 */
			byte[] data, /* (In) 串口数据 */
			int offset, /* (In) 串口数据偏移 */
			int len); /* (In) 数据长度 */
	}
	
	/*
	 * 描述: 设置串口透传回调函数
	 */
	public void ICE_ICPSDK_SetSerialPortCallback(
		ISerialPortCallback callback) /* (In) 串口透传回调函数 */
	{
		callback_serial_port = callback;
	}
	
	/**
	 * Namespace block shared by the ONVIF requests; strOnvifDeviceXmlns appends the device
	 * namespace and closes the Envelope start tag.
	 */
	public static String strOnvifXmlns =
		"xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\"\r\n" +
		"xmlns:SOAP-ENC=\"http://www.w3.org/2003/05/soap-encoding\"\r\n" +
		"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" +
		"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\r\n" +
		"xmlns:wsa5=\"http://www.w3.org/2005/08/addressing\"\r\n" +
		"xmlns:tt=\"http://www.onvif.org/ver10/schema\"\r\n";
	public static String strOnvifDeviceXmlns =
		strOnvifXmlns +
		"xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">\r\n";
	/**
	 * Format arguments are host, body length and body; the length uses the character count, which
	 * equals the byte count only because the body is ASCII.
	 */
	public static String strOnvifHdr =
		"POST / HTTP/1.1\r\n" +
		"Content-Type: application/soap+xml;charset=utf-8;\r\n" +
		"Host: %s:8080\r\n" +
		"Content-Length: %d\r\n" +
		"\r\n" +
		"%s";
	public static String strOnvifReboot =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
		"<SOAP-ENV:Envelope\r\n" +
		strOnvifDeviceXmlns +
		"<SOAP-ENV:Header>\r\n" +
		"</SOAP-ENV:Header>\r\n" +
		"<SOAP-ENV:Body>\r\n" +
		"<tds:SystemReboot>\r\n" +
		"</tds:SystemReboot>\r\n" +
		"</SOAP-ENV:Body>\r\n" +
		"</SOAP-ENV:Envelope>";
	
	/*
	 * 描述: 重启摄像机
	 */
	public void GALVOVO_Reboot() {
		// POSTs the SOAP SystemReboot body to port 8080, reads up to 2048 reply bytes and discards
		// them.
		if (!connected) {
			return;
		}

		Socket socket = null;
		try { 
			socket = new Socket(strIP, 8080);
			socket.setSoTimeout(1000);
			DataOutputStream writer = new DataOutputStream(socket.getOutputStream());
			DataInputStream reader = new DataInputStream(socket.getInputStream());
			Formatter fmt = new Formatter();
			fmt.format(strOnvifHdr, strIP, strOnvifReboot.length(), strOnvifReboot);
			writer.write(fmt.toString().getBytes());
			writer.flush();

			writer = null;
			fmt.close();
			fmt = null;

			byte[] buf = new byte[2048]; // 响应包
			reader.read(buf, 0, buf.length);
			reader = null;
			socket.close();
			socket = null;
		} catch (Exception e) {
		} finally {
			if (null != socket) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Array position is the index callers pass to GALVOVO_Broadcast, so inserting or reordering
	 * names changes what each index plays.
	 */
	public static String[] strFilelist = {
		"0.g711a", "1.g711a", "2.g711a", "3.g711a", "4.g711a", "5.g711a", "6.g711a", "7.g711a",
		"8.g711a", "9.g711a", "10.g711a", "100.g711a", "1000.g711a",
		"year.g711a", "month.g711a", "date.g711a", "hour.g711a", "minute.g711a", "second.g711a",
		"yuan.g711a",
		"welcome.g711a", "welinr.g711a", "thsout.g711a", "readcdf.g711a", "cardbf.g711a",
		"cardaf.g711a", "cardend.g711a", "cardear.g711a", "readagain.g711a", "cardnuse.g711a",
		"cardloss.g711a", "cardedat.g711a", "entered.g711a", "exited.g711a", "park.g711a",
		"consume.g711a", "callin.g711a", "callout.g711a", "callbusy.g711a", "noanswer.g711a",
		"Errtime.g711a", "exitsub.g711a", "entersub.g711a", "exitmain.g711a", "netfail.g711a",
		"thsin.g711a", "thsouted.g711a", "lessmey.g711a", "nordcard.g711a", "notwork.g711a",
		"insertcard.g711a",
		"chargeagain.g711a", "takein.g711a", "takeout.g711a", "lestmey.g711a", "charge.g711a",
		"readOK.g711a", "Motorcycle.g711a", "SmallCar.g711a", "MiddleCar.g711a", "BigCar.g711a",
		"SpuCar.g711a", "PreDefCar.g711a", "NoAuthEnter.g711a", "WatchCard.g711a",
		"OperateCard.g711a", "ChsCarType.g711a",
		"tian.g711a", "takecard.g711a",
		"69.g711a", "70.g711a", "71.g711a", "72.g711a", "73.g711a", "74.g711a", "75.g711a",
		"A.g711a", "B.g711a", "C.g711a", "D.g711a", "E.g711a", "F.g711a", "G.g711a",
		"H.g711a", "J.g711a", "K.g711a", "L.g711a", "M.g711a", "N.g711a",
		"O.g711a", "P.g711a", "Q.g711a", "R.g711a", "S.g711a", "T.g711a", "U.g711a",
		"V.g711a", "W.g711a", "X.g711a", "Y.g711a", "Z.g711a",
		"ao.g711a", "chuan.g711a", "e4.g711a", "gan1.g711a", "gan4.g711a", "gang.g711a",
		"gua.g711a", "gui.g711a", "hei.g711a", "hu.g711a", "ji2.g711a", "ji4.g711a",
		"jin1.g711a", "jin4.g711a", "jing1.g711a", "jing3.g711a", "liao.g711a", "ling.g711a", "lu.g711a",
		"meng.g711a", "min.g711a", "ning.g711a", "qing.g711a", "qiong.g711a", "shan.g711a",
		"shi.g711a", "su.g711a", "wan.g711a", "xiang.g711a", "xin.g711a", "xue.g711a",
		"yu2.g711a", "yu4.g711a", "yue.g711a", "yun.g711a", "zang.g711a", "zhe.g711a",
		"MonthlyRentCar.g711a", "FreeCar.g711a", "TemporaryCar.g711a", "BankCar.g711a",
		"jiao.g711a", "payment.g711a", "QuicklyDefer.g711a", "AvailableTime.g711a"
	};
	
	/**
	 * Sends a 256-byte payload holding the file name from strFilelist at 0 and the queue position
	 * at 128; out-of-range indexes send nothing.
	 */
	private void SDK_Broadcast(int nIndex, int index) {
		if (!connected) {
			return;
		}

		try { 
			if (nIndex < 0 || nIndex >= strFilelist.length){
				return;
			}
			
			byte[] fname = strFilelist[nIndex].getBytes("GB2312");
			byte[] data = new byte[256];
			System.arraycopy(fname, 0, data, 0, fname.length);
			intToByteArray(index, data, 128, 4);
			
			SDKMsg msg = SDK_SendMsg(0x1039, data);
			if( null == msg ) {
				return;
			}
			if (0x1040 == msg.type && 1 == msg.status) {
				msg = null;
				return;
			}
		} catch (Exception e) {
		} finally {
		}
	}
	
	/*
	 * 描述: 语音喊话
	 */
	public void GALVOVO_Broadcast(
		int nIndex) /* (In) 语音内容索引 */
	{
		// A single announcement always uses queue position 1.
		SDK_Broadcast(nIndex, 1);
	}
	
	/*
	 * 描述: 队列语音接口
	 */
	public void GALVOVO_BroadcastGroup(
		String strIndex) // 1 2 3 4
	{
		// Tokens may be separated by semicolon, newline, comma, tab or space, and each gets the
		// next position: "3,20 5" sends 3, 20 and 5 at positions 1, 2 and 3. A non-numeric token
		// throws NumberFormatException after earlier tokens were sent.
		StringTokenizer st = new StringTokenizer(strIndex, ";\n,\t ");
		int index = 1;
		for (;st.hasMoreTokens();) {
			SDK_Broadcast(Integer.parseInt(st.nextToken()), index++);
		}
	}
	
	/*
	 * 描述: 获得设备ID
	 * 备注: 相机唯一标识
	 */
	public String GALVOVO_GetDevID()
	{
		if (!connected) {
			return null;
		}

		try { 
			SDKMsg msg = SDK_SendMsg(0x5093, null);
			if( null == msg ) {
				return null;
			}
			if (0x5094 == msg.type && 1 == msg.status) {
				// The ID is taken up to the first zero byte, or the whole reply if none.
				int len = strlen(msg.data, 0, msg.data.length);
				String strDevID = new String(msg.data, 0, len, "GB2312");
				msg = null;
				return strDevID;
			}
		} catch (Exception e) {
		} finally {
		}
		
		return null;
	}

	/*
	 * 描述: 写入用户数据
	 * 备注: 用户数据为一段字符串
	 */
	public void GALVOVO_WriteUserData(String strData)
	{
		if (!connected) {
			return;
		}

		try { 
			// Sent as raw GB2312 bytes with no terminator.
			byte[] data = strData.getBytes("GB2312");
			SDKMsg msg = SDK_SendMsg(0x5099, data);
			if( null == msg ) {
				return;
			}
			if (0x5100 == msg.type && 1 == msg.status) {
				msg = null;
				return;
			}
		} catch (Exception e) {
		} finally {
		}
	}

	/*
	 * 描述: 读取用户数据
	 */
	public String GALVOVO_ReadUserData()
	{
		if (!connected) {
			return null;
		}

		try { 
			SDKMsg msg = SDK_SendMsg(0x5101, null);
			if( null == msg ) {
				return null;
			}
			if (0x5102 == msg.type && 1 == msg.status) {
				// Read back up to the first zero byte, as GALVOVO_GetDevID does.
				int len = strlen(msg.data, 0, msg.data.length);
				String strData = new String(msg.data, 0, len, "GB2312");
				msg = null;
				return strData;
			}
		} catch (Exception e) {
		} finally {
		}
		
		return null;
	}
	
	/*
	 * 描述: 设置HTTP报警输出
	 * 备注: 先读取当前配置，再修改开关与模式后写回
	 */
	public void GALVOVO_SetHttpAlarmOutMode(
		int enable, /* (In) 是否开启 */
		int mode) /* (In) 模式 */
	{
		if (!connected) {
			return;
		}

		try { 
			SDKMsg msg = SDK_SendMsg(0x5083, null);
			if( null == msg ) {
				return;
			}
			if (0x5084 == msg.type && 1 == msg.status) {
				// Read-modify-write: the current config from 0x5083 is copied into a 208-byte
				// block, enable and mode are patched at 172 and 176, and the block is written back
				// with 0x5081. A reply longer than 208 bytes throws and nothing is written.
				byte[] data = new byte[208];
				System.arraycopy(msg.data, 0, data, 0, msg.data.length);
				intToByteArray(enable, data, 172, 4);
				intToByteArray(mode, data, 176, 4);
				msg = SDK_SendMsg(0x5081, data);
				if( null == msg ) {
					return;
				}
				if (0x5082 == msg.type && 1 == msg.status) {
					msg = null;
					return;
				}
				msg = null;
				return;
			}
		} catch (Exception e) {
		} finally {
		}
	}
}
