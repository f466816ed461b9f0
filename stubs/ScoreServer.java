import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the game's score server (not part of the game): answers the upload screen's
 * GET http://scores.example/submit?code=... on this machine. The game keeps its URL; the JVM
 * setting -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT sends the request here.
 * The reply is "O" when the code decodes and its check byte is right, else "X".
 * Usage: java ScoreServer [PORT] (default 8099; 0 picks a free port). Runs until stopped.
 */
public final class ScoreServer {

	/** createCode's byte order: character pair j holds byte ORDER[j]. */
	private static final byte[] ORDER = { 4, 1, 5, 0, 8, 6, 2, 3, 7 };

	private ScoreServer() {
	}

	public static void main(String[] args) throws IOException {
		HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("score server stand-in on port " + s.getAddress().getPort());
	}

	/** Starts the server on 127.0.0.1:port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/submit", ex -> {
			String q = ex.getRequestURI().getRawQuery();
			String code = q != null && q.startsWith("code=") ? q.substring(5) : "";
			byte[] arr = decode(code);
			boolean ok = arr != null && arr[8] == (byte) GraphicsUtil.checksum(arr, 0, 8);
			if (ok) {
				int score = (arr[0] & 255) | (arr[1] & 255) << 8 | (arr[2] & 255) << 16;
				int id = (arr[3] & 255) | (arr[4] & 255) << 8 | (arr[5] & 255) << 16 | (arr[6] & 255) << 24;
				System.out.println("accepted " + code + ": score " + score + ", id " + id);
			} else {
				System.out.println("refused " + code);
			}
			byte[] body = (ok ? "O" : "X").getBytes("US-ASCII");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		s.start();
		return s;
	}

	/** The 9 bytes of an 18-character code (P..Y = 0..9, A..F = 10..15, high nibble first), or null. */
	static byte[] decode(String code) {
		if (code.length() != 2 * ORDER.length) {
			return null;
		}
		byte[] arr = new byte[ORDER.length];
		for (int j = 0; j < ORDER.length; j++) {
			int hi = digit(code.charAt(2 * j));
			int lo = digit(code.charAt(2 * j + 1));
			if (hi < 0 || lo < 0) {
				return null;
			}
			arr[ORDER[j]] = (byte) (hi << 4 | lo);
		}
		return arr;
	}

	private static int digit(char c) {
		if (c >= 'P' && c <= 'Y') {
			return c - 'P';
		}
		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		return -1;
	}
}
