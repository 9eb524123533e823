/*
 * Runs a sender thread that takes requests from the shared NetConnect request queue one at a time,
 * frames them and writes them to the TCP client. It peeks at the head and removes a request only
 * after its send and any response wait finish, so a request stays queued while it is in flight.
 * When the queue is empty the thread waits on a private lock until notifyMessage or quit wakes it.
 * Requests with a listener poll for a response every 100 ms, and a timeout either reports a
 * failure code or reconnects the socket.
 */
package com.zentelio.net;

import com.brirenix.pool.Main;
import com.zentelio.utils.LogUtils;
import com.zentelio.utils.Utils;

public class TcpThreadSending extends Thread {

    /**
     * Static, so it is shared by every sender instance: it counts unhandled timeouts since the
     * last completed request and survives this thread ending after a reconnect.
     */
    private static int SOCKET_RESTART_TIME = 0;
    private volatile boolean running = true;
	/**
	 * An empty array used only as the monitor for wait and notify.
	 */
	private byte[] lock = new byte[0];
	private NetConnect communication;

	public TcpThreadSending(NetConnect co) {
		this.communication = co;
	}

	/**
	 * Clearing the flag before notifying makes a thread that is waiting recheck the flag and leave
	 * the loop.
	 */
	public void quit() {
		running = false;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public void notifyMessage()  {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
        try {
            while (running) {

                // 检测是否有请求需要发送
                NetConnect netConnect = NetManager.getInstance();
                if(netConnect == null) {
                    continue;
                }
                TcpClient tcpClient = netConnect.getTcpClient();
                if(tcpClient == null) {
                    // The connection is closed: the loop ends before anything is sent.
                    running = false;
                    break;
                }
                // Uses peek rather than poll, so a failed send or a reconnect leaves this request
                // at the head of the queue.
                NetConnect.RequestMessage msg = netConnect.request_queue.peek();
                if(msg == null) {
                    synchronized(lock) {
                        try {
                            // Checked again under the lock: a request or quit that came after the
                            // peek has already notified.
                            if(running && netConnect.request_queue.isEmpty())
                                lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }


                // 有需要回调的接口，清空上次回调数据
                if(msg.call_back_listener != null) {
                    // Responses are filtered by api + 100 (api 5 accepts 105), and the old
                    // response is cleared so the wait below cannot pick up a stale reply.
                    netConnect.setCallFilters(msg.api + 100);
                    netConnect.setResponseMessage(null);
                }

                // 根据数据头标识数据类型并发送数据
                byte[] api_bts = Utils.intToByteArray(msg.api);
                byte[] transaction_id_bts = Utils.longToByteArray(msg.transaction_id);
                // The frame is the api bytes, then the transaction id bytes, then the request
                // body.
                byte[] frame = new byte[api_bts.length + transaction_id_bts.length + msg.request.length];
                System.arraycopy(api_bts, 0, frame, 0, api_bts.length);
                System.arraycopy(transaction_id_bts, 0, frame, api_bts.length, transaction_id_bts.length);
                System.arraycopy(msg.request, 0, frame, api_bts.length + transaction_id_bts.length, msg.request.length);

				LogUtils.out("send thread to socket: " + msg.api + "  " + msg.transaction_id);
                try {
                    tcpClient.send(frame);
                } catch (Exception e) {
                    e.printStackTrace();
                    // After reconnecting, the break ends this thread with the request still
                    // queued.
                    tryReconnect();
                    break;
                }

                // 需要回调
                if(msg.call_back_listener != null) {
                    // callTime counts 100 ms sleeps: with time_time_out 50, the check 51 > 50
                    // first passes after 51 sleeps, about 5.1 s.
                    int callTime = 0;
                    NetConnect.ResponseMessage callbackMsg = null;
                    while((callbackMsg = netConnect.getResponseMessage()) == null) {
                        if(callTime > msg.time_time_out) {
                            if (LogUtils.DEBUG) {
                                LogUtils.out("== request time out , restart socket? :" + msg.handle_time_out + "  " + msg.api + " " + SOCKET_RESTART_TIME);
                            }

                            // When the caller handles timeouts, the break leads to a -2 callback
                            // and the request is removed.
                            if(!msg.handle_time_out){
                                SOCKET_RESTART_TIME++;
                                // This is the fifth unhandled timeout since the last completed
                                // request, so the connection is closed without reconnecting.
                                if(SOCKET_RESTART_TIME > 4) {
                                    communication.Close_Connection(true);
                                    try {
                                        Main.app.connectFailed();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return;
                                }
                                LogUtils.out("restart tcpclient :" + SOCKET_RESTART_TIME);
                                tryReconnect();
                                return;
                            }
                            break;
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        callTime++;
                    }

                    LogUtils.out("callback: " + callbackMsg);
                    if(callbackMsg != null) {
                        msg.callBack(callbackMsg);
                    } else {
                        msg.callBack(new NetConnect.ResponseMessage(-2, null));
                    }
                }


                // 请求完毕从队列删除此请求
                netConnect.request_queue.poll();
                // A completed request resets the shared timeout count.
                SOCKET_RESTART_TIME = 0;
				LogUtils.out("--- request over!");
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
	}

    /**
     * Closes before connecting so Connect starts from a closed state, and on failure closes again
     * and reports through connectFailed.
     */
    private void tryReconnect() {
        try {
            communication.Close_Connection(true);
            boolean success = communication.Connect();
            if(!success){
                communication.Close_Connection(true);
                try {
                    Main.app.connectFailed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
