/*
 * Feeds TcpThreadReceiving two frames from an in-memory stream and checks that the frame with api
 * 1000 is dropped along with its whole body, while the next frame, api 123, still reaches the
 * callback intact.
 */
package com.zentelio.net;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The receiving thread reads frames as the server writes them: [length = 4 + body][api][body]. */
@RunWith(RobolectricTestRunner.class)
public class TcpThreadReceivingTest {

	@Test
	public void frameWithAnApiOutOfRangeIsSkippedWhole() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The length counts the 4-byte api plus the body, so it is 7 here; the reader must consume
		// exactly 3 body bytes for the next frame to line up.
		out.writeInt(4 + 3);
		out.writeInt(1000);
		out.write(new byte[] { 1, 2, 3 });
		out.writeInt(4 + 2);
		out.writeInt(123);
		out.write(new byte[] { 4, 5 });
		List<Integer> apis = new ArrayList<>();
		List<byte[]> bodies = new ArrayList<>();
		// Calling run() directly keeps the callbacks on the test thread, so the lists need no
		// locking and are complete when the asserts run.
		new TcpThreadReceiving(null, new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray())),
				new Socket(), new TcpClient.TcpCallBack() {
					public void onMessageReceived(int api, byte[] content) {
						apis.add(api);
						bodies.add(content);
					}

					public void onConnectionLost() {
					}
				}).run();
		assertEquals(List.of(123), apis);
		assertArrayEquals(new byte[] { 4, 5 }, bodies.get(0));
	}
}
