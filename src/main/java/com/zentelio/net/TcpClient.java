package com.zentelio.net;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The socket to the game server. The address comes from the system properties pool.server.host
 * and pool.server.port, by default this machine's loopback at port 7654. Each frame sent is
 * prefixed with its length (4 bytes, big-endian).
 */
public class TcpClient {

	/**
	 * In milliseconds, and used for the connect only.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	private static TcpClient instance;

	public static synchronized TcpClient getInstance() {
		if (instance == null)
			instance = new TcpClient();
		return instance;
	}

	public interface TcpCallBack {
		void onMessageReceived(int api, byte[] content);

		void onConnectionLost();
	}

	private TcpCallBack callBack;
	private Socket socket;
	private DataOutputStream out;
	private TcpThreadReceiving receiving;

	public void setCallBack(TcpCallBack cb) {
		this.callBack = cb;
	}

	public synchronized boolean connect() {
		Socket s = new Socket();
		try {
			// Integer.getInteger falls back to 7654 when the property is missing or not a number.
			s.connect(new InetSocketAddress(System.getProperty("pool.server.host", "127.0.0.1"),
					Integer.getInteger("pool.server.port", 7654)), CONNECT_TIMEOUT);
			out = new DataOutputStream(s.getOutputStream());
			socket = s;
			// The callback is passed as it is at this point, so set it before connecting.
			receiving = new TcpThreadReceiving(NetManager.getInstance(),
					new BufferedInputStream(s.getInputStream()), s, callBack);
			receiving.start();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				// The new socket is closed and false returned when the connect or stream setup
				// fails.
				s.close();
			} catch (IOException e1) {
			}
			return false;
		}
	}

	/**
	 * connect must have succeeded first. Synchronized so frames sent from several threads do not
	 * interleave. Example: a 5-byte frame goes out as 00 00 00 05, then its 5 bytes.
	 */
	public synchronized void send(byte[] frame) throws IOException {
		out.writeInt(frame.length);
		out.write(frame);
		out.flush();
	}

	/** The receiving thread is told to quit first, so the closed socket is not taken for a lost connection. */
	public synchronized void close() throws IOException {
		if (receiving != null)
			receiving.quit();
		receiving = null;
		if (socket != null)
			socket.close();
		socket = null;
	}
}
