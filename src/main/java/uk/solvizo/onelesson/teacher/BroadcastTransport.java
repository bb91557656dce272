/*
 * Sends one HTTP request per call to the board's broadcast path with the auth header, broadcast id
 * and content type, and returns the body of a 2xx reply, capped at 512 KiB. Other statuses become
 * Failure carrying the code. Open non-stop connections are registered so that cancel can
 * disconnect them. After cancel, each later non-stop request ends with InterruptedException, while
 * stop requests still run, with shorter timeouts.
 */
package uk.solvizo.onelesson.teacher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class BroadcastTransport {

	interface Connections { HttpURLConnection open(String path) throws IOException; }
	static final class Failure extends IOException { final int status; Failure(int s) { status = s; } }

	private final String header, token;
	private final Connections connections;
	private final Set<HttpURLConnection> requests = Collections.newSetFromMap(new ConcurrentHashMap<>());
	private volatile boolean cancelled;

	BroadcastTransport(String header, String token, Connections connections) {
		this.header = header; this.token = token; this.connections = connections;
	}

	BroadcastTransport(String boardId, String header, String token) {
		this(OriginPolicy.serverOrigin, boardId, header, token);
	}

	BroadcastTransport(String base, String boardId, String header, String token) {
		// Opens base + /api/boards/{boardId}/broadcast + path. The first constructor accepts any
		// opener instead.
		this(header, token, path -> (HttpURLConnection) new URL(base + "/api/boards/" + boardId + "/broadcast" + path).openConnection());
	}

	byte[] request(String path, String method, byte[] body, String type, String id) throws Exception {
		boolean stop = path.equals("/stop") && method.equals("POST");
		// A stop request runs even when interrupted; the interrupt flag is restored afterwards.
		boolean pendingInterrupt = stop && Thread.interrupted();
		HttpURLConnection connection = null;
		try {
			if (!stop && (Thread.currentThread().isInterrupted() || cancelled)) throw new InterruptedException();
			connection = connections.open(path);
			// Redirects are not followed, so a 3xx reply fails the 2xx check and becomes Failure.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(stop ? 4000 : 8000);
			connection.setReadTimeout(stop ? 6000 : 12000);
			connection.setRequestMethod(method);
			connection.setRequestProperty(header, token);
			connection.setRequestProperty("x-broadcast-id", id);
			connection.setRequestProperty("Content-Type", type);
			if (!stop) requests.add(connection);
			// Checked again after registration, so a cancel that runs between the first check and
			// add still stops this request.
			if (cancelled && !stop) throw new InterruptedException();
			if (body != null) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream stream = connection.getOutputStream()) { stream.write(body); }
			}
			int status = connection.getResponseCode();
			// A cancel during the exchange throws away the result even if a reply arrived.
			if (cancelled && !stop) throw new InterruptedException();
			if (status < 200 || status >= 300) throw new Failure(status);
			ByteArrayOutputStream collected = new ByteArrayOutputStream();
			try (InputStream input = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int read; (read = input.read(buffer)) != -1; ) {
					if (collected.size() + read > 512 * 1024) throw new IOException("廣播回應過大");
					collected.write(buffer, 0, read);
				}
			}
			return collected.toByteArray();
		} finally {
			// Runs on success and on failure, so no connection stays registered.
			if (connection != null) { requests.remove(connection); connection.disconnect(); }
			if (pendingInterrupt) Thread.currentThread().interrupt();
		}
	}

	void cancel() {
		cancelled = true;
		for (HttpURLConnection connection : requests) connection.disconnect();
	}
}
