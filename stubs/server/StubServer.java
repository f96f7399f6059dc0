// Stand-in for the app's own server, for local runs and tests. It speaks the app's socket protocol
// (frames of u8 type, s32 big-endian length, body; text fields split by \u0001) and computes every
// reply from the request and its in-memory state (users, friends, messages, updates, comments,
// notifications, images). Nothing is persisted; SMS are printed on System.out.
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public class StubServer {
	static final char SEP = '\u0001';
	static final char SUB = '\u0002';
	static final int IMAGE_CHUNK = 1024;
	static final String[] RELATIONSHIPS = { "", "Single", "In a Relationship", "Engaged", "Married", "It's Complicated" };
	static final String[] PROFILE_FIELDS = { "firstName", "lastName", "birthDate", "school", "university", "work" };

	// ---- static data -------------------------------------------------------------------------
	static class Country {
		String code, dial, name;
	}

	// ---- state -------------------------------------------------------------------------------
	static class User {
		long id, imageId, lastSeen;
		String country, mobile, pin, first = "", last = "", gender = "", device = "", version = "";
		boolean registered;
		Map<String, String> profile = new HashMap<String, String>();
		Map<String, String> draft = new HashMap<String, String>();
		Set<Long> friends = new LinkedHashSet<Long>();
		Set<Long> reqOut = new LinkedHashSet<Long>();
		Set<Long> reqIn = new LinkedHashSet<Long>();
		Set<Long> invited = new LinkedHashSet<Long>();
		Set<Long> invitedBy = new LinkedHashSet<Long>();
	}

	static class Message {
		long id, from, to, ts;
		int status;
		String text;
		boolean held;
	}

	static class Update {
		long id, author, ts, imageId, other, targetId, commentId;
		String action, text, targetAction;
		List<Long> comments = new ArrayList<Long>();
	}

	static class Comment {
		long id, updateId, author, ts;
		String text;
	}

	static class Notice {
		long id, to, actor, ts, ownerId, updateId, commentId;
		String category, text, updateType;
		boolean read;
	}

	static class Upload {
		byte[] data;
		boolean[] got;
		int count, received;
	}

	private final Object lock = new Object();
	private final List<Country> countries = new ArrayList<Country>();
	private final List<String[]> cities = new ArrayList<String[]>();
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<Long, Message> messages = new LinkedHashMap<Long, Message>();
	private final Map<Long, Update> updates = new LinkedHashMap<Long, Update>();
	private final Map<Long, Comment> comments = new HashMap<Long, Comment>();
	private final List<Notice> notices = new ArrayList<Notice>();
	private final Map<Long, byte[]> images = new HashMap<Long, byte[]>();
	private final Map<String, byte[]> scaled = new HashMap<String, byte[]>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Set<String> verified = new LinkedHashSet<String>();
	private final Map<String, String> contactNames = new HashMap<String, String>();
	private final List<Conn> conns = new ArrayList<Conn>();
	private final Random random = new Random();
	private long nextId = 100;
	private int nextConn = 1;

	private final int requestedPort;
	private ServerSocket serverSocket;
	private Thread acceptThread;

	public StubServer(int port) {
		this.requestedPort = port;
		System.setProperty("java.awt.headless", "true");
		loadData();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6557;
		StubServer server = new StubServer(port);
		server.start();
		System.out.println("Stub server listening on 127.0.0.1:" + server.getPort());
		server.acceptThread.join();
	}

	public void start() {
		try {
			serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			throw new RuntimeException("cannot bind port " + requestedPort, e);
		}
		acceptThread = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "stub-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public int getPort() {
		return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
		List<Conn> all;
		synchronized (lock) {
			all = new ArrayList<Conn>(conns);
		}
		for (Conn c : all) c.close();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket s = serverSocket.accept();
				final Conn c;
				synchronized (lock) {
					c = new Conn(s, nextConn++);
					conns.add(c);
				}
				log(c, "connected from " + s.getRemoteSocketAddress());
				Thread t = new Thread(new Runnable() {
					public void run() {
						c.readLoop();
					}
				}, "stub-conn-" + c.num);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) e.printStackTrace();
			}
		}
	}

	// ---- one client connection ---------------------------------------------------------------
	class Conn {
		final Socket socket;
		final int num;
		DataInputStream in;
		DataOutputStream out;
		User user;
		String country, number;
		int thumbW = 40, thumbH = 40;
		final Map<Long, Long> cursors = new HashMap<Long, Long>();
		volatile boolean closed;

		Conn(Socket s, int num) throws IOException {
			this.socket = s;
			this.num = num;
			s.setTcpNoDelay(true);
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
		}

		void readLoop() {
			try {
				while (!closed) {
					int type = in.read();
					if (type < 0) break;
					int len = in.readInt();
					if (len < 0) break;
					byte[] body = new byte[len];
					in.readFully(body);
					if (type == 1) handleText(this, decode(body));
					else if (type == 0) handleBinary(this, body);
					else log(this, "<- [frame type " + type + " dropped]");
				}
			} catch (IOException e) {
			}
			close();
		}

		synchronized void sendText(String line) {
			if (closed) return;
			log(this, "-> " + show(line));
			try {
				byte[] b = encode(line);
				out.writeByte(1);
				out.writeInt(b.length);
				out.write(b);
				out.flush();
			} catch (IOException e) {
				closeLater();
			}
		}

		synchronized void sendBinary(byte[] b) {
			if (closed) return;
			try {
				out.writeByte(0);
				out.writeInt(b.length);
				out.write(b);
				out.flush();
			} catch (IOException e) {
				closeLater();
			}
		}

		private void closeLater() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void close() {
			synchronized (lock) {
				if (closed) return;
				closed = true;
				conns.remove(this);
				User u = user;
				user = null;
				if (u != null) wentOffline(u);
			}
			closeLater();
			log(this, "closed");
		}
	}

	// ---- framing helpers ---------------------------------------------------------------------
	/** Modified UTF-8 as the client writes it: NUL as C0 80, chars >= 0x800 (also surrogates) as 3 bytes. */
	static byte[] encode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != 0 && c < 0x80) {
				b.write(c);
			} else if (c >= 0x800) {
				b.write(0xE0 | (c >> 12) & 0x0F);
				b.write(0x80 | (c >> 6) & 0x3F);
				b.write(0x80 | c & 0x3F);
			} else {
				b.write(0xC0 | (c >> 6) & 0x1F);
				b.write(0x80 | c & 0x3F);
			}
		}
		return b.toByteArray();
	}

	/** CESU-8 / modified UTF-8 decoder (also accepts real 4-byte sequences). */
	static String decode(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length);
		int i = 0;
		while (i < a.length) {
			int b = a[i++] & 0xFF;
			if (b < 0x80) {
				sb.append((char) b);
			} else if ((b & 0xE0) == 0xC0 && i < a.length) {
				sb.append((char) ((b & 0x1F) << 6 | a[i++] & 0x3F));
			} else if ((b & 0xF0) == 0xE0 && i + 1 < a.length) {
				sb.append((char) ((b & 0x0F) << 12 | (a[i++] & 0x3F) << 6 | a[i++] & 0x3F));
			} else if ((b & 0xF8) == 0xF0 && i + 2 < a.length) {
				int cp = (b & 0x07) << 18 | (a[i++] & 0x3F) << 12 | (a[i++] & 0x3F) << 6 | a[i++] & 0x3F;
				sb.appendCodePoint(cp);
			} else {
				sb.append('?');
			}
		}
		return sb.toString();
	}

	/** Splits like the client's TextUtil.splitByChar: empty and trailing fields are kept. */
	static String[] split(String s, char sep) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == sep) {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	static String join(Object... fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) sb.append(SEP);
			sb.append(String.valueOf(fields[i]));
		}
		return sb.toString();
	}

	/** The free-text tail: fields k.. joined back with the separator. */
	static String rest(String[] p, int k) {
		StringBuilder sb = new StringBuilder();
		for (int i = k; i < p.length; i++) {
			if (i > k) sb.append(SEP);
			sb.append(p[i]);
		}
		return sb.toString();
	}

	static String arg(String[] p, int i) {
		return i < p.length ? p[i] : "";
	}

	/** Text placed in a field that is not the last one must not carry separators. */
	static String clean(String s) {
		return s == null ? "" : s.replace(SEP, ' ').replace(SUB, ' ');
	}

	static String show(String line) {
		return line.replace(SEP, '|').replace(SUB, '^').replace("\n", "\\n");
	}

	static void log(Conn c, String text) {
		User u = c.user;
		System.out.println("[conn " + c.num + (u != null ? " user " + u.id : "") + "] " + text);
	}

	/** Every SMS "sent", in order: what the phone's owner would read (tests read their codes here). */
	public static final List<String> smsOutbox = Collections.synchronizedList(new ArrayList<String>());

	static void sms(String text) {
		smsOutbox.add(text);
		System.out.println(">>> " + text);
	}

	// ---- static data -------------------------------------------------------------------------
	private void loadData() {
		for (String line : readLines("countries.txt")) {
			String[] f = line.split(" ", 3);
			if (f.length < 3) continue;
			Country c = new Country();
			c.code = f[0];
			c.dial = f[1];
			c.name = f[2].trim();
			countries.add(c);
		}
		for (String line : readLines("cities.txt")) {
			String[] f = line.split(" ", 2);
			if (f.length == 2) cities.add(new String[] { f[0], f[1].trim() });
		}
	}

	private static List<String> readLines(String name) {
		List<String> lines = new ArrayList<String>();
		InputStream is = StubServer.class.getResourceAsStream("/server/" + name);
		if (is == null) {
			System.out.println("WARNING: resource /server/" + name + " not found on the classpath");
			return lines;
		}
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) lines.add(line);
			}
			r.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	private Country findCountry(String name) {
		if (name == null) return null;
		for (Country c : countries) if (c.name.equalsIgnoreCase(name.trim())) return c;
		return null;
	}

	/**
	 * Digits only. A leading + or 00 marks an international number. With a known country, a
	 * single leading 0 (trunk prefix) is replaced by its dialling code, and a shorter number not
	 * already starting with that code gets it prepended, so "+44 7700 900123", "447700900123" and (in the
	 * United Kingdom) "07700 900123" all give 447700900123.
	 */
	String normalize(String raw, String countryName) {
		if (raw == null) return "";
		String t = raw.trim();
		StringBuilder d = new StringBuilder();
		for (int i = 0; i < t.length(); i++) if (Character.isDigit(t.charAt(i))) d.append(t.charAt(i));
		String digits = d.toString();
		if (t.startsWith("+")) return digits;
		if (digits.startsWith("00")) return digits.substring(2);
		Country c = findCountry(countryName);
		if (c == null || digits.length() == 0) return digits;
		if (digits.startsWith("0")) return c.dial + digits.substring(1);
		// 11+ digits is taken as international already (the app strips '+' from typed queries)
		return digits.startsWith(c.dial) || digits.length() >= 11 ? digits : c.dial + digits;
	}

	// ---- state helpers -----------------------------------------------------------------------
	private long newId() {
		return nextId++;
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private User findByMobile(String mobile) {
		if (mobile == null || mobile.length() == 0) return null;
		for (User u : users.values()) if (mobile.equals(u.mobile)) return u;
		return null;
	}

	private User findMember(String mobile) {
		User u = findByMobile(mobile);
		return u != null && u.registered ? u : null;
	}

	private User newUser(String mobile) {
		User u = new User();
		u.id = newId();
		u.imageId = newId(); // no upload behind it: IG serves a generated default picture
		u.mobile = mobile;
		users.put(u.id, u);
		return u;
	}

	private User placeholder(String mobile) {
		User u = findByMobile(mobile);
		if (u != null) return u;
		u = newUser(mobile);
		String known = contactNames.get(mobile);
		u.first = known != null ? known : "+" + mobile;
		return u;
	}

	static String name(User u) {
		String n = (u.first + " " + u.last).trim();
		return n.length() > 0 ? n : "+" + u.mobile;
	}

	private List<Conn> connsOf(User u) {
		List<Conn> list = new ArrayList<Conn>();
		for (Conn c : conns) if (c.user == u) list.add(c);
		return list;
	}

	private boolean online(User u) {
		return !connsOf(u).isEmpty();
	}

	private void push(User u, String line) {
		for (Conn c : connsOf(u)) c.sendText(line);
	}

	private void reply(Conn c, Object... fields) {
		c.sendText(join(fields));
	}

	private void info(Conn c, String title, String text) {
		reply(c, "I", title, text);
	}

	private void warn(Conn c, String title, String text) {
		reply(c, "E", title, text, "0");
	}

	private Update latestThought(User u) {
		Update best = null;
		for (Update up : updates.values())
			if (up.author == u.id && up.action.equals("TU") && (best == null || up.ts >= best.ts)) best = up;
		return best;
	}

	/** Subtitle of a friend row (UFME/FAC): the latest thought, else the number. */
	private String subtitle(User u) {
		Update t = latestThought(u);
		return t != null ? clean(t.text) : "+" + u.mobile;
	}

	/** One-line profile summary for UB/PBP. */
	private String summary(User u) {
		List<String> parts = new ArrayList<String>();
		String v = u.profile.get("birthDate");
		if (v != null && v.length() > 0) parts.add("Born " + v);
		v = u.profile.get("city");
		if (v != null && v.length() > 0) parts.add("Lives in " + v);
		v = u.profile.get("relationshipStatus");
		if (v != null) {
			try {
				int r = Integer.parseInt(v);
				if (r > 0 && r < RELATIONSHIPS.length) parts.add(RELATIONSHIPS[r]);
			} catch (NumberFormatException e) {
			}
		}
		v = u.profile.get("work");
		if (v != null && v.length() > 0) parts.add("Works at " + v);
		v = u.profile.get("university");
		if (v != null && v.length() > 0) parts.add("Studied at " + v);
		v = u.profile.get("school");
		if (v != null && v.length() > 0) parts.add("Went to " + v);
		if (parts.isEmpty()) {
			Update t = latestThought(u);
			return t != null ? clean(t.text) : "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			if (sb.length() > 0) sb.append(". ");
			sb.append(clean(s));
		}
		return sb.toString();
	}

	private boolean friends(User a, User b) {
		return a.friends.contains(b.id);
	}

	/** Update record (protocol.md B.1) from r[0]; author id, image and name are current values. */
	private String record(Update up) {
		User a = users.get(up.author);
		String base = join(up.action, up.id, "I", a.id, a.imageId, name(a), up.ts);
		if (up.action.equals("TU")) return join(base, clean(up.text), up.comments.size());
		if (up.action.equals("FAU")) {
			User o = users.get(up.other);
			return join(base, clean(up.text), o.id, clean(name(o)), up.comments.size());
		}
		if (up.action.equals("CU")) {
			User owner = users.get(users.containsKey(up.other) ? up.other : up.author);
			return join(base, owner.id, clean(name(owner)), up.targetId, up.targetAction, up.commentId, up.text);
		}
		return join(base, clean(up.text), up.imageId, up.comments.size()); // LIU, SIU, PIU
	}

	/** Notification summary (protocol.md B.2) from s[0]. */
	private String summary(Notice n) {
		User a = users.get(n.actor);
		String base = join(n.category, n.id, a.id, a.imageId, clean(name(a)), n.ts, clean(n.text));
		if (n.category.equals("UUC")) return join(base, n.ownerId, n.updateId, n.updateType, n.commentId);
		return base;
	}

	private Update addUpdate(User author, String action, String text) {
		Update up = new Update();
		up.id = newId();
		up.author = author.id;
		up.action = action;
		up.text = text;
		up.ts = now();
		updates.put(up.id, up);
		return up;
	}

	/** LU to the author and all friends. */
	private void publish(Update up) {
		User a = users.get(up.author);
		String line = join("LU", record(up));
		push(a, line);
		for (Long f : a.friends) push(users.get(f), line);
	}

	private Notice notify(User to, User actor, String category, String text) {
		Notice n = new Notice();
		n.id = newId();
		n.to = to.id;
		n.actor = actor.id;
		n.category = category;
		n.text = text;
		n.ts = now();
		notices.add(n);
		return n;
	}

	private int unread(User u) {
		int n = 0;
		for (Notice x : notices) if (x.to == u.id && !x.read) n++;
		return n;
	}

	private void wentOffline(User u) {
		if (online(u)) return;
		u.lastSeen = now();
		for (Long f : u.friends) push(users.get(f), join("UP", u.id, 0, u.lastSeen));
	}

	// ---- binary upload chunks (protocol.md A.2) ----------------------------------------------
	private void handleBinary(Conn c, byte[] body) {
		synchronized (lock) {
			try {
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
				int cmd = d.readShort();
				if (cmd != 0) {
					log(c, "<- [binary command " + cmd + " ignored]");
					return;
				}
				int uploadId = d.readShort();
				int total = d.readInt();
				int count = d.readShort();
				int index = d.readShort();
				int n = d.readInt();
				byte[] data = new byte[n];
				d.readFully(data);
				String key = uploadKey(c, uploadId);
				Upload up = uploads.get(key);
				if (up == null || up.data.length != total || up.count != count || (index == 0 && up.received == up.count)) {
					up = new Upload();
					up.data = new byte[total];
					up.count = count;
					up.got = new boolean[count];
					uploads.put(key, up);
				}
				if (index < 0 || index >= count) throw new IOException("chunk index " + index + " of " + count);
				int offset = index == count - 1 ? total - n : index * n;
				System.arraycopy(data, 0, up.data, offset, n);
				if (!up.got[index]) {
					up.got[index] = true;
					up.received++;
				}
				if (index == 0 || up.received == up.count)
					log(c, "<- [upload " + uploadId + " chunk " + (index + 1) + "/" + count + ", " + n + " bytes"
							+ (up.received == up.count ? ", complete: " + total + " bytes" : ", further chunks not logged") + "]");
			} catch (IOException e) {
				log(c, "<- [bad binary frame: " + e.getMessage() + "]");
			}
		}
	}

	private static String uploadKey(Conn c, int uploadId) {
		return (c.user != null ? "u" + c.user.id : "c" + c.num) + ":" + uploadId;
	}

	/** Takes a completed upload and stores it as a new image; null (with a warning) if not complete. */
	private Long takeUpload(Conn c, String idText) {
		int uploadId;
		try {
			uploadId = Integer.parseInt(idText.trim());
		} catch (NumberFormatException e) {
			warn(c, "Upload", "The upload id is not valid.");
			return null;
		}
		String key = uploadKey(c, uploadId);
		Upload up = uploads.get(key);
		if (up == null || up.received < up.count || up.data.length == 0) {
			warn(c, "Upload", "The picture did not arrive completely. Please try again.");
			return null;
		}
		uploads.remove(key);
		long imageId = newId();
		images.put(imageId, up.data);
		return imageId;
	}

	// ---- images (protocol.md B.3) ------------------------------------------------------------
	private void sendImage(Conn c, long imageId, char type, int w, int h) {
		if (imageId == 0) {
			log(c, "   (image 0 = no picture, nothing sent)");
			return;
		}
		if (type == 'P' && (w <= 0 || h <= 0)) { // 'P' comes without a size: the UA thumbnail size
			w = c.thumbW;
			h = c.thumbH;
		}
		String key = imageId + "/" + type + "/" + w + "x" + h;
		byte[] data = scaled.get(key);
		if (data == null) {
			byte[] original = images.get(imageId);
			data = original != null ? scaleImage(original, w, h) : defaultPicture(imageId, w, h);
			scaled.put(key, data);
		}
		int parts = Math.max(1, (data.length + IMAGE_CHUNK - 1) / IMAGE_CHUNK);
		log(c, "-> [image " + imageId + " " + type + " " + w + "x" + h + (images.containsKey(imageId) ? "" : " (default)")
				+ ": " + data.length + " bytes in " + parts + " binary frames]");
		for (int i = 0; i < parts; i++) {
			int off = i * IMAGE_CHUNK;
			int n = Math.min(IMAGE_CHUNK, data.length - off);
			ByteArrayOutputStream b = new ByteArrayOutputStream(n + 23);
			DataOutputStream d = new DataOutputStream(b);
			try {
				d.writeShort(0);
				d.writeLong(imageId);
				d.writeByte(type);
				d.writeInt(data.length);
				d.writeShort(i);
				d.writeShort(parts);
				d.writeInt(n);
				d.write(data, off, n);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			c.sendBinary(b.toByteArray());
		}
	}

	/** Scales an uploaded picture down to fit w x h (JPEG); the original when it fits or can't be read. */
	private static byte[] scaleImage(byte[] original, int w, int h) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(original));
			if (src == null || w <= 0 || h <= 0) return original;
			double f = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
			if (f >= 1) return original;
			int tw = Math.max(1, (int) Math.round(src.getWidth() * f));
			int th = Math.max(1, (int) Math.round(src.getHeight() * f));
			BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, tw, th, null);
			g.dispose();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(dst, "jpg", b);
			return b.toByteArray();
		} catch (Exception e) {
			return original;
		}
	}

	/** A generated PNG silhouette on a colour picked from the image id. */
	private static byte[] defaultPicture(long imageId, int w, int h) {
		if (w <= 0 || h <= 0 || w > 1024 || h > 1024) {
			w = 64;
			h = 64;
		}
		int[] palette = { 0x4A90D9, 0x50B36B, 0xE08A3C, 0x9B59B6, 0xD9534F, 0x2AA198 };
		Color bg = new Color(palette[(int) (Math.abs(imageId) % palette.length)]);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(255, 255, 255, 200));
		int s = Math.min(w, h);
		int head = s * 2 / 5;
		g.fillOval((w - head) / 2, h / 2 - head * 4 / 5, head, head);
		g.fillOval((w - s * 4 / 5) / 2, h / 2 + head / 3, s * 4 / 5, s * 4 / 5);
		g.dispose();
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, "png", b);
			return b.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// ---- text requests -----------------------------------------------------------------------
	private void handleText(Conn c, String line) {
		log(c, "<- " + show(line));
		String[] p = split(line, SEP);
		synchronized (lock) {
			try {
				dispatch(c, p[0], p);
			} catch (RuntimeException e) {
				log(c, "   !! error handling " + p[0] + ": " + e);
				e.printStackTrace(System.out);
			}
		}
	}

	private void dispatch(Conn c, String tag, String[] p) {
		// Requests allowed before login.
		if (tag.equals("alpha") || tag.equals("Z") || tag.equals("RCD")) return;
		if (tag.equals("LS")) { doLS(c, p); return; }
		if (tag.equals("UA")) { doUA(c, p); return; }
		if (tag.equals("RCLG")) { doRCLG(c); return; }
		if (tag.equals("RFV")) { doRFV(c, p); return; }
		if (tag.equals("RUCR")) { doRUCR(c, p); return; }
		if (tag.equals("RCS")) { doRCS(c, p); return; }
		if (tag.equals("RUS")) { doRUS(c, p); return; }
		if (tag.equals("PS")) { doPS(c, p); return; }
		if (tag.equals("GCIL")) { doGCIL(c, p); return; }
		if (tag.equals("IG")) {
			sendImage(c, Long.parseLong(p[1]), arg(p, 2).length() > 0 ? p[2].charAt(0) : 'P', parseInt(arg(p, 3), 0), parseInt(arg(p, 4), 0));
			return;
		}
		if (tag.equals("UD")) { doUD(c); return; }

		User me = c.user;
		if (me == null) {
			warn(c, "Not logged in", "Please log in first.");
			return;
		}
		if (tag.equals("UNNCG")) reply(c, "UNNC", unread(me));
		else if (tag.equals("UFG")) doUFG(c, me, p);
		else if (tag.equals("UUMG")) doUUMG(c, me, p);
		else if (tag.equals("FG")) doFG(c, me, p);
		else if (tag.equals("TU")) doTU(c, me, p);
		else if (tag.equals("LIU") || tag.equals("SIU")) doPhoto(c, me, tag, p);
		else if (tag.equals("PIU")) doPIU(c, me, p);
		else if (tag.equals("UULG")) doUULG(c, p);
		else if (tag.equals("UBG")) doUBG(c, p);
		else if (tag.equals("UPG")) doUPG(c, p);
		else if (tag.equals("GUII")) doGUII(c, p);
		else if (tag.equals("PBES")) doPBES(me, p);
		else if (tag.equals("GUIN")) doGUIN(c, me, p);
		else if (tag.equals("UMCH")) c.cursors.remove(Long.parseLong(p[1]));
		else if (tag.equals("UMG")) doUMG(c, me, p);
		else if (tag.equals("UM")) doUM(c, me, p);
		else if (tag.equals("UMAD") || tag.equals("UMAR")) doReceipt(me, tag, p);
		else if (tag.equals("UMW") || tag.equals("UMWC")) doTyping(me, tag, p);
		else if (tag.equals("FEC")) doFEC(c, me, p);
		else if (tag.equals("FAN")) doFAN(c, me, p);
		else if (tag.equals("FAI")) doFAI(c, me, p);
		else if (tag.equals("FRI")) doFRI(c, me, p);
		else if (tag.equals("FBI")) doFBI(c, me, p);
		else if (tag.equals("UNNLG")) doUNNLG(c, me, p);
		else if (tag.equals("UNLG")) doUNLG(c, me, p);
		else if (tag.equals("UUCLG")) doUUCLG(c, p);
		else if (tag.equals("UUG")) doUUG(c, p);
		else if (tag.equals("UUC")) doUUC(c, me, p);
		else if (tag.equals("PBPG")) reply(c, "PBP", arg(p, 1), me.imageId, name(me), summary(me));
		else if (tag.equals("PFG")) doPFG(c, me, p);
		else if (tag.equals("PFE")) doPFE(c, me, p);
		else if (tag.equals("PEC")) doPEC(c, me, p);
		else if (tag.equals("PED")) me.draft.clear();
		else if (tag.equals("FFPBS")) doFFPBS(c, me, p);
		else log(c, "   (unknown request " + tag + " ignored)");
	}

	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// ---- registration and login --------------------------------------------------------------
	private void doLS(Conn c, String[] p) {
		String[] size = split(arg(p, 10), 'x');
		if (size.length == 2) {
			int w = parseInt(size[0], 0), h = parseInt(size[1], 0);
			if (w > 0 && h > 0) {
				int t = Math.max(24, Math.min(64, Math.min(w, h) / 6));
				c.thumbW = t;
				c.thumbH = t;
			}
		}
	}

	private void doUA(Conn c, String[] p) {
		String mobile = normalize(arg(p, 1), null);
		User u = findMember(mobile);
		if (u == null || !u.pin.equals(arg(p, 2))) {
			reply(c, "E", "Login failed", u == null ? "There is no account for this mobile number." : "The PIN is not correct.", "1");
			return;
		}
		if (c.user != null && c.user != u) {
			User old = c.user;
			c.user = null;
			wentOffline(old);
		}
		boolean wasOnline = online(u);
		c.user = u;
		reply(c, "UA", u.id, u.imageId, name(u), c.thumbW + "x" + c.thumbH);
		if (!wasOnline) for (Long f : u.friends) push(users.get(f), join("UP", u.id, 1));
	}

	private void doRCLG(Conn c) {
		List<Object> f = new ArrayList<Object>();
		f.add("RCLG");
		f.add("");
		for (Country k : countries) f.add(k.name);
		reply(c, f.toArray());
	}

	private void doRFV(Conn c, String[] p) {
		String field = arg(p, 1);
		String value = rest(p, 2);
		String error = null;
		if (field.equals("mobileNumber")) {
			String[] v = split(value, SUB);
			String country = v[0], typed = v.length > 1 ? v[1] : "";
			Country k = findCountry(country);
			String digits = normalize(typed, country);
			if (k == null) error = "Please choose your country first.";
			else if (!typed.trim().matches("\\+?[0-9 ()./-]+")) error = "A mobile number may only contain digits.";
			else if (digits.length() < 8 || digits.length() > 15) error = "Please enter your full mobile number, e.g. +" + k.dial + " 7700 900123.";
			if (error == null) {
				c.country = k.name;
				c.number = digits;
			}
		} else if (field.equals("registrationCode")) {
			String[] v = split(value, SUB);
			String mobile = normalize(v.length > 1 ? v[1] : "", v[0]);
			String code = v.length > 2 ? v[2].trim() : "";
			String expected = codes.get(mobile);
			if (expected == null) error = "No code was sent to this number. Please choose Resend Code.";
			else if (!expected.equals(code)) error = "That code is not correct.";
			else {
				verified.add(mobile);
				c.country = v[0];
				c.number = mobile;
			}
		} else if (field.equals("firstName") || field.equals("lastName")) {
			error = checkName(value, field.equals("firstName") ? "first name" : "last name");
		} else if (field.equals("password")) {
			error = checkPin(value);
		} else {
			log(c, "   (unknown RFV field " + field + ")");
			return;
		}
		if (error == null) reply(c, "RFV", field, "1");
		else reply(c, "RFV", field, "0", error);
	}

	static String checkName(String v, String what) {
		String t = v.trim();
		if (t.length() == 0) return "Please enter your " + what + ".";
		if (t.length() > 50) return "Your " + what + " is too long.";
		for (int i = 0; i < t.length(); i++) {
			char ch = t.charAt(i);
			if (!Character.isLetter(ch) && ch != ' ' && ch != '-' && ch != '\'') return "Your " + what + " may only contain letters.";
		}
		return null;
	}

	static String checkPin(String v) {
		return v.matches("[0-9]{4}") ? null : "Your PIN must be 4 digits.";
	}

	private void doRUCR(Conn c, String[] p) {
		String mobile = normalize(arg(p, 2), c.country);
		c.number = mobile;
		reply(c, "RUCR", mobile, findMember(mobile) != null ? "1" : "0");
	}

	private void doRCS(Conn c, String[] p) {
		String mobile = normalize(arg(p, 2), arg(p, 1));
		if (mobile.length() == 0) {
			warn(c, "Registration", "No mobile number to send the code to.");
			return;
		}
		String code = String.valueOf(1000 + random.nextInt(9000));
		codes.put(mobile, code);
		verified.remove(mobile);
		if (findCountry(arg(p, 1)) != null) c.country = findCountry(arg(p, 1)).name;
		c.number = mobile;
		sms("SMS to +" + mobile + ": code " + code);
	}

	private void doRUS(Conn c, String[] p) {
		String mobile = normalize(arg(p, 1), c.country);
		if (!verified.contains(mobile) && c.number != null && verified.contains(c.number)) mobile = c.number;
		String first = arg(p, 4).trim(), last = arg(p, 5).trim(), pin = arg(p, 6), gender = arg(p, 7);
		String error = null;
		if (!verified.contains(mobile)) error = "Please verify your mobile number first.";
		else if (findMember(mobile) != null) error = "There is already an account for this number. Please log in.";
		else if (checkName(first, "first name") != null) error = checkName(first, "first name");
		else if (checkName(last, "last name") != null) error = checkName(last, "last name");
		else if (checkPin(pin) != null) error = checkPin(pin);
		else if (!gender.equals("Male") && !gender.equals("Female")) error = "Please select your gender.";
		if (error != null) {
			reply(c, "RUS", "0", error);
			return;
		}
		User u = findByMobile(mobile); // an invited placeholder becomes the real account
		if (u == null) u = newUser(mobile);
		u.registered = true;
		u.first = first;
		u.last = last;
		u.pin = pin;
		u.gender = gender;
		u.device = arg(p, 2);
		u.version = arg(p, 3);
		u.country = c.country;
		u.profile.put("firstName", first);
		u.profile.put("lastName", last);
		verified.remove(mobile);
		codes.remove(mobile);
		// Whoever invited this number now has a friend request waiting.
		for (Long inviter : u.invitedBy) {
			User i = users.get(inviter);
			i.invited.remove(u.id);
			if (!i.friends.contains(u.id)) {
				i.reqOut.add(u.id);
				u.reqIn.add(i.id);
			}
		}
		u.invitedBy.clear();
		log(c, "   new account " + u.id + " for +" + mobile + " (" + name(u) + ")");
		reply(c, "RUS", "1");
	}

	private void doPS(Conn c, String[] p) {
		String mobile = normalize(arg(p, 2), arg(p, 1));
		User u = findMember(mobile);
		if (u == null) {
			info(c, "Forgot PIN", "There is no account for this mobile number.");
			return;
		}
		sms("SMS to +" + mobile + ": your PIN is " + u.pin);
		info(c, "Forgot PIN", "Your PIN has been sent to +" + mobile + " by SMS.");
	}

	private void doUD(Conn c) {
		User u = c.user;
		if (u == null) return;
		c.user = null;
		wentOffline(u);
	}

	// ---- friends list, news, updates ---------------------------------------------------------
	private void doUFG(Conn c, User me, String[] p) {
		User owner = null;
		try {
			owner = users.get(Long.parseLong(arg(p, 1).trim()));
		} catch (NumberFormatException e) {
		}
		if (owner == null || !owner.registered) owner = me;
		if (owner == me) {
			for (Long r : me.reqIn) {
				User u = users.get(r);
				reply(c, "UFR", u.id, u.imageId, name(u), "+" + u.mobile);
			}
			for (Long r : me.reqOut) reply(c, "UFBE", r);
		}
		for (Long f : owner.friends) {
			User u = users.get(f);
			reply(c, "UFME", owner.id, u.id, u.imageId, clean(name(u)), subtitle(u));
		}
		reply(c, "UFT", owner.id);
	}

	private List<Update> newestFirst(List<Update> list) {
		Collections.sort(list, new Comparator<Update>() {
			public int compare(Update a, Update b) {
				return a.ts != b.ts ? (a.ts < b.ts ? 1 : -1) : (a.id < b.id ? 1 : a.id > b.id ? -1 : 0);
			}
		});
		return list;
	}

	private void doFG(Conn c, User me, String[] p) {
		String screen = arg(p, 1);
		List<Update> feed = new ArrayList<Update>();
		for (Update up : updates.values()) if (up.author == me.id || me.friends.contains(up.author)) feed.add(up);
		newestFirst(feed);
		for (int i = 0; i < feed.size() && i < 50; i++) reply(c, "OU", screen, record(feed.get(i)));
		reply(c, "FT");
	}

	private void doTU(Conn c, User me, String[] p) {
		String text = rest(p, 1);
		String t = text.trim();
		if (t.length() < 3 || t.length() > 160) {
			warn(c, "Share a thought", "A thought must have 3 to 160 characters.");
			return;
		}
		publish(addUpdate(me, "TU", t));
	}

	private void doPhoto(Conn c, User me, String tag, String[] p) {
		Long imageId = takeUpload(c, arg(p, 2));
		if (imageId == null) return;
		Update up = addUpdate(me, tag, arg(p, 1));
		up.imageId = imageId;
		publish(up);
	}

	private void doPIU(Conn c, User me, String[] p) {
		Long imageId = takeUpload(c, arg(p, 1));
		if (imageId == null) return;
		me.imageId = imageId;
		Update up = addUpdate(me, "PIU", "changed the profile picture");
		up.imageId = imageId;
		publish(up);
	}

	private void doUULG(Conn c, String[] p) {
		String screen = arg(p, 1);
		long uid = Long.parseLong(p[2]);
		int limit = parseInt(arg(p, 3), 10);
		List<Update> list = new ArrayList<Update>();
		for (Update up : updates.values()) if (up.author == uid) list.add(up);
		newestFirst(list);
		for (int i = 0; i < list.size() && i < limit; i++) reply(c, "OU", screen, record(list.get(i)));
		reply(c, "UULT", screen);
	}

	private void doUBG(Conn c, String[] p) {
		User u = users.get(Long.parseLong(p[1]));
		if (u == null) {
			warn(c, "Profile", "This user does not exist.");
			return;
		}
		reply(c, "UB", u.id, u.imageId, clean(name(u)), summary(u));
	}

	private void doUPG(Conn c, String[] p) {
		User u = users.get(Long.parseLong(p[1]));
		if (u == null) return;
		if (online(u)) reply(c, "UP", u.id, 1);
		else if (u.lastSeen > 0) reply(c, "UP", u.id, 0, u.lastSeen);
		else reply(c, "UP", u.id, -1);
	}

	// ---- users outside the friend list -------------------------------------------------------
	private void doGUII(Conn c, String[] p) {
		long id = Long.parseLong(p[2]);
		User u = users.get(id);
		if (u == null) {
			warn(c, "Messages", "This user does not exist.");
			return;
		}
		c.cursors.remove(id);
		reply(c, "GUII", arg(p, 1), u.id, clean(name(u)), u.imageId);
	}

	private void doPBES(User me, String[] p) {
		String mobile = normalize(arg(p, 1), me.country);
		String name = arg(p, 2).trim();
		if (mobile.length() == 0 || name.length() == 0) return;
		contactNames.put(mobile, name);
		User u = findByMobile(mobile);
		if (u != null && !u.registered) u.first = name;
	}

	private void doGUIN(Conn c, User me, String[] p) {
		String mobile = normalize(arg(p, 2), me.country);
		if (mobile.length() < 6) {
			warn(c, "Write message", "That is not a valid mobile number.");
			return;
		}
		if (mobile.equals(me.mobile)) {
			warn(c, "Write message", "That is your own number.");
			return;
		}
		User u = placeholder(mobile);
		reply(c, "GUIN", arg(p, 1), u.id, clean(name(u)), u.imageId);
	}

	// ---- messages ----------------------------------------------------------------------------
	private void doUUMG(Conn c, User me, String[] p) {
		long only = p.length > 2 && p[2].length() > 0 ? Long.parseLong(p[2]) : -1;
		Set<Long> peers = new LinkedHashSet<Long>();
		for (Message m : messages.values())
			if (m.to == me.id && m.status == 0 && !m.held && (only < 0 || m.from == only)) peers.add(m.from);
		for (Long peer : peers) {
			c.cursors.remove(peer);
			reply(c, "UUME", arg(p, 1), peer);
		}
		reply(c, "UUMT", arg(p, 1));
	}

	private void doUMG(Conn c, User me, String[] p) {
		String screen = arg(p, 1);
		long peer = Long.parseLong(p[2]);
		int limit = Math.max(1, parseInt(arg(p, 3), 15));
		Long cursor = c.cursors.get(peer);
		List<Message> list = new ArrayList<Message>();
		for (Message m : messages.values()) {
			boolean mine = m.from == me.id && m.to == peer;
			boolean theirs = m.from == peer && m.to == me.id && !m.held;
			if ((mine || theirs) && (cursor == null || m.id < cursor)) list.add(m);
		}
		List<Message> page = list.subList(Math.max(0, list.size() - limit), list.size());
		if (!page.isEmpty()) c.cursors.put(peer, page.get(0).id);
		for (Message m : page) reply(c, "OUM", screen, m.from, m.to, m.id, m.ts, m.status, m.text);
		reply(c, "UMT", screen);
	}

	/** Relation of me to a non-friend, as the UMFEC prompt types 0-4. */
	private int contactType(User me, User o) {
		if (!o.registered) return me.invited.contains(o.id) ? 4 : 3;
		if (me.reqIn.contains(o.id)) return 1;
		if (me.reqOut.contains(o.id)) return 2;
		return 0;
	}

	private void doUM(Conn c, User me, String[] p) {
		User peer = users.get(Long.parseLong(p[1]));
		String text = rest(p, 3);
		if (peer == null) {
			warn(c, "Messages", "This user does not exist.");
			return;
		}
		Message m = new Message();
		m.id = newId();
		m.from = me.id;
		m.to = peer.id;
		m.ts = now();
		m.text = text;
		m.held = !friends(me, peer);
		messages.put(m.id, m);
		reply(c, "UMA", peer.id, p[2], m.id, m.ts);
		if (m.held) reply(c, "UMFEC", peer.id, contactType(me, peer));
		else push(peer, join("LUM", me.id, peer.id, m.id, m.ts, 0, text));
	}

	private void doReceipt(User me, String tag, String[] p) {
		User peer = users.get(Long.parseLong(p[1]));
		if (peer == null) return;
		int status = tag.equals("UMAD") ? 1 : 2;
		List<Object> f = new ArrayList<Object>();
		f.add(tag);
		f.add(me.id);
		for (int i = 2; i < p.length; i++) {
			Message m = messages.get(Long.parseLong(p[i]));
			if (m == null || m.from != peer.id || m.to != me.id || m.status >= status) continue;
			m.status = status;
			f.add(m.id);
		}
		if (f.size() > 2) push(peer, join(f.toArray()));
	}

	private void doTyping(User me, String tag, String[] p) {
		User peer = users.get(Long.parseLong(p[1]));
		if (peer != null && friends(me, peer)) push(peer, join(tag, me.id));
	}

	// ---- friendship --------------------------------------------------------------------------
	private void doFEC(Conn c, User me, String[] p) {
		String typed = arg(p, 2);
		String mobile = normalize(typed, me.country);
		if (mobile.length() < 6) {
			warn(c, "Add friend", "That is not a valid mobile number.");
			return;
		}
		if (mobile.equals(me.mobile)) {
			info(c, "Add friend", "That is your own number.");
			return;
		}
		User o = findByMobile(mobile);
		int type;
		if (o == null) type = 3;
		else if (friends(me, o)) type = 5;
		else type = contactType(me, o);
		reply(c, "FEC", arg(p, 1), typed, type);
	}

	private void doFAN(Conn c, User me, String[] p) {
		boolean invite = arg(p, 1).equals("1");
		List<String> done = new ArrayList<String>();
		for (int i = 2; i < p.length; i++) {
			String mobile = normalize(p[i], me.country);
			if (mobile.length() < 6 || mobile.equals(me.mobile)) continue;
			User o = findMember(mobile);
			if (o != null) done.add(befriend(me, o));
			else done.add(invite(me, placeholder(mobile)));
		}
		if (joinText(done).length() > 0) info(c, invite ? "Invite" : "Add friend", joinText(done));
	}

	private void doFAI(Conn c, User me, String[] p) {
		User o = users.get(Long.parseLong(p[2]));
		if (o == null || o == me) {
			warn(c, "Add friend", "This user does not exist.");
			return;
		}
		String text = o.registered ? befriend(me, o) : invite(me, o);
		if (text != null) info(c, "Add friend", text);
	}

	static String joinText(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (s == null) continue;
			if (sb.length() > 0) sb.append('\n');
			sb.append(s);
		}
		return sb.toString();
	}

	private String invite(User me, User o) {
		if (me.invited.contains(o.id)) return "You have already invited " + name(o) + ".";
		me.invited.add(o.id);
		o.invitedBy.add(me.id);
		sms("SMS invite to +" + o.mobile + " from " + name(me));
		return "An invitation has been sent to " + name(o) + ".";
	}

	/** Sends a friend request, or accepts the other side's request. Returns the text for the user. */
	private String befriend(User me, User o) {
		if (friends(me, o)) return "You are already friends with " + name(o) + ".";
		if (o.reqOut.contains(me.id)) {
			makeFriends(me, o);
			return null; // FAC says it all
		}
		if (me.reqOut.contains(o.id)) return "You have already sent a friend request to " + name(o) + ".";
		me.reqOut.add(o.id);
		o.reqIn.add(me.id);
		push(o, join("UFR", me.id, me.imageId, clean(name(me)), "+" + me.mobile));
		push(me, join("UFBE", o.id));
		return "A friend request has been sent to " + name(o) + ".";
	}

	private void makeFriends(User accepter, User requester) {
		accepter.reqIn.remove(requester.id);
		accepter.reqOut.remove(requester.id);
		requester.reqIn.remove(accepter.id);
		requester.reqOut.remove(accepter.id);
		accepter.friends.add(requester.id);
		requester.friends.add(accepter.id);
		for (Message m : messages.values())
			if (m.held && (m.from == accepter.id && m.to == requester.id || m.from == requester.id && m.to == accepter.id)) m.held = false;
		push(accepter, join("FAC", requester.id, requester.imageId, clean(name(requester)), subtitle(requester)));
		push(requester, join("FAC", accepter.id, accepter.imageId, clean(name(accepter)), subtitle(accepter)));
		Notice n = notify(requester, accepter, "FA", "accepted your friend request.");
		push(requester, join("LN", summary(n)));
		Update up = addUpdate(accepter, "FAU", "is now friends with " + name(requester));
		up.other = requester.id;
		publish(up);
	}

	private void doFRI(Conn c, User me, String[] p) {
		long rid = Long.parseLong(p[1]);
		me.reqIn.remove(rid);
		User r = users.get(rid);
		if (r != null) r.reqOut.remove(me.id);
		reply(c, "FRC", rid);
	}

	private void doFBI(Conn c, User me, String[] p) {
		User f = users.get(Long.parseLong(p[1]));
		if (f == null || !friends(me, f)) {
			warn(c, "Remove friend", "You are not friends with this user.");
			return;
		}
		me.friends.remove(f.id);
		f.friends.remove(me.id);
		push(me, join("FBC", f.id));
		push(f, join("FBR", me.id));
	}

	/**
	 * Phone-book search (the request Defaults sends): FFPBS|number|number... with the numbers as the
	 * phone book holds them. Each member found who is not yet a friend: FFPBSE||id|image|name|+number
	 * (the app sends that number back in FAN); none: FFPBSER||text; then FFPBST.
	 */
	private void doFFPBS(Conn c, User me, String[] p) {
		Set<Long> found = new LinkedHashSet<Long>();
		for (int i = 1; i < p.length; i++) {
			User u = findMember(normalize(p[i], me.country));
			if (u == null || u == me || friends(me, u) || !found.add(u.id)) continue;
			reply(c, "FFPBSE", "", u.id, u.imageId, clean(name(u)), "+" + u.mobile);
		}
		if (found.isEmpty()) reply(c, "FFPBSER", "", "None of your contacts are members yet. You can invite them.");
		reply(c, "FFPBST");
	}

	// ---- notifications and comments ----------------------------------------------------------
	private List<Notice> noticesOf(User me, boolean unreadOnly) {
		List<Notice> list = new ArrayList<Notice>();
		for (int i = notices.size() - 1; i >= 0; i--) {
			Notice n = notices.get(i);
			if (n.to == me.id && (!unreadOnly || !n.read)) list.add(n);
		}
		return list;
	}

	private void doUNNLG(Conn c, User me, String[] p) {
		for (Notice n : noticesOf(me, true)) {
			reply(c, "ON", arg(p, 1), summary(n));
			n.read = true;
		}
		reply(c, "UNNLT");
	}

	private void doUNLG(Conn c, User me, String[] p) {
		int limit = parseInt(arg(p, 2), 10);
		List<Notice> list = noticesOf(me, false);
		for (int i = 0; i < list.size() && i < limit; i++) reply(c, "ON", arg(p, 1), summary(list.get(i)));
		for (Notice n : list) n.read = true; // the app sets its unread count to 0 on UNLT
		reply(c, "UNLT");
	}

	private String commentLine(Comment k) {
		User a = users.get(k.author);
		Update up = updates.get(k.updateId);
		return join(up.author, up.id, k.id, a.id, a.imageId, clean(name(a)), k.ts, k.text);
	}

	private void doUUCLG(Conn c, String[] p) {
		String screen = arg(p, 1);
		Update up = updates.get(Long.parseLong(p[3]));
		if (up != null) for (Long k : up.comments) reply(c, "OUUC", screen, commentLine(comments.get(k)));
		reply(c, "UUCLT", screen, arg(p, 2), arg(p, 3));
	}

	private void doUUG(Conn c, String[] p) {
		Update up = updates.get(Long.parseLong(p[3]));
		if (up == null) {
			warn(c, "Comments", "This update no longer exists.");
			return;
		}
		reply(c, "OU", arg(p, 1), record(up));
	}

	private void doUUC(Conn c, User me, String[] p) {
		Update up = updates.get(Long.parseLong(p[2]));
		String text = rest(p, 3);
		if (up == null || up.action.equals("CU")) {
			warn(c, "Comments", "This update no longer exists.");
			return;
		}
		if (text.trim().length() == 0) return;
		User owner = users.get(up.author);
		Set<Long> earlier = new LinkedHashSet<Long>();
		for (Long k : up.comments) earlier.add(comments.get(k).author);
		Comment k = new Comment();
		k.id = newId();
		k.updateId = up.id;
		k.author = me.id;
		k.ts = now();
		k.text = text;
		comments.put(k.id, k);
		up.comments.add(k.id);
		// LUUC to everyone who can see the update, the commenter and earlier commenters.
		Set<Long> audience = new LinkedHashSet<Long>();
		audience.add(me.id);
		audience.add(owner.id);
		audience.addAll(owner.friends);
		audience.addAll(earlier);
		String line = join("LUUC", commentLine(k));
		for (Long id : audience) push(users.get(id), line);
		// Notifications to the owner and earlier commenters.
		Set<Long> told = new LinkedHashSet<Long>();
		told.add(owner.id);
		told.addAll(earlier);
		told.remove(me.id);
		String what = up.action.equals("TU") ? "thought" : up.action.equals("FAU") ? "update" : "photo";
		for (Long id : told) {
			User to = users.get(id);
			String text2 = (to == owner ? "commented on your " + what : "also commented on " + name(owner) + "'s " + what) + ": " + text;
			Notice n = notify(to, me, "UUC", text2);
			n.ownerId = owner.id;
			n.updateId = up.id;
			n.updateType = up.action;
			n.commentId = k.id;
			push(to, join("LN", summary(n)));
		}
		if (owner != me) {
			Update cu = addUpdate(me, "CU", text);
			cu.other = owner.id;
			cu.targetId = up.id;
			cu.targetAction = up.action;
			cu.commentId = k.id;
			publish(cu);
		}
	}

	// ---- profile -----------------------------------------------------------------------------
	private static boolean isProfileField(String f) {
		for (String s : PROFILE_FIELDS) if (s.equals(f)) return true;
		return false;
	}

	private void doPFG(Conn c, User me, String[] p) {
		String field = arg(p, 2);
		String v = me.draft.containsKey(field) ? me.draft.get(field) : me.profile.get(field);
		reply(c, "PFE", arg(p, 1), field, v == null ? "" : v);
	}

	private void doPFE(Conn c, User me, String[] p) {
		String field = arg(p, 2);
		String value = rest(p, 3).trim();
		if (field.equals("relationshipStatus")) {
			int r = parseInt(value, -1);
			if (r >= 0 && r < RELATIONSHIPS.length) me.draft.put(field, String.valueOf(r));
			return;
		}
		if (field.equals("city")) {
			if (value.length() > 0) me.draft.put(field, value);
			return;
		}
		if (!isProfileField(field)) {
			log(c, "   (unknown profile field " + field + ")");
			return;
		}
		String error = null;
		if (field.equals("firstName")) error = checkName(value, "first name");
		else if (field.equals("lastName")) error = checkName(value, "last name");
		else if (field.equals("birthDate")) error = checkBirthDate(value);
		else if (value.length() > 60) error = "Please use at most 60 characters.";
		if (error == null) {
			me.draft.put(field, value);
			reply(c, "PFEV", arg(p, 1), field, "1");
		} else {
			reply(c, "PFEV", arg(p, 1), field, "0", error);
		}
	}

	static String checkBirthDate(String v) {
		if (v.length() == 0) return null;
		String[] f = split(v, '-');
		if (f.length != 3) return "Please enter a date as year-month-day.";
		int y = parseInt(f[0], -1), m = parseInt(f[1], -1), d = parseInt(f[2], -1);
		Calendar cal = Calendar.getInstance();
		cal.setLenient(false);
		int thisYear = cal.get(Calendar.YEAR);
		try {
			cal.clear();
			cal.set(y, m - 1, d);
			cal.getTime();
		} catch (IllegalArgumentException e) {
			return "That date does not exist.";
		}
		if (y < 1900 || cal.getTimeInMillis() > now()) return "Please enter your real birth date.";
		if (thisYear - y < 13) return "You must be at least 13 years old.";
		return null;
	}

	private void doPEC(Conn c, User me, String[] p) {
		String mode = arg(p, 1);
		boolean changed = !me.draft.isEmpty();
		me.profile.putAll(me.draft);
		me.draft.clear();
		if (me.profile.containsKey("firstName")) me.first = me.profile.get("firstName");
		if (me.profile.containsKey("lastName")) me.last = me.profile.get("lastName");
		if (mode.equals("W")) reply(c, "PEC", "W");
		else reply(c, "PEC", mode, changed ? "Your profile has been saved." : "There were no changes to save.");
	}

	private void doGCIL(Conn c, String[] p) {
		String q = arg(p, 1);
		String home = null;
		if (c.user != null) {
			Country k = findCountry(c.user.country);
			if (k != null) home = k.code;
		}
		List<Object> f = new ArrayList<Object>();
		f.add("CIL");
		f.add(q);
		for (int pass = 0; pass < 2; pass++)
			for (String[] city : cities) {
				boolean local = city[0].equals(home);
				if ((pass == 0) == local && city[1].toLowerCase().startsWith(q.toLowerCase())) f.add(city[1]);
			}
		reply(c, f.toArray());
	}
}
