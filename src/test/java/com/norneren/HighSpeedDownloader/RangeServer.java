package com.norneren.HighSpeedDownloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small http server on 127.0.0.1 that serves one file under any path and answers Range
 * requests. It records the Range header of every request, can drop connections, answer with
 * another status, and hold the bodies of the range downloads (not of the header requests, which
 * come from the Apache client) after their first 8 KB until it is opened.
 */
public class RangeServer {
	public final byte[] data;
	public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	public final AtomicInteger drops = new AtomicInteger();
	public final AtomicInteger held = new AtomicInteger();
	public volatile int status;
	private volatile CountDownLatch _gate = new CountDownLatch(0);
	private final ServerSocket _socket;

	public RangeServer(int size) throws IOException {
		data = new byte[size];
		new Random(size).nextBytes(data);
		_socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket client = _socket.accept();
						new Thread(new Runnable() {
							public void run() {
								_serve(client);
							}
						}).start();
					}
				} catch (IOException e) {
					// stopped
				}
			}
		}).start();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + _socket.getLocalPort() + "/" + name;
	}

	public void hold() {
		_gate = new CountDownLatch(1);
	}

	public void open() {
		_gate.countDown();
	}

	/** Lets the held bodies go on and holds those that come later. */
	public void releaseHeld() {
		CountDownLatch held = _gate;
		hold();
		held.countDown();
	}

	public void stop() throws IOException {
		open();
		_socket.close();
	}

	private void _serve(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			String range = null, agent = "";
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
				String lower = line.toLowerCase();
				if (lower.startsWith("range:")) {
					range = line.substring(6).trim();
				} else if (lower.startsWith("user-agent:")) {
					agent = line.substring(11).trim();
				}
			}
			ranges.add(range);
			if (drops.getAndDecrement() > 0) {
				return;
			}
			OutputStream out = client.getOutputStream();
			if (status != 0) {
				out.write(("HTTP/1.1 " + status + " Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				return;
			}
			int start = 0, end = data.length - 1;
			String head = "HTTP/1.1 200 OK\r\n";
			if (range != null) {
				String[] bytes = range.substring("bytes=".length()).split("-");
				start = Integer.parseInt(bytes[0]);
				end = Math.min(Integer.parseInt(bytes[1]), end);
				head = "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + end + "/" + data.length + "\r\n";
			}
			int length = end - start + 1;
			out.write((head + "Content-Length: " + length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			int first = Math.min(length, 8192);
			out.write(data, start, first);
			out.flush();
			if (first < length && !agent.startsWith("Apache")) {
				held.incrementAndGet();
				_gate.await();
				held.decrementAndGet();
			}
			out.write(data, start + first, length - first);
			out.flush();
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
