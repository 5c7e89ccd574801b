/*
 * Stand-in for the servers the app's fixed addresses name and that can't be had here, on one
 * loopback port (127.0.0.1 only):
 *  - the version server (SysConstants.GET_VERSION_URL, read by HomeActivity/AboutActivity.getVersionByGet),
 *  - the BLC log upload server (ServerUrls uplog url, UserManager.uploadLog -> postEncrypted),
 *  - the BLC log config server (ServerUrls test url "?c=9001", UserManager.getLogConfig -> postXorData),
 *  - the music service (HttpPost.testPost, key from WoConfig's encryptionkey),
 *  - a plain file server for every other GET (images, lyrics, web app files; HttpPost.testPostListen/testPostlrc).
 * Start: java stubs/server/StandInServer.java <port> <webroot-folder> [settings.properties]
 * Settings (java.util.Properties): uid, loglimit, logmode (log config answer), wokey (music client key);
 * <webroot>/settings.properties, read at each log config request when present, overrides uid, loglimit, logmode.
 * Every answer carries Content-Length (HttpTransferTask rejects a body without it).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
	static Path root;
	static final Properties settings = new Properties();
	static final Pattern LOG = Pattern.compile("<log>(.*?)</log>", Pattern.DOTALL);
	static final Pattern LEAF = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java StandInServer.java <port> <webroot-folder> [settings.properties]");
			System.exit(2);
		}
		root = Paths.get(args[1]).toAbsolutePath().normalize();
		Files.createDirectories(root);
		if (args.length > 2) try (Reader r = Files.newBufferedReader(Paths.get(args[2]), StandardCharsets.UTF_8)) { settings.load(r); }
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		System.out.println("StandInServer on http://127.0.0.1:" + args[0] + "/ serving " + root);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
			if ("POST".equals(ex.getRequestMethod())) {
				byte[] body = ex.getRequestBody().readAllBytes();
				String t = q.get("t");
				if (t == null || t.length() < 3) { send(ex, 400, "text/plain", "missing t".getBytes()); return; }
				if (path.endsWith("uplog.aspx")) uplog(ex, body, t);
				else if ("9001".equals(q.get("c")) || path.endsWith("do.aspx")) logConfig(ex, body, t);
				else music(ex, body, t);
			} else if (path.endsWith("getVersion")) {
				file(ex, root.resolve("version.json"));
			} else if (path.equals("/received-logs")) {
				Path p = root.resolve("received-logs.txt");
				send(ex, 200, "text/plain; charset=utf-8", Files.exists(p) ? Files.readAllBytes(p) : new byte[0]);
			} else {
				file(ex, root.resolve(path.substring(1)).normalize());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 400, "text/plain", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Body = gzip(DES(xml, key)), key = five zero bytes + last three chars of t; answer DES(key) of the response xml. */
	static void uplog(HttpExchange ex, byte[] body, String t) throws Exception {
		byte[] key = desKey(new byte[5], t);
		String xml = new String(des(Cipher.DECRYPT_MODE, gunzip(body), key), StandardCharsets.UTF_8);
		List<String> logs = new ArrayList<>();
		for (Matcher m = LOG.matcher(xml); m.find(); ) logs.add(unescape(m.group(1)));
		synchronized (StandInServer.class) {
			StringBuilder sb = new StringBuilder();
			for (String log : logs) sb.append(log).append('\n');
			Files.write(root.resolve("received-logs.txt"), sb.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><status>success</status><descinfo>"
				+ logs.size() + " logs received</descinfo></response>";
		send(ex, 200, "application/octet-stream", des(Cipher.ENCRYPT_MODE, answer.getBytes(StandardCharsets.UTF_8), key));
	}

	/** Body = xor(gzip(xml), bytes of t + body length); answered the same way from the settings. */
	static void logConfig(HttpExchange ex, byte[] body, String t) throws Exception {
		byte[] plain = xor(body, (t + body.length).getBytes());
		if (plain == null) throw new IOException("xor key longer than body");
		String xml = new String(gunzip(plain), StandardCharsets.UTF_8);
		System.out.println("log config request: " + xml);
		Properties s = new Properties(settings); // <webroot>/settings.properties, when present, overrides for this answer
		Path sp = root.resolve("settings.properties");
		if (Files.exists(sp)) try (Reader r = Files.newBufferedReader(sp, StandardCharsets.UTF_8)) { s.load(r); }
		String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><status>000000</status><descinfo>ok</descinfo>"
				+ "<uid>" + s.getProperty("uid", "stand-in-uid") + "</uid>"
				+ "<loglimit>" + s.getProperty("loglimit", "100") + "</loglimit>"
				+ "<logmode>" + s.getProperty("logmode", "1") + "</logmode></response>";
		byte[] gz = gzip(answer.getBytes(StandardCharsets.UTF_8));
		send(ex, 200, "application/octet-stream", xor(gz, (t + gz.length).getBytes()));
	}

	/** Body = DES(xml, WoConfig key + last three chars of t); answered with one plain line: the request's leaf elements as name=value joined by '&'. */
	static void music(HttpExchange ex, byte[] body, String t) throws Exception {
		byte[] key = (settings.getProperty("wokey", "XXXXX") + t.substring(t.length() - 3)).getBytes();
		String xml = new String(des(Cipher.DECRYPT_MODE, body, key), StandardCharsets.UTF_8);
		StringJoiner line = new StringJoiner("&");
		for (Matcher m = LEAF.matcher(xml); m.find(); ) line.add(m.group(1) + "=" + unescape(m.group(2)));
		send(ex, 200, "text/plain; charset=utf-8", (line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	static void file(HttpExchange ex, Path p) throws IOException {
		if (!p.startsWith(root) || !Files.isRegularFile(p)) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
		String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
		String ext = n.substring(n.lastIndexOf('.') + 1);
		String type = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
				"html", "text/html; charset=utf-8", "htm", "text/html; charset=utf-8", "js", "application/javascript",
				"css", "text/css", "json", "application/json; charset=utf-8", "mp3", "audio/mpeg")
				.getOrDefault(ext, ext.matches("txt|lrc|xml") ? "text/plain; charset=utf-8" : "application/octet-stream");
		send(ex, 200, type, Files.readAllBytes(p));
	}

	// length -1 sends "Content-Length: 0"; 0 would mean chunked
	static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(data); }
	}

	static byte[] desKey(byte[] prefix, String t) {
		byte[] key = Arrays.copyOf(prefix, 8);
		for (int i = 0; i < 3; i++) key[5 + i] = (byte) t.charAt(t.length() - 3 + i);
		return key;
	}

	// DES/ECB/PKCS7Padding on the app side; PKCS5 is the same for 8-byte blocks
	static byte[] des(int mode, byte[] data, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "DES"));
		return c.doFinal(data);
	}

	// as GzipUtils.xor: only the first key.length bytes are changed; null when the key is longer than the data
	static byte[] xor(byte[] data, byte[] key) {
		if (key.length == 0 || key.length > data.length) return null;
		for (int i = 0; i < key.length; i++) data[i] ^= key[i];
		return data;
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream g = new GZIPOutputStream(bos)) { g.write(data); }
		return bos.toByteArray();
	}

	static byte[] gunzip(byte[] data) throws IOException {
		try (GZIPInputStream g = new GZIPInputStream(new ByteArrayInputStream(data))) { return g.readAllBytes(); }
	}

	static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
