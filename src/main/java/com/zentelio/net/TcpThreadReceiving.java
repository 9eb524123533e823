/*
 * Reads length-prefixed frames from the socket in a loop and passes each api code and body to the
 * TcpCallBack. A frame is a 4-byte length, a 4-byte api code, and a body whose size is that length
 * minus 4. At end of stream the thread reports a lost connection. On a read error it closes, tries
 * one reconnect through NetConnect, and stops. On exit it always closes its stream and socket.
 */
package com.zentelio.net;

import com.zentelio.utils.LogUtils;
import com.zentelio.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

public class TcpThreadReceiving extends Thread {

	public TcpThreadReceiving(NetConnect connect, BufferedInputStream br,
			Socket socket, TcpClient.TcpCallBack cb) {
		this.communication = connect;
		this.bufferedReader = br;
		this.socket = socket;
		this.callback = cb;
	}

	private volatile boolean quit = false;

	public void quit() {
		this.quit = true;
	}

	private NetConnect communication;
	private BufferedInputStream bufferedReader;
	private Socket socket;
	private TcpClient.TcpCallBack callback;

	private static final int READ_CHUNK_SIZE = 8192;

	@Override
	public void run() {
		while (!this.quit) {
			try {

				int responseLength;
				byte[] contentLengthBuff = new byte[4];
				int l = 0;
				int n = 0;
				// Loops until four bytes are read or read returns 0 or -1; a negative n below
				// marks end of stream.
				while ((n = this.bufferedReader.read(contentLengthBuff, l, 4 - l)) > 0) {
					l += n;
				}
				if (this.quit)
					break;
				if (n < 0) { // end of stream: the server closed the connection
					callback.onConnectionLost();
					break;
				}
				responseLength = Utils.byteArrayToInt(contentLengthBuff);
				// A length of 12 gives an 8-byte body after the api; lengths under 4 drop only the
				// 4-byte header and the loop goes on.
				final int contentLength = responseLength - 4;

				if (contentLength < 0) {
					continue;
				}

				// 清空缓冲区,用于读取协议号
				for (int i = 0; i < 4; i++)
					contentLengthBuff[i] = 0;

				l = 0;
				while ((n = this.bufferedReader.read(contentLengthBuff, l, 4 - l)) > 0) {
					l += n;
				}

				if (this.quit)
					break;

				int api = Utils.byteArrayToInt(contentLengthBuff);
				// Frames whose api falls outside 0..999 are not delivered; their body is skipped.
				if (api < 0 || api >= 1000) {
					long left = contentLength;
					while (left > 0 && (n = (int) this.bufferedReader.skip(left)) > 0)
						left -= n;
					continue;
				}

				if (contentLength > 0) {
					// 缓冲区随实际收到的数据增长
					byte[] content = new byte[Math.min(contentLength, READ_CHUNK_SIZE)];
					l = 0;
					while (!this.quit) {
						if (l == content.length) {
							if (l == contentLength)
								break;
							// The buffer doubles up to contentLength, so memory grows only as data
							// arrives; a body of 20000 grows from 8192 to 16384 and then to 20000.
							content = Arrays.copyOf(content, (int) Math.min(
									(long) contentLength, (long) l * 2));
						}
						n = this.bufferedReader.read(content, l, content.length - l);
						// A short read ends the body early, and the content is then trimmed to the
						// bytes actually read before delivery.
						if (n <= 0)
							break;
						l += n;
					}
					if (this.quit) {
						break;
					}
					if (l < content.length)
						content = Arrays.copyOf(content, l);
					callback.onMessageReceived(api, content);
				} else {
					callback.onMessageReceived(api, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (!quit) {
						// Closes with break_link true, then tries Connect once; only when that
						// fails is the lost-connection listener told through
						// Close_Connection(false).
						this.communication.Close_Connection(true);
						if (!this.communication.Connect()) {
							this.communication.Close_Connection(false);
						}
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}

				this.quit = true;
				break;
			}
		}
		try {
			this.bufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			this.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogUtils.out("==== thread receiving quit!!!"
				+ Thread.currentThread().toString());
	}
}
