// What the stub server makes itself instead of radio stations' own hosts: endless WAV streams with SHOUTcast (ICY)
// metadata, pages that hold a dynamic stream's url, and station images.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class Media {
	static final int METAINT = 8192, BURST_SECONDS = 2, SONG_SECONDS = 30;
	static final Pattern STREAM = Pattern.compile("/stream/(\\d+)(?:\\?(.*))?");

	/**
	 * Serves /stream/{n}[?rate=HZ] on a port of its own, the way SHOUTcast and Icecast answer (HTTP/1.0, lower-case
	 * icy- headers, no length), since com.sun.net.httpserver capitalizes header names and ExoPlayer looks them up
	 * as written.
	 */
	static ServerSocket listen(StubServer server, ExecutorService pool) throws IOException {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		pool.execute(() -> {
			while (server.running) {
				try {
					Socket s = ss.accept();
					pool.execute(() -> serve(s, server));
				} catch (IOException | RejectedExecutionException e) {
					return;
				}
			}
		});
		return ss;
	}

	private static void serve(Socket socket, StubServer server) {
		try (socket) {
			socket.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] request = readLine(in).split(" ");
			boolean icy = false;
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
				if (h.toLowerCase(Locale.ROOT).startsWith("icy-metadata:") && h.substring(13).trim().equals("1")) icy = true;
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			Matcher m = request.length > 1 ? STREAM.matcher(request[1]) : null;
			if (m == null || !m.matches()) {
				out.write("HTTP/1.0 404 Not Found\r\ncontent-length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				return;
			}
			int n = Integer.parseInt(m.group(1));
			String rateParam = StubServer.query(m.group(2)).get("rate");
			int rate = Math.max(4000, Math.min(48000, rateParam != null ? Integer.parseInt(rateParam) : 8000));
			out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/wav\r\nicy-name: Stub stream " + n + "\r\nicy-br: " + rate * 16 / 1000
					+ (icy ? "\r\nicy-metaint: " + METAINT : "") + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			if (!"HEAD".equals(request[0])) stream(out, n, rate, icy, server);
		} catch (IOException | RuntimeException e) {
			// the client went away or sent no request
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') sb.append((char) c);
		return sb.toString();
	}

	/**
	 * A 16-bit mono PCM WAV of a sine tone whose pitch follows n, with the data size left "unknown" (0xFFFFFFFF),
	 * written about as fast as it plays after a short burst, until the client goes away or the server stops.
	 * With icy, metadata blocks follow every METAINT audio bytes: the title when it changes, else an empty block.
	 */
	private static void stream(OutputStream out, int n, int rate, boolean icy, StubServer server) throws IOException {
		double freq = 220 * Math.pow(2, (n % 24) / 12.0);
		int untilMeta = METAINT;
		String lastTitle = null;
		long sample = 0, start = System.nanoTime();
		byte[] audio = header(rate);
		while (server.running) {
			for (int off = 0; off < audio.length; ) {
				int len = icy ? Math.min(untilMeta, audio.length - off) : audio.length - off;
				out.write(audio, off, len);
				off += len;
				if (icy && (untilMeta -= len) == 0) {
					String title = "Artist " + n + " - Song " + (sample / ((long) rate * SONG_SECONDS) + 1);
					out.write(metadata(title.equals(lastTitle) ? null : "StreamTitle='" + title + "';"));
					lastTitle = title;
					untilMeta = METAINT;
				}
			}
			out.flush();
			long aheadMs = sample * 1000 / rate - BURST_SECONDS * 1000 - (System.nanoTime() - start) / 1_000_000;
			if (aheadMs > 0) {
				try {
					Thread.sleep(aheadMs);
				} catch (InterruptedException e) {
					return;
				}
			}
			// the next 100 ms of tone
			ByteBuffer b = ByteBuffer.allocate(rate / 10 * 2).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < rate / 10; i++, sample++)
				b.putShort((short) (Math.sin(2 * Math.PI * freq * sample / rate) * 8000));
			audio = b.array();
		}
	}

	private static byte[] header(int rate) {
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		h.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
		h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF);
		return h.array();
	}

	// A length byte counting 16-byte blocks, then the text padded with zeros.
	private static byte[] metadata(String text) {
		byte[] t = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		int blocks = (t.length + 15) / 16;
		byte[] m = new byte[1 + blocks * 16];
		m[0] = (byte) blocks;
		System.arraycopy(t, 0, m, 1, t.length);
		return m;
	}

	/** A station's web page holding its current stream url, a fresh token each time, as dynamicScripts' func finds it. */
	static String dynamicPage(String streamBase, int n, Random random) {
		String url = streamBase + "/stream/" + n + "?token=" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		return "<html>\n<head><title>Station " + n + " live</title></head>\n<body>\n<h1>Listen live</h1>\n"
				+ "<div id=\"player\" data-stream=\"" + url + "\"></div>\n</body>\n</html>\n";
	}

	/** A 48x48 PNG: a light disc on a square whose colour follows the station id. */
	static byte[] png(long id) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((id * 0.137f) % 1f, 0.7f, 0.8f));
		g.fillRect(0, 0, 48, 48);
		g.setColor(new Color(255, 255, 255, 160));
		g.fillOval(12, 12, 24, 24);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
