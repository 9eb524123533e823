package com.zentelio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.MessageLite;
import com.zentelio.proto.PoolProto.*;
import com.zentelio.server.StubGameServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The client's requests and the replies it parses, over loopback sockets to the stand-in server. */
public class PoolProtocolTest {

	private StubGameServer server;

	/** Frames as TcpClient and TcpThreadSending write them and TcpThreadReceiving reads them. */
	class Peer {
		final Socket socket;
		final DataOutputStream out;
		final DataInputStream in;

		Peer() throws IOException {
			socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
			socket.setSoTimeout(10000);
			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(socket.getInputStream());
		}

		void send(int api, long txid, MessageLite m) throws IOException {
			byte[] b = m.toByteArray();
			out.writeInt(12 + b.length);
			out.writeInt(api);
			out.writeLong(txid);
			out.write(b);
			out.flush();
		}

		byte[] read(int expectedApi) throws IOException {
			byte[] body = new byte[in.readInt() - 4];
			assertEquals(expectedApi, in.readInt());
			in.readFully(body);
			return body;
		}

		CCPlayer login(String id) throws IOException {
			send(1, 1, CCLoginRequest.newBuilder().setUserId(id).setClientVersion(1).setType(0).build());
			CCLoginResponse r = CCLoginResponse.parseFrom(read(101));
			assertEquals(1, r.getStatus().getStatus());
			assertTrue(Math.abs(r.getCurrTimestamp() - System.currentTimeMillis()) < 5000);
			return r.getPlayer();
		}

	}

	@Before
	public void startServer() throws IOException {
		server = new StubGameServer(0);
		server.start();
	}

	@After
	public void stopServer() throws IOException {
		server.close();
	}

	private void assertRack(CCMatchResponse m) {
		assertEquals(1, m.getStatus().getStatus());
		assertEquals(16, m.getBallPosCount());
		for (int i = 0; i < 16; i++)
			assertEquals(i, m.getBallPos(i).getBallId());
		for (String s : m.getSelfInfo().getSticks().split("#"))
			Integer.parseInt(s); // as Player.init parses it
	}

	@Test
	public void loginThenMatchPairsTwoPlayersAndRelaysTheGame() throws IOException {
		Peer a = new Peer(), b = new Peer();
		a.send(2, 2, CCMatchRequest.newBuilder().setUserId(a.login("alice").getUserId()).setContestType(1).build());
		b.send(2, 2, CCMatchRequest.newBuilder().setUserId(b.login("bob").getUserId()).setContestType(1).build());
		CCMatchResponse ma = CCMatchResponse.parseFrom(a.read(102)), mb = CCMatchResponse.parseFrom(b.read(102));
		assertRack(ma);
		assertEquals(ma.getBallPosList(), mb.getBallPosList());
		assertEquals("bob", ma.getOpponentInfo().getUserId());
		assertEquals("alice", mb.getOpponentInfo().getUserId());
		assertFalse(ma.getOpponentInfo().getIsRobot());
		assertNotEquals(ma.getIsFirst(), mb.getIsFirst());
		assertEquals(900, ma.getSelfInfo().getCoin()); // stake 100 of 1000

		Peer shooter = ma.getIsFirst() ? a : b, other = ma.getIsFirst() ? b : a;
		CCGameData data = CCGameData.newBuilder().setStrength(0.5f).setAimAngle(30).setCamp(-1)
				.addAllBallPos(ma.getBallPosList()).build();
		shooter.send(10, 4242, CCPVPRequest.newBuilder().setUserId("x").setType(5).setRoundState(-1).setData(data).build());
		CCShootResponse shot = CCShootResponse.parseFrom(shooter.read(110));
		assertEquals(4242, shot.getTransactionId());
		assertTrue(shot.getIsAccept());
		CCPVPResponse relay = CCPVPResponse.parseFrom(other.read(103));
		assertEquals(5, relay.getType());
		assertEquals(data, relay.getData());

		shooter.send(9, 5, CCCampRequest.newBuilder().setUserId("x").setCamp(2).build());
		assertEquals(3, CCPVPResponse.parseFrom(other.read(109)).getData().getCamp());
		shooter.send(6, 6, CCExchangeTurnRequest.newBuilder().setUserId("x").setData(data).build());
		assertTrue(CCExchangeTurnResponse.parseFrom(other.read(106)).getIsTurn());

		other.send(5, 7, CCWinRequest.newBuilder().setUserId("x").setWin(0).build());
		other.send(5, 8, CCWinRequest.newBuilder().setUserId("x").setWin(0).build()); // settled once
		CCWinResponse won = CCWinResponse.parseFrom(other.read(105));
		CCWinResponse lost = CCWinResponse.parseFrom(shooter.read(105));
		assertTrue(won.getIsWin());
		assertEquals(180, won.getRewardCoin());
		assertEquals(1080, won.getPlayer().getCoin());
		assertFalse(lost.getIsWin());
		assertEquals(900, lost.getPlayer().getCoin());
		assertEquals(1, lost.getPlayer().getTotalGame());

		// the loser leaves from the result screen: the winner is told, and a rematch finds no partner
		shooter.send(4, 9, CCLeaveRoomRequest.newBuilder().setUserId("x").setType(2).build());
		assertEquals(2, CCLeaveRoomResponse.parseFrom(other.read(104)).getType());
		other.send(7, 10, CCReMatchRequest.newBuilder().setUserId("x").setOppoId("y").build());
		assertEquals(0, CCReMatchResponse.parseFrom(other.read(107)).getStatus().getStatus());
	}

	@Test
	public void loneClientGetsARobotThatHandsTheTurnBack() throws IOException {
		Peer c = new Peer();
		c.send(2, 2, CCMatchRequest.newBuilder().setUserId(c.login("carol").getUserId()).setContestType(1).build());
		CCMatchResponse m = CCMatchResponse.parseFrom(c.read(102));
		assertRack(m);
		assertTrue(m.getOpponentInfo().getIsRobot());
		assertFalse(m.getOpponentInfo().getUserId().isEmpty());
		c.send(10, 77, CCPVPRequest.newBuilder().setUserId("carol").setType(5).build());
		assertEquals(77, CCShootResponse.parseFrom(c.read(110)).getTransactionId());
		c.send(6, 78, CCExchangeTurnRequest.newBuilder().setUserId("carol").build());
		assertTrue(CCExchangeTurnResponse.parseFrom(c.read(106)).getIsTurn());
		c.send(7, 79, CCReMatchRequest.newBuilder().setUserId("carol").setOppoId("r").build());
		assertTrue(CCMatchResponse.parseFrom(c.read(102)).getOpponentInfo().getIsRobot()); // the robot accepts
	}

	@Test
	public void purchasesAreNeverVerifiedButOtherPlayerRequestsAreAnswered() throws IOException {
		Peer p = new Peer();
		p.login("dave");
		p.send(12, 1, CCBuyItemRequest.newBuilder().setUserId("dave").setCount(5000).setChecksum("x")
				.setProductId("coins").setPurchaseToken("t").build());
		CCUpdatePlayerResponse buy = CCUpdatePlayerResponse.parseFrom(p.read(112));
		assertEquals(0, buy.getStatus().getStatus());
		p.send(23, 2, CCHeartbeatRequest.newBuilder().setUserId("device").build());
		p.read(123);
		p.send(16, 3, CCCollectMoneyRequest.newBuilder().setUserId("dave").build());
		assertEquals(1200, CCUpdatePlayerResponse.parseFrom(p.read(116)).getPlayer().getCoin());
		p.send(16, 4, CCCollectMoneyRequest.newBuilder().setUserId("dave").build()); // the bonus is every 2 h
		assertEquals(0, CCUpdatePlayerResponse.parseFrom(p.read(116)).getStatus().getStatus());
		p.send(17, 5, CCUpdatePlayerRequest.newBuilder().setUserId("dave").setIndex(1).build());
		assertEquals("0#1", CCUpdatePlayerResponse.parseFrom(p.read(117)).getPlayer().getSticks());
		p.send(15, 6, CCChangeUserNameRequest.newBuilder().setUserId("dave").setUserName("Dave").build());
		assertEquals(1, CCXResponse.parseFrom(p.read(115)).getStatus().getStatus());
		assertEquals("Dave", p.login("dave").getUserName()); // the record is kept
	}
}
