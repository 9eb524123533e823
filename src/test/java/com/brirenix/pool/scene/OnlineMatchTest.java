package com.brirenix.pool.scene;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brirenix.pool.MainDriver;
import com.brirenix.pool.rules.PVP8Ball;
import com.google.protobuf.MessageLite;
import com.zentelio.model.ItemManager;
import com.zentelio.proto.PoolProto.*;
import com.zentelio.server.StubGameServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The online client through Main against the stand-in server, whose clock runs in real time. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {
	private StubGameServer server;
	private MainDriver d;

	@Before
	public void startServerAndMain() throws Exception {
		server = new StubGameServer(0);
		server.start();
		// Set before Main starts, so the client connects to this server's port.
		System.setProperty("pool.server.port", "" + server.getPort());
		d = MainDriver.start();
		// Real-time waits because the server runs on its own clock. Login is done once the unique
		// id is set.
		assertTrue(d.waitRealUntil(() -> ItemManager.getInstance().getUniqueId() != null, 10000));
	}

	@After
	public void stop() throws Exception {
		// Main finishes before the server closes.
		d.finish();
		server.close();
	}


	/** Menu btvs, then the 100-coin stage: the client enters matching. */
	void enterStage() {
		d.tap(-71, 75);
		// Scene 4 is the stage list. The stage tap moves to matching, scene 2.
		assertEquals(4, d.main.getCurrentSceneId());
		d.tap(-230, 16);
		assertEquals(2, d.main.getCurrentSceneId());
	}

	boolean inPvpGame() {
		return d.main.getCurrentSceneId() == 3 && d.main.game_scene.rule instanceof PVP8Ball;
	}

	/** A profile name that differs from the server's is sent to the server when the player's record comes. */
	@Test
	public void logsInAndIsPairedWithTheRobot() throws Exception {
		ItemManager.getInstance().googlePlayProfileName = "Alice";
		enterStage();
		assertTrue(d.waitRealUntil(this::inPvpGame, 15000));
		assertTrue(ItemManager.is_oppo_robot);
		assertEquals(900, ItemManager.getInstance().getCoin());
		assertEquals("Alice", ItemManager.getInstance().getUserName());
		// A second login with the same user id reads back the stored record, which shows the new
		// name reached the server.
		Opponent same = new Opponent(server.getPort());
		same.send(1, CCLoginRequest.newBuilder().setUserId(ItemManager.getInstance().getUniqueId()).build());
		// Responses come back on the request's api + 100, for example 1 -> 101 and 2 -> 102.
		assertTrue(d.waitRealUntil(() -> same.got.containsKey(101), 3000));
		assertEquals("Alice", CCLoginResponse.parseFrom(same.got.get(101)).getPlayer().getUserName());
		same.socket.close();
	}

	/** A second player on a raw socket, speaking the protocol as the stand-in server frames it. */
	static class Opponent extends Thread {
		final Socket socket;
		final DataOutputStream out;
		final Map<Integer, byte[]> got = new ConcurrentHashMap<>();

		Opponent(int port) throws Exception {
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			out = new DataOutputStream(socket.getOutputStream());
			setDaemon(true);
			start();
		}

		public void run() {
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				while (true) {
					// Incoming frames are length, api, body. The length counts the api int, so the
					// body is length - 4. Only the latest body per api is kept.
					byte[] body = new byte[in.readInt() - 4];
					int api = in.readInt();
					in.readFully(body);
					got.put(api, body);
				}
			} catch (Exception e) {
			}
		}

		void send(int api, MessageLite m) throws Exception {
			byte[] b = m.toByteArray();
			// Outgoing frames also carry an 8-byte time, so the length is 4 + 8 + body. A 20-byte
			// message is sent as 32.
			out.writeInt(12 + b.length);
			out.writeInt(api);
			out.writeLong(System.currentTimeMillis());
			out.write(b);
			out.flush();
		}
	}

	static int type(byte[] pvp) {
		try {
			return CCPVPResponse.parseFrom(pvp).getType();
		} catch (Exception e) {
			// -1 instead of throwing, so a body that does not parse just fails the wait condition.
			return -1;
		}
	}

	@Test
	public void turnRelayedThenRematchAndLeave() throws Exception {
		Opponent opp = new Opponent(server.getPort());
		// The opponent logs in first and asks for a match only once the client is matching.
		opp.send(1, CCLoginRequest.newBuilder().setUserId("opp").build());
		enterStage();
		opp.send(2, CCMatchRequest.newBuilder().setUserId("opp").setContestType(1).build());
		assertTrue(d.waitRealUntil(this::inPvpGame, 15000));
		assertFalse(ItemManager.is_oppo_robot);
		// Removed so its ball positions can be sent back unchanged when the turn is handed over.
		CCMatchResponse match = CCMatchResponse.parseFrom(opp.got.remove(102));
		GameScene game = d.main.game_scene;

		// the opponent aims (relayed as 103), then hands the turn over (relayed as 106)
		opp.send(3, CCPVPRequest.newBuilder().setUserId("opp").setType(1)
				.setData(CCGameData.newBuilder().setAimAngle(1.25f)).build());
		assertTrue(d.waitRealUntil(() -> game.table.roundstate.currentPlayer == 1 && game.getAimAngle() == 1.25f, 3000));
		opp.send(6, CCExchangeTurnRequest.newBuilder().setUserId("opp")
				.setData(CCGameData.newBuilder().addAllBallPos(match.getBallPosList())).build());
		assertTrue(d.waitRealUntil(() -> game.table.roundstate.currentPlayer == 0, 3000));

		// a spin drag that the turn's end cuts off: the next turn's spin drag still works
		d.tap(-28, 214);
		assertTrue(game.bigPBall.isVisible());
		d.press(0, 0);
		d.main.postRunnable(() -> game.setTurn(1));
		d.waitMs(100);
		d.release(0, 0);
		d.main.postRunnable(() -> game.setTurn(0));
		d.waitMs(100);
		d.tap(-28, 214);
		d.drag(0, 0, 30, 0);
		assertEquals(30, game.bigPPosition.getX(), 0.5);

		// the client shoots with the power bar: the shot is relayed, and once the balls stop
		// the turn is handed back
		d.drag(340, -80, 340, 120);
		assertTrue(d.waitRealUntil(() -> opp.got.containsKey(103) && type(opp.got.get(103)) == 5, 3000));
		assertTrue(d.waitRealUntil(() -> opp.got.containsKey(106), 20000));
		assertTrue(CCExchangeTurnResponse.parseFrom(opp.got.get(106)).getIsTurn());

		// the opponent wins: the client shows the result, asks a rematch, the opponent accepts
		opp.send(5, CCWinRequest.newBuilder().setUserId("opp").setWin(0).build());
		assertTrue(d.waitRealUntil(() -> d.main.getCurrentSceneId() == 2 && MatchingScene.scene_current == MatchingScene.SCENE_GAMERESULT, 10000));
		// The rating dialog must be closed before the rematch button can be tapped.
		assertTrue(d.waitRealUntil(() -> d.main.isDialogIsShowing(7), 3000)); // rating, on the first game end
		d.back();
		d.waitMs(1000); // the rematch button shows after the banner's move
		d.tap(0, 150);
		// 107 is the rematch request, and the opponent accepts with api 8.
		assertTrue(d.waitRealUntil(() -> opp.got.containsKey(107), 3000));
		opp.send(8, CCAcceptRequest.newBuilder().setUserId("opp").setIsAccept(true).build());
		assertTrue(d.waitRealUntil(this::inPvpGame, 10000));

		// back opens the leave dialog; YES leaves the room, which the opponent is told
		d.back();
		AlertDialog leave = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(d.waitRealUntil(() -> d.main.getCurrentSceneId() == 4 && opp.got.containsKey(104), 3000));
		// Leaving with YES reaches the opponent as 104 of type 1.
		assertEquals(1, CCLeaveRoomResponse.parseFrom(opp.got.get(104)).getType());
		opp.socket.close();
	}
}
