// Stand-in for a Shoutcast server, for runs and tests on this machine (see the class comment).
package com.mivorio.dev769632.app969551.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for a Shoutcast (v1) server, for runs and tests on this machine: no real one can be
 * had here. It listens on 127.0.0.1 only, serves an endless MP3 stream of silence at "/" and "/;",
 * and the status page "/7.html" computed from its own state:
 * {@code <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 * Current listeners are the open stream connections, unique listeners their distinct addresses.
 * setStatusPageFailing(true) makes 7.html answer HTTP 500.
 *
 * Run alone: {@code java com.mivorio.dev769632.app969551.stubs.ShoutcastStub [port [song title]]}.
 */
public class ShoutcastStub {

	private static final int STATUS_ONLINE = 1;
	private static final int SAMPLE_RATE = 44100;
	private static final int SAMPLES_PER_FRAME = 1152;
	// MPEG-1 Layer III bitrates in kbit/s, by header index.
	private static final int[] BITRATES = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };

	private final ServerSocket serverSocket;
	private final Set<Socket> openSockets = new HashSet<Socket>();
	private final Map<String, Integer> listenersByAddress = new HashMap<String, Integer>();
	private Thread acceptThread;

	private int currentListeners;
	private int peakListeners;
	private int maxListeners = 32;
	private int bitrate = 128;
	private String songTitle = "";
	private boolean statusPageFailing;
	private int statusPageRequests;

	/**
	 * Binds 127.0.0.1 at once; port 0 takes any free port, which getPort() then reports.
	 */
	public ShoutcastStub(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * The URL a playlist entry of type LIVE_STREAM would hold, e.g. "http://127.0.0.1:8000/;".
	 */
	public String getStreamUrl() {
		return "http://127.0.0.1:" + getPort() + "/;";
	}

	public synchronized ShoutcastStub start() {
		if (acceptThread == null) {
			acceptThread = new Thread(new Runnable() {
				@Override
				public void run() {
					acceptLoop();
				}
			}, "ShoutcastStub-" + getPort());
			acceptThread.setDaemon(true);
			acceptThread.start();
		}
		return this;
	}

	/**
	 * Closes the server and every open connection.
	 */
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		Socket[] sockets;
		synchronized (this) {
			sockets = openSockets.toArray(new Socket[0]);
		}
		for (Socket socket : sockets) {
			closeQuietly(socket);
		}
		Thread thread;
		synchronized (this) {
			thread = acceptThread;
		}
		if (thread != null) {
			try {
				thread.join(2000);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public synchronized void setSongTitle(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * One of the MPEG-1 Layer III bitrates (32 to 320 kbit/s); new stream connections use it.
	 */
	public synchronized void setBitrate(int bitrate) {
		bitrateIndex(bitrate);
		this.bitrate = bitrate;
	}

	public synchronized void setMaxListeners(int maxListeners) {
		this.maxListeners = maxListeners;
	}

	/**
	 * While true, 7.html answers HTTP 500.
	 */
	public synchronized void setStatusPageFailing(boolean failing) {
		this.statusPageFailing = failing;
	}

	/**
	 * How often 7.html was asked for, failing or not.
	 */
	public synchronized int getStatusPageRequests() {
		return statusPageRequests;
	}

	/**
	 * The 7.html page as it would be served now.
	 */
	public synchronized String statusPage() {
		return "<html><body>" + currentListeners + "," + STATUS_ONLINE + "," + peakListeners + "," + maxListeners + ","
			+ listenersByAddress.size() + "," + bitrate + "," + escape(songTitle) + "</body></html>";
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException exception) {
				break;
			}
			synchronized (this) {
				openSockets.add(socket);
			}
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						serve(socket);
					} catch (IOException exception) {
						// The client went away.
					} finally {
						synchronized (ShoutcastStub.this) {
							openSockets.remove(socket);
						}
						closeQuietly(socket);
					}
				}
			}, "ShoutcastStub-client");
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void serve(Socket socket) throws IOException {
		// Request headers are read and dropped, so a client sending Icy-MetaData: 1 gets a plain
		// stream with no icy-metaint header and no inline title blocks. A Shoutcast server, when
		// asked this way, interleaves the song title into the stream.
		String requestLine = readHeaders(socket.getInputStream());
		String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
		String path = parts.length > 1 ? parts[1] : "";
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		OutputStream out = socket.getOutputStream();
		if ("/7.html".equals(path)) {
			serveStatusPage(out);
		}
		else if ("/".equals(path) || "/;".equals(path)) {
			serveStream(socket, out);
		}
		else {
			respond(out, "404 Not Found", "text/html", "<html><body>Not found</body></html>");
		}
	}

	private void serveStatusPage(OutputStream out) throws IOException {
		String page;
		boolean failing;
		synchronized (this) {
			statusPageRequests++;
			failing = statusPageFailing;
			page = statusPage();
		}
		if (failing) {
			respond(out, "500 Internal Server Error", "text/html", "<html><body>Server error</body></html>");
		}
		else {
			respond(out, "200 OK", "text/html", page);
		}
	}

	private void serveStream(Socket socket, OutputStream out) throws IOException {
		String address = socket.getInetAddress().getHostAddress();
		int streamBitrate;
		synchronized (this) {
			streamBitrate = bitrate;
			currentListeners++;
			// maxListeners only appears on 7.html. A real Shoutcast server turns away listeners
			// beyond its maximum, but this stub accepts every connection.
			peakListeners = Math.max(peakListeners, currentListeners);
			Integer count = listenersByAddress.get(address);
			listenersByAddress.put(address, count != null ? count + 1 : 1);
		}
		try {
			// The status line is "HTTP/1.0 200 OK", whereas a Shoutcast v1 server answers a stream
			// request with "ICY 200 OK".
			String headers = "HTTP/1.0 200 OK\r\n"
				+ "Content-Type: audio/mpeg\r\n"
				+ "icy-name: Shoutcast stand-in\r\n"
				+ "icy-br: " + streamBitrate + "\r\n"
				+ "icy-pub: 0\r\n"
				+ "\r\n";
			out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
			byte[] frame = silentFrame(streamBitrate);
			long started = System.nanoTime();
			long frames = 0;
			while (!socket.isClosed()) {
				out.write(frame);
				out.flush();
				frames++;
				// Keep to real time: each frame holds 1152 samples.
				long due = started + frames * SAMPLES_PER_FRAME * 1000000000L / SAMPLE_RATE;
				long wait = (due - System.nanoTime()) / 1000000L;
				if (wait > 0) {
					try {
						Thread.sleep(wait);
					} catch (InterruptedException exception) {
						break;
					}
				}
			}
		} finally {
			synchronized (this) {
				currentListeners--;
				Integer count = listenersByAddress.get(address);
				if (count == null || count <= 1) {
					listenersByAddress.remove(address);
				}
				else {
					listenersByAddress.put(address, count - 1);
				}
			}
		}
	}

	/**
	 * One mono MPEG-1 Layer III frame at 44.1 kHz whose side info is all zero, which decodes as
	 * silence.
	 */
	private static byte[] silentFrame(int bitrate) {
		int index = bitrateIndex(bitrate);
		byte[] frame = new byte[144 * bitrate * 1000 / SAMPLE_RATE];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) (index << 4);
		frame[3] = (byte) 0xC4;
		return frame;
	}

	private static int bitrateIndex(int bitrate) {
		for (int i = 1; i < BITRATES.length; i++) {
			if (BITRATES[i] == bitrate) {
				return i;
			}
		}
		throw new IllegalArgumentException("Not an MPEG-1 Layer III bitrate: " + bitrate);
	}

	/**
	 * Reads the request up to its blank line and returns the request line.
	 */
	private static String readHeaders(InputStream in) throws IOException {
		String requestLine = null;
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				String text = line.toString().trim();
				if (text.isEmpty()) {
					break;
				}
				if (requestLine == null) {
					requestLine = text;
				}
				line.setLength(0);
			}
			else {
				line.append((char) c);
			}
		}
		return requestLine;
	}

	private static void respond(OutputStream out, String status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String headers = "HTTP/1.0 " + status + "\r\n"
			+ "Content-Type: " + contentType + "; charset=utf-8\r\n"
			+ "Content-Length: " + bytes.length + "\r\n"
			+ "Connection: close\r\n"
			+ "\r\n";
		out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (SocketException exception) {
			// Already closed.
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		ShoutcastStub stub = new ShoutcastStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		if (args.length > 1) {
			stub.setSongTitle(args[1]);
		}
		stub.start();
		System.out.println("Shoutcast stand-in: stream " + stub.getStreamUrl() + ", status http://127.0.0.1:" + stub.getPort() + "/7.html");
		Thread.currentThread().join();
	}
}
