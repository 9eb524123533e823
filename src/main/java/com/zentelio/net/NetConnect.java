/*
 * Keeps one TCP session and the traffic over it. Connect obtains the shared TcpClient and installs
 * a callback that routes each received frame either into a single capture slot or onto
 * response_queue. It then connects, starts a TcpThreadSending and sends a login through the
 * NetManager singleton. Outgoing RequestMessages pass through call and send into request_queue,
 * and the sending thread is woken for each one. Close_Connection tears all of this down and
 * empties both queues, and callers read responses by polling On_Message.
 */
package com.zentelio.net;

import com.brirenix.pool.Main;
import com.zentelio.utils.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetConnect {
	protected NetConnect() {
	}

	public boolean getStatus() {
		return this.connect_status;
	}

	/**
	 * Returns the connection status, or false if any step throws; the response queue is cleared
	 * first so frames left from an earlier session are not read as replies in this one.
	 */
	public boolean Connect() {
		try {
			if (this.client == null)
				this.client = TcpClient.getInstance();

			this.response_queue.clear();

			this.client
					.setCallBack(new TcpClient.TcpCallBack() {
						@Override
						public void onMessageReceived(int api, byte[] content) {
							try {
								ResponseMessage msg = new ResponseMessage(api,
										content);

								boolean flag = true;
								// The value -100000 turns capture off. The value -2 captures the
								// next message of any api, and any other value captures only that
								// api. The received api is always 0..999, so the reset value -1
								// captures nothing. A captured message is kept out of
								// response_queue.
								if (call_filter != -100000
										&& (call_filter == msg.api || call_filter == -2)) {
									// 如果指定了某个协议则只监听该协议
									call_responsemessage = msg;
									call_filter = -1;
									flag = false;
								}

								if (flag) {
									// 其他协议放到任务队列中处理
									response_queue.add(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onConnectionLost() {
							// Passing false makes Close_Connection forward the loss to the
							// listener set by setCallBackListener.
							Close_Connection(false);
						}
					});

			if (this.client != null)
				this.connect_status = this.client.connect();

			if (this.connect_status) {
				// An earlier sending thread is stopped before a new one starts, so each connection
				// has one sending thread.
				if (this.sending_thread != null)
					this.sending_thread.quit();

				this.sending_thread = new TcpThreadSending(this);
				this.sending_thread.start();
			}
			LogUtils.out("=== tcpclient connect status !!!"
					+ this.connect_status);

			if (this.connect_status) {
				// Login is queued only after the sending thread exists, and it goes out with no
				// callback.
				NetManager.getInstance().login(null);
			}
			return this.connect_status;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public void addRecvMsgListener(SocketCallBack listener) {
		if (listener == null)
			throw new NullPointerException("listener is null");

		// The map is used as a set keyed by the listener itself, so adding the same listener twice
		// keeps one entry.
		recvListeners.put(listener, listener);
	}

	public void removeRecvMsgListener(SocketCallBack listener) {
		recvListeners.remove(listener);
	}

	public Map<SocketCallBack, SocketCallBack> getRecvListeners() {
		return recvListeners;
	}

	// 设置连接状态处理监听器
	public void setCallBackListener(TcpClient.TcpCallBack cb) {
		this.call_back_listener = cb;
	}

	// 关闭连接
	public void Close_Connection(boolean break_link) {
		// Each step checks for null, so calling this twice, or before any Connect, only resets
		// state again.
		if (this.sending_thread != null)
			this.sending_thread.quit();

		this.sending_thread = null;

		try {
			if (this.client != null)
				this.client.close();

			this.client = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.request_queue.clear();
		this.response_queue.clear();
		this.connect_status = false;

		// Callers that shut down on purpose, such as dispose and the receive thread before it
		// reconnects, pass true so the lost-connection listener is not told.
		if (!break_link && call_back_listener != null)
			this.call_back_listener.onConnectionLost();
	}

	public boolean checkNetwork() {
		return true;
	}

	public ResponseMessage On_Message() {
		// Returns null when nothing is waiting; callers poll rather than block.
		return this.response_queue.poll();
	}

	public TcpClient getTcpClient() {
		return this.client;
	}

	public ResponseMessage getResponseMessage() {
		return this.call_responsemessage;
	}

	public void setCallFilters(int filter) {
		this.call_filter = filter;
	}

	/**
	 * The captured frame stays here until read with getResponseMessage or replaced here, so a
	 * caller can clear it before arming a new filter.
	 */
	public void setResponseMessage(ResponseMessage response) {
		this.call_responsemessage = response;
	}

	public void call(boolean resend, boolean quiet,
			long transaction_id, int api, byte[] request,
			SocketCallBack call_back_listener, int time_out) {
		RequestMessage localMessage = new RequestMessage();
		localMessage.api = api;
		localMessage.quiet = quiet;
		localMessage.request = request;
		localMessage.transaction_id = transaction_id;
		localMessage.handle_time_out = resend;
		localMessage.call_back_listener = call_back_listener;
		localMessage.time_time_out = time_out;
		LogUtils.out("add request to queue:  "+api);
		send(localMessage);
	}

	/**
	 * Unlike the overload above, this leaves quiet false and the timeout at TIME_OUT_DEFAULT.
	 */
	public void call(boolean resend, long transaction_id, int api,
			byte[] request, SocketCallBack call_back_listener) {
		RequestMessage localMessage = new RequestMessage();
		localMessage.api = api;
		localMessage.quiet = false;
		localMessage.request = request;
		localMessage.transaction_id = transaction_id;
		localMessage.handle_time_out = resend;
		localMessage.call_back_listener = call_back_listener;
		LogUtils.out("add request to queue:  "+api+"  "+transaction_id);
		send(localMessage);
	}

	public void send(RequestMessage msg) {
		if (!checkNetwork()) {
			return;
		}

		// With no client the connection is closed and a ResponseMessage with api -1 and no content
		// is queued, so a caller polling On_Message sees the failure instead of waiting.
		if (this.client == null) {
			Close_Connection(false);
			this.response_queue.add(new ResponseMessage(-1, null));
			return;
		}

		if (this.sending_thread == null) {
			this.sending_thread = new TcpThreadSending(this);
			this.sending_thread.start();
		}

		// The message is queued before notifyMessage so the woken thread can find it.
		this.request_queue.add(msg);
		this.sending_thread.notifyMessage();
	}

	public static class RequestMessage {
		public int api;
		public boolean handle_time_out = false;
		public boolean quiet = false;
		public int time_time_out = TIME_OUT_DEFAULT;
		public byte[] request;
		public long transaction_id;
		private int resend_count = 0;
		

		SocketCallBack call_back_listener = null;

		public RequestMessage() {
		}

		/**
		 * Does nothing without a listener or when its accept rejects the response api; otherwise
		 * the listener runs later through Main.app, and any exception it throws is printed and
		 * dropped.
		 */
		public void callBack(final ResponseMessage msg) {
			if (call_back_listener==null) {
				return;
			}
			if (call_back_listener.accept(msg.api)) {
				Main.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						try {
							call_back_listener.socketCallBack(
									RequestMessage.this, msg);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
			}
		}

		/**
		 * Each call counts one attempt: with MAX_RESEND_TIME at 3, calls one to three send again
		 * and return true, while the fourth closes the whole connection and returns false. It also
		 * returns false when send throws.
		 */
		public boolean resend() {
			resend_count++;
			if (LogUtils.DEBUG)
				LogUtils.out("=== request message resending " + this.api
						+ " resendcount:" + this.resend_count + " ...");

			if (this.resend_count > MAX_RESEND_TIME) {
				// 请求重发的次数超过最大次数,则关闭连接
				NetManager.getInstance().Close_Connection(false);
				return false;
			}
			try {
				NetManager.getInstance().send(this);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	// 请求超时的最大次数
	private static int MAX_RESEND_TIME = 3;

	public static class ResponseMessage {
		public int api;
		public byte[] content;

		public ResponseMessage(int api, byte[] content) {
			this.api = api;
			this.content = content;
		}
	}

	public interface SocketCallBack {
		public boolean accept(int api);

		public void socketCallBack(RequestMessage request,
				ResponseMessage response) throws Exception;
	}

	private boolean connect_status;

	private TcpClient client;
	private TcpClient.TcpCallBack call_back_listener;
	private TcpThreadSending sending_thread;

	private ConcurrentLinkedQueue<ResponseMessage> response_queue = new ConcurrentLinkedQueue<ResponseMessage>();
	/**
	 * Holds the frame taken by the capture filter until a caller reads or replaces it.
	 */
	ResponseMessage call_responsemessage;
	private int call_filter = -1;
	
	protected final Map<SocketCallBack, SocketCallBack> recvListeners=new ConcurrentHashMap<SocketCallBack, SocketCallBack>();

	/**
	 * Filled by send and cleared by every Close_Connection.
	 */
	public ConcurrentLinkedQueue<RequestMessage> request_queue = new ConcurrentLinkedQueue<RequestMessage>();

	/**
	 * Used as time_time_out by every request built without an explicit timeout.
	 */
	public static final int TIME_OUT_DEFAULT=1000;

}
