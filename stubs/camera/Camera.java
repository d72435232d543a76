/*
 * Stand-in for the licence-plate recognition camera that galvovo.SDK drives. It is not the device:
 * it answers on the camera's ports (TCP 8200, 8117, 8000, 8080 and UDP 69) as SDK.java speaks to it,
 * so that every job of the SDK can run on this machine.
 *
 *   java stubs/camera/Camera.java [device-id]      (as root: it listens on UDP 69)
 *
 * Lines on its input: "car <number> <colour>" puts a car in front of it ("car" alone: a car without
 * a plate) and recognises it; "serial <text>" is data arriving at its serial port.
 */
package camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class Camera {
	static final Charset GB = Charset.forName("GB2312");
	static final int W = 640, H = 360;
	// where the plate stands in the scene: left, top, right, bottom
	static final int[] BOX = { W / 2 - 80, H - 100, W / 2 + 80, H - 60 };

	final String devId;
	// the car in view: none, a car without a plate (number null), or a car with its plate
	boolean car;
	String number, colour;
	public final List<Event> sdks = new CopyOnWriteArrayList<>();
	final List<Socket> previews = new CopyOnWriteArrayList<>();
	final List<byte[]> offline = new ArrayList<>();
	// entries: plate, date begin, date end, time begin, time end, type
	final List<String[]> whitelist = new ArrayList<>();
	byte[] listParams = new byte[132], userData = new byte[0], httpAlarm = new byte[208];
	public final List<String> printed = new CopyOnWriteArrayList<>();

	public Camera(String devId) {
		this.devId = devId;
	}

	public static void main(String[] args) throws Exception {
		Camera camera = new Camera(args.length > 0 ? args[0] : "STANDIN-0001");
		camera.listen();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			camera.input(line.trim());
		}
	}

	public void input(String line) throws IOException {
		String[] words = line.split("\\s+");
		if (words[0].equals("car")) {
			synchronized (this) {
				car = true;
				number = words.length > 1 ? words[1] : null;
				colour = words.length > 2 ? words[2] : "";
			}
			recognise(true);
		} else if (words[0].equals("serial") && line.length() > 7) {
			for (Event sdk : sdks) {
				sdk.send(0x2100, line.substring(7).getBytes(GB), false);
			}
		} else if (!line.isEmpty()) {
			print("unknown input: " + line + " (car <number> <colour> | car | serial <text>)");
		}
	}

	public void listen() throws IOException {
		ServerSocket events = new ServerSocket(8200), commands = new ServerSocket(8117);
		ServerSocket preview = new ServerSocket(8000), onvif = new ServerSocket(8080);
		DatagramSocket tftp = new DatagramSocket(69);
		daemon(() -> {
			for (;;) {
				Event sdk = new Event(events.accept());
				synchronized (this) {
					print("SDK connected from " + sdk.socket.getRemoteSocketAddress());
					for (byte[] record : offline) {
						sdk.send(0x2002, record, true);
					}
					offline.clear();
					sdks.add(sdk);
				}
				daemon(sdk);
			}
		});
		daemon(() -> {
			for (;;) {
				Socket socket = commands.accept();
				daemon(() -> command(socket));
			}
		});
		daemon(() -> {
			for (;;) {
				Socket socket = preview.accept();
				daemon(() -> preview(socket));
			}
		});
		daemon(() -> {
			for (;;) {
				Socket socket = onvif.accept();
				daemon(() -> onvif(socket));
			}
		});
		daemon(() -> tftp(tftp));
	}

	interface Job {
		void run() throws Exception;
	}

	static void daemon(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	void print(String line) {
		printed.add(line);
		System.out.println(line);
	}

	// an SDK's event connection (8200)
	class Event implements Job {
		final Socket socket;
		final OutputStream out;
		int sequence;

		Event(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] header = new byte[32];
				for (;;) {
					in.readFully(header);
					in.skipBytes(getInt(header, 0) - 32);
					if (0x1007 == getInt(header, 4)) {
						send(0x1008, new byte[0], false);
					}
				}
			} catch (IOException e) {
			} finally {
				sdks.remove(this);
				close(socket);
				print("SDK left " + socket.getRemoteSocketAddress());
			}
		}

		// a plain message, or segments: 7E 5A, header (segment length, type, first/last flags, number), payload, 5A 7E
		synchronized void send(int type, byte[] data, boolean segmented) {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			if (!segmented) {
				message.write(header(32 + data.length, type, 0), 0, 32);
				message.write(data, 0, data.length);
			}
			for (int offset = 0; segmented && offset < data.length; offset += 1468) {
				int len = Math.min(1468, data.length - offset);
				byte[] header = header(32 + len, type, (offset == 0 ? 0x80 : 0) | (offset + len == data.length ? 0x40 : 0));
				putInt(header, 24, ++sequence, 4);
				message.write(0x7E);
				message.write(0x5A);
				message.write(header, 0, 32);
				message.write(data, offset, len);
				message.write(0x5A);
				message.write(0x7E);
			}
			try {
				message.writeTo(out);
				out.flush();
			} catch (IOException e) {
				close(socket);
			}
		}
	}

	// recognises the car in view: a real-time result to each SDK (in segments, or as a plain message),
	// or an offline record while none is connected
	public synchronized void recognise(boolean segmented) {
		boolean none = sdks.isEmpty();
		byte[] record = result(none ? Calendar.getInstance() : null);
		if (none) {
			offline.add(record);
			print("recognised " + (car ? number : "nothing") + ", kept as offline record");
		}
		for (Event sdk : sdks) {
			sdk.send(0x2002, record, segmented);
		}
	}

	synchronized byte[] result(Calendar time) {
		BufferedImage scene = scene();
		byte[] jpeg = jpeg(scene);
		byte[] closeup = null == number ? new byte[0] : jpeg(scene.getSubimage(BOX[0], BOX[1], BOX[2] - BOX[0], BOX[3] - BOX[1]));
		byte[] data = new byte[540 + jpeg.length + closeup.length];
		if (null != time) {
			int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_WEEK, Calendar.DAY_OF_MONTH,
				Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };
			for (int i = 0; i < fields.length; i++) {
				putInt(data, 264 + 2 * i, time.get(fields[i]) + (fields[i] == Calendar.MONTH ? 1 : 0), 2);
			}
		}
		if (null != number) {
			putInt(data, 364, 1, 4);
			putString(data, 332, colour, 32);
			putString(data, 368, number, 16);
			for (int i = 0; i < 4; i++) {
				putInt(data, 384 + 2 * i, BOX[i], 2);
			}
		}
		putInt(data, 532, jpeg.length, 4);
		System.arraycopy(jpeg, 0, data, 536, jpeg.length);
		putInt(data, 536 + jpeg.length, closeup.length, 4);
		System.arraycopy(closeup, 0, data, 540 + jpeg.length, closeup.length);
		return data;
	}

	synchronized BufferedImage scene() {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, W, H);
		if (car) {
			g.setColor(Color.DARK_GRAY);
			g.fillRect(BOX[0] - 120, BOX[1] - 160, BOX[2] - BOX[0] + 240, 220);
		}
		if (null != number) {
			g.setColor(Color.WHITE);
			g.fillRect(BOX[0], BOX[1], BOX[2] - BOX[0], BOX[3] - BOX[1]);
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
			g.drawString(number, BOX[0] + 10, BOX[3] - 10);
		}
		g.dispose();
		return image;
	}

	static byte[] jpeg(BufferedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	// one request and one reply a connection (8117)
	void command(Socket socket) throws IOException {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] header = new byte[32];
			in.readFully(header);
			byte[] data = new byte[getInt(header, 0) - 32];
			in.readFully(data);
			int type = getInt(header, 4);
			byte[] reply = new byte[0];
			int status = 1;
			synchronized (this) {
				switch (type) {
				case 0x1005:
					print("trigger");
					daemon(() -> {
						Thread.sleep(300); // the time a camera takes
						recognise(true);
					});
					break;
				case 0x1033:
					reply = jpeg(scene());
					break;
				case 0x5065:
					print("gate open");
					break;
				case 0x5053:
					print(String.format("OSD video: position %d, colour %d, date/time %d, plate %d, custom %d \"%s\";"
						+ " JPEG: position %d, colour %d, date/time %d, analysis %d, custom %d \"%s\"",
						getInt(data, 0), getInt(data, 4), getInt(data, 8), getInt(data, 12), getInt(data, 16), getString(data, 448, 384),
						getInt(data, 84), getInt(data, 88), getInt(data, 92), getInt(data, 96), getInt(data, 380), getString(data, 832, 384)));
					break;
				case 0x1037:
					print("serial out: " + new String(data, GB));
					break;
				case 0x5105:
					StringBuilder text = new StringBuilder();
					for (String[] entry : whitelist) {
						text.append(String.join("\t", entry)).append("\r\n");
					}
					reply = text.toString().getBytes(GB);
					break;
				case 0x5095:
					listParams = data;
					print(String.format("whitelist mode %d, match %d, bmode %d, bmatch %d, tmode %d",
						getInt(data, 0), getInt(data, 4), getInt(data, 8), getInt(data, 12), getInt(data, 16)));
					break;
				case 0x5097:
					reply = listParams;
					break;
				case 0x5111:
				case 0x5115:
				case 0x5113:
				case 0x5117:
					String[] entry = { getString(data, 0, 16), getString(data, 16, 11), getString(data, 27, 11),
						getString(data, 38, 11), getString(data, 49, 11), getString(data, 60, 11) };
					int index = find(entry[0]);
					if ((0x5111 == type) == (index >= 0)) {
						status = 0; // insert of a listed plate, or edit, delete, find of a plate not listed
					} else if (0x5111 == type) {
						whitelist.add(entry);
					} else if (0x5115 == type) {
						whitelist.set(index, entry);
					} else if (0x5113 == type) {
						whitelist.remove(index);
					} else {
						reply = new byte[135];
						String[] found = whitelist.get(index);
						int[] offsets = { 0, 16, 27, 38, 49, 60 };
						for (int i = 0; i < offsets.length; i++) {
							putString(reply, offsets[i], found[i], i == 0 ? 16 : 11);
						}
					}
					if (0x5117 != type) {
						print("whitelist " + (0x5111 == type ? "insert " : 0x5115 == type ? "edit " : "delete ")
							+ String.join(" ", entry).trim() + (status == 1 ? "" : ": refused"));
					}
					break;
				case 0x5119:
					whitelist.clear();
					print("whitelist delete all");
					break;
				case 0x1039:
					print("voice " + getString(data, 0, 128) + ", index " + getInt(data, 128));
					break;
				case 0x5093:
					reply = devId.getBytes(GB);
					break;
				case 0x5099:
					userData = data;
					break;
				case 0x5101:
					reply = userData;
					break;
				case 0x5083:
					reply = httpAlarm;
					break;
				case 0x5081:
					httpAlarm = data;
					print("HTTP alarm out: enable " + getInt(data, 172) + ", mode " + getInt(data, 176));
					break;
				default:
					status = 0;
				}
			}
			// the reply's type is the request's, counted on as a decimal number: 0x5119 -> 0x5120
			int replyType = Integer.parseInt(String.valueOf(Integer.parseInt(Integer.toHexString(type)) + 1), 16);
			OutputStream out = s.getOutputStream();
			out.write(header(32 + reply.length, replyType, status));
			out.write(reply);
			out.flush();
		}
	}

	int find(String plate) {
		for (int i = 0; i < whitelist.size(); i++) {
			if (whitelist.get(i)[0].equals(plate)) {
				return i;
			}
		}
		return -1;
	}

	// GET /cgi-bin/preview.cgi (8000): a JPEG part a few times a second, each followed by the next boundary
	void preview(Socket socket) throws Exception {
		previews.add(socket);
		try (Socket s = socket) {
			new BufferedReader(new InputStreamReader(s.getInputStream())).readLine(); // GET /cgi-bin/preview.cgi
			OutputStream out = s.getOutputStream();
			// The preview stream starts straight with the boundary. No HTTP status line or headers
			// (such as a multipart Content-Type) are sent, and part lines end in LF alone. An
			// HTTP/1.1 server instead answers with a status line and uses CRLF line ends.
			out.write("--boundary\n".getBytes(StandardCharsets.US_ASCII));
			for (;;) {
				byte[] jpeg = jpeg(scene());
				ByteArrayOutputStream part = new ByteArrayOutputStream();
				part.write(("Content-Type: image/jpeg\nContent-Length: " + jpeg.length + "\n\n").getBytes(StandardCharsets.US_ASCII));
				part.write(jpeg);
				part.write("--boundary\n".getBytes(StandardCharsets.US_ASCII));
				part.writeTo(out);
				out.flush();
				Thread.sleep(200);
			}
		} finally {
			previews.remove(socket);
		}
	}

	// ONVIF SOAP (8080): SystemReboot drops the event and preview connections
	void onvif(Socket socket) throws IOException {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			int length = 0;
			for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			char[] body = new char[length];
			for (int read = 0, n; read < length && (n = in.read(body, read, length - read)) > 0;) {
				read += n;
			}
			boolean reboot = new String(body).contains("tds:SystemReboot");
			if (reboot) {
				print("reboot");
				for (Event sdk : sdks) {
					close(sdk.socket);
				}
				for (Socket preview : previews) {
					close(preview);
				}
			}
			// A SystemReboot request gets a 200 reply with an empty body here, whereas the ONVIF
			// device service answers it with a SOAP SystemRebootResponse envelope carrying a
			// Message. Any other request gets 400 with no SOAP fault body.
			s.getOutputStream().write((reboot ? "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n"
				: "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		}
	}

	// whitelist.txt upload (UDP 69): write request answered by OACK, each block acknowledged with its own number
	void tftp(DatagramSocket socket) throws IOException {
		Map<SocketAddress, ByteArrayOutputStream> uploads = new HashMap<>();
		Map<SocketAddress, Integer> blocks = new HashMap<>();
		byte[] buf = new byte[516];
		for (;;) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			SocketAddress from = packet.getSocketAddress();
			byte[] reply;
			if (2 == buf[1]) {
				String[] request = new String(buf, 2, packet.getLength() - 2, StandardCharsets.US_ASCII).split("\0");
				if (!request[0].equals("whitelist.txt")) {
					continue;
				}
				uploads.put(from, new ByteArrayOutputStream());
				blocks.put(from, -1);
				// Every accepted write request gets an OACK that names only tsize. Its value is
				// taken from the fourth field, whatever option name precedes it, and is "0" when
				// the client sent no options. Under RFC 2347, a server acknowledges only options
				// the client named and answers a request without options with an ACK of block 0.
				reply = ("\0\6tsize\0" + (request.length > 3 ? request[3] : "0") + "\0").getBytes(StandardCharsets.US_ASCII);
			} else if (3 == buf[1] && uploads.containsKey(from)) {
				int block = getInt(buf, 2, 2);
				if (block != blocks.get(from)) {
					uploads.get(from).write(buf, 4, packet.getLength() - 4);
					blocks.put(from, block);
				}
				reply = new byte[] { 0, 4, buf[2], buf[3] };
				if (packet.getLength() < 516) {
					String[] lines = new String(uploads.remove(from).toByteArray(), GB).split("\r\n|\n");
					synchronized (this) {
						whitelist.clear();
						for (String line : lines) {
							String[] entry = Arrays.copyOf(line.split("\t"), 6);
							for (int i = 0; i < 6; i++) {
								entry[i] = null == entry[i] ? "" : entry[i];
							}
							if (!line.isEmpty()) {
								whitelist.add(entry);
							}
						}
						print("whitelist.txt uploaded: " + whitelist.size() + " entries");
					}
				}
			} else {
				continue;
			}
			// Every reply leaves from the socket bound to port 69. Under RFC 1350, the server
			// instead answers each transfer from a newly chosen port, which serves as that
			// transfer's ID.
			socket.send(new DatagramPacket(reply, reply.length, from));
		}
	}

	static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	static byte[] header(int length, int type, int status) {
		byte[] header = new byte[32];
		putInt(header, 0, length, 4);
		putInt(header, 4, type, 4);
		putInt(header, 8, status, 4);
		return header;
	}

	static int getInt(byte[] data, int offset) {
		return getInt(data, offset, 4);
	}

	static int getInt(byte[] data, int offset, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value |= (data[offset + i] & 0xFF) << (8 * i);
		}
		return value;
	}

	static void putInt(byte[] data, int offset, int value, int count) {
		for (int i = 0; i < count; i++) {
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}

	static String getString(byte[] data, int offset, int max) {
		int len = 0;
		while (len < max && offset + len < data.length && data[offset + len] != 0) {
			len++;
		}
		return new String(data, offset, len, GB);
	}

	static void putString(byte[] data, int offset, String text, int max) {
		byte[] bytes = text.getBytes(GB);
		System.arraycopy(bytes, 0, data, offset, Math.min(bytes.length, max - 1));
	}
}
