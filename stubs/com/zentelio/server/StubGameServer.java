// Stand-in for the game's online server (not available): a small loopback TCP server answering the
// PoolProto requests of com.zentelio.net. Players, the match queue and rooms are kept in memory.
// A lone player gets a robot opponent after a few seconds; purchases are never verified.
package com.zentelio.server;

import com.google.protobuf.MessageLite;
import com.zentelio.proto.PoolProto.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StubGameServer extends Thread {

	static final long ROBOT_DELAY = 3000, TURN_TIMEOUT = 40000, BONUS_PERIOD = 7200000;
	static final int NEW_COINS = 1000, BONUS = 200, WIN_EXP = 20, LOSE_EXP = 5;
	static final int[] STAKE = {0, 100, 1000, 5000}; // by contest type; the winner gets 1.8 times
	// DialogShop.stick_price
	static final int[] STICK_PRICE = {0, 200, 300, 500, 700, 1000, 1500, 3000, 4500, 6000, 10000, 12000, 15000, 18000,
			20000, 22000, 25000, 28000, 30000, 32000, 35000, 38000, 40000, 42000, 45000, 48000, 50000, 55000, 60000,
			65000, 70000, 75000, 80000, 90000, 100000};
	// Break rack, ball ids 0 (cue ball) to 15
	static final float[] RACK = {-705, 0, 505, 0, 760.39f, 147.45f, 590.13f, 49.15f, 674.26f, -98.30f, 760.39f, -49.15f,
			843.52f, -196.60f, 844.52f, 98.30f, 675.26f, 0, 760.39f, 49.15f, 590.13f, -49.15f, 674.26f, 98.30f,
			844.52f, -98.30f, 845.52f, 0, 760.39f, -147.45f, 843.52f, 196.60f};

	static class Room {
		final Conn[] seat = new Conn[2]; // seat[1] == null: the robot
		CCPlayer.Builder robot;
		int contest, shooter, turnSerial;
		boolean settled;
		Conn rematchBy;
	}

	private final ServerSocket server;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	private final Map<String, CCPlayer.Builder> players = new HashMap<>();
	private final Map<Integer, Conn> waiting = new HashMap<>();
	private final Random random = new Random();
	private int robots;
	private final List<Socket> sockets = new java.util.concurrent.CopyOnWriteArrayList<>();

	public StubGameServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Stops listening and drops every client, as a stopped server does. */
	public void close() throws IOException {
		server.close();
		for (Socket s : sockets)
			s.close();
	}

	/** The port is the client's setting pool.server.port (default 7654). */
	public static void main(String[] args) throws IOException {
		StubGameServer s = new StubGameServer(Integer.getInteger("pool.server.port", 7654));
		System.out.println("stand-in game server listening on " + s.server.getLocalSocketAddress());
		s.run();
	}

	@Override
	public void run() {
		try {
			while (true)
				new Conn(server.accept()).start();
		} catch (IOException e) {
			timer.shutdownNow();
		}
	}

	/** One client connection: frames in are [len][api][txid:8][body], len = 12 + body; out [len = 4 + body][api][body]. */
	class Conn extends Thread {
		final Socket socket;
		final DataOutputStream out;
		CCPlayer.Builder player;
		Room room;
		int matchSerial;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			sockets.add(socket);
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			setDaemon(true);
		}

		@Override
		public void run() {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
				while (true) {
					int len = in.readInt(), api = in.readInt();
					long txid = in.readLong();
					byte[] body = new byte[len - 12];
					in.readFully(body);
					synchronized (StubGameServer.this) {
						handle(this, api, txid, body);
					}
				}
			} catch (Exception e) {
				// connection closed or unreadable
			} finally {
				synchronized (StubGameServer.this) {
					waiting.values().remove(this);
					quitRoom(this);
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		void send(int api, MessageLite m) {
			byte[] b = m == null ? new byte[0] : m.toByteArray();
			try {
				synchronized (out) {
					out.writeInt(4 + b.length);
					out.writeInt(api);
					out.write(b);
					out.flush();
				}
			} catch (IOException e) {
				// the reading side notices the closed connection
			}
		}
	}

	static CCStatus status(int s, String reason) {
		CCStatus.Builder b = CCStatus.newBuilder().setStatus(s);
		return reason == null ? b.build() : b.setErrorReason(reason).build();
	}

	static final CCStatus OK = status(1, null);

	CCPlayer.Builder newPlayer(String id, boolean robot) {
		return CCPlayer.newBuilder().setUserId(id).setUserName(robot ? "Robot" : "Player " + (players.size() + 1))
				.setCoin(NEW_COINS).setExpTotal(0).setWins(0).setTotalGame(0).setIconIndex(random.nextInt(11))
				.setStickIndex(0).setSticks("0").setIsRobot(robot).setLastCollectTime(0);
	}

	/** The human partner still in c's room, or null. */
	static Conn partner(Conn c) {
		Room r = c.room;
		if (r == null)
			return null;
		Conn p = r.seat[0] == c ? r.seat[1] : r.seat[0];
		return p != null && p.room == r ? p : null;
	}

	void handle(Conn c, int api, long txid, byte[] body) throws IOException {
		if (api == 1) {
			String id = CCLoginRequest.parseFrom(body).getUserId();
			if (id.isEmpty())
				id = "player" + players.size();
			c.player = players.computeIfAbsent(id, k -> newPlayer(k, false));
			c.send(101, CCLoginResponse.newBuilder().setStatus(OK).setPlayer(c.player)
					.setCurrTimestamp(System.currentTimeMillis()).setOldUser(false).build());
			return;
		}
		if (api == 23) {
			c.send(123, null);
			return;
		}
		if (c.player == null)
			return;
		Room r = c.room;
		Conn partner = partner(c);
		boolean robotRoom = r != null && r.seat[1] == null;
		switch (api) {
		case 2: { // match
			int type = CCMatchRequest.parseFrom(body).getContestType();
			waiting.values().remove(c);
			quitRoom(c);
			if (type < 1 || type > 3 || c.player.getCoin() < STAKE[type]) {
				c.send(102, CCMatchResponse.newBuilder().setStatus(status(0, "err_not_enough_coin")).build());
				break;
			}
			Conn other = waiting.remove(type);
			if (other != null && other.player != c.player) {
				startRoom(type, other, c);
			} else {
				waiting.put(type, c);
				int serial = ++c.matchSerial;
				timer.schedule(() -> {
					synchronized (this) {
						if (waiting.get(type) == c && c.matchSerial == serial) {
							waiting.remove(type);
							startRoom(type, c, null);
						}
					}
				}, ROBOT_DELAY, TimeUnit.MILLISECONDS);
			}
			break;
		}
		case 11: // match quit
			waiting.values().remove(c);
			break;
		case 3: { // pvp relay
			CCPVPRequest q = CCPVPRequest.parseFrom(body);
			if (partner != null)
				partner.send(103, CCPVPResponse.newBuilder().setStatus(OK).setType(q.getType()).setData(q.getData()).build());
			break;
		}
		case 10: { // shoot
			CCPVPRequest q = CCPVPRequest.parseFrom(body);
			c.send(110, CCShootResponse.newBuilder().setStatus(OK).setTransactionId(txid).setIsAccept(true).build());
			if (partner != null) {
				partner.send(103, CCPVPResponse.newBuilder().setStatus(OK).setType(5).setData(q.getData()).build());
				turnTo(r, r.shooter);
			}
			break;
		}
		case 6: { // exchange turn; the robot hands the turn straight back
			CCExchangeTurnRequest q = CCExchangeTurnRequest.parseFrom(body);
			Conn to = robotRoom ? c : partner;
			if (to != null)
				to.send(106, CCExchangeTurnResponse.newBuilder().setStatus(OK).setIsTurn(true).setData(q.getData()).build());
			if (partner != null)
				turnTo(r, r.seat[0] == partner ? 0 : 1);
			break;
		}
		case 9: { // camp, forwarded relative to the receiver
			int camp = CCCampRequest.parseFrom(body).getCamp();
			if (partner != null)
				partner.send(109, CCPVPResponse.newBuilder().setStatus(OK)
						.setData(CCGameData.newBuilder().setCamp(5 - camp)).build());
			break;
		}
		case 18: { // chat
			int index = CCUpdatePlayerRequest.parseFrom(body).getIndex();
			if (partner != null)
				partner.send(118, CCUpdatePlayerResponse.newBuilder().setStatus(OK).setType(index).build());
			break;
		}
		case 4: // leave room
			leave(c, CCLeaveRoomRequest.parseFrom(body).getType());
			break;
		case 5: { // win: 0 = the sender won, 1 = the sender lost; settled once
			if (r == null || r.settled)
				break;
			r.settled = true;
			int self = r.seat[0] == c ? 0 : 1;
			int winner = CCWinRequest.parseFrom(body).getWin() == 0 ? self : 1 - self;
			for (int i = 0; i < 2; i++) {
				Conn s = r.seat[i];
				if (s == null)
					continue;
				int coin = i == winner ? STAKE[r.contest] * 9 / 5 : 0, exp = i == winner ? WIN_EXP : LOSE_EXP;
				s.player.setCoin(s.player.getCoin() + coin).setExpTotal(s.player.getExpTotal() + exp)
						.setTotalGame(s.player.getTotalGame() + 1).setWins(s.player.getWins() + (i == winner ? 1 : 0));
				if (s.room == r)
					s.send(105, CCWinResponse.newBuilder().setStatus(OK).setIsWin(i == winner).setRewardCoin(coin)
							.setRewardExp(exp).setPlayer(s.player).build());
			}
			break;
		}
		case 7: // rematch
			if (robotRoom) {
				if (c.player.getCoin() >= STAKE[r.contest])
					startGame(r);
				else
					c.send(108, null);
			} else if (partner != null) {
				r.rematchBy = c;
				partner.send(107, CCReMatchResponse.newBuilder().setStatus(OK).build());
			} else {
				c.send(107, CCReMatchResponse.newBuilder().setStatus(status(0, "err_oppo_left")).build());
			}
			break;
		case 8: // accept a rematch
			if (r == null || r.rematchBy == null || r.rematchBy.room != r)
				break;
			if (CCAcceptRequest.parseFrom(body).getIsAccept() && r.seat[0].player.getCoin() >= STAKE[r.contest]
					&& r.seat[1].player.getCoin() >= STAKE[r.contest]) {
				startGame(r);
			} else {
				r.rematchBy.send(108, null);
				r.rematchBy = null;
			}
			break;
		case 12: // buy item: a store purchase cannot be verified here
			c.send(112, CCUpdatePlayerResponse.newBuilder().setStatus(status(0, "err_purchase_not_verified")).build());
			break;
		case 13:
			c.player.setIconIndex(CCUpdatePlayerRequest.parseFrom(body).getIndex());
			break;
		case 14:
			c.player.setStickIndex(CCUpdatePlayerRequest.parseFrom(body).getIndex());
			break;
		case 17: { // buy stick
			int index = CCUpdatePlayerRequest.parseFrom(body).getIndex();
			List<String> owned = Arrays.asList(c.player.getSticks().split("#"));
			if (index > 0 && index < STICK_PRICE.length && !owned.contains("" + index)
					&& c.player.getCoin() >= STICK_PRICE[index]) {
				c.player.setCoin(c.player.getCoin() - STICK_PRICE[index]).setSticks(c.player.getSticks() + "#" + index);
				c.send(117, CCUpdatePlayerResponse.newBuilder().setStatus(OK).setPlayer(c.player).build());
			} else {
				c.send(117, CCUpdatePlayerResponse.newBuilder().setStatus(status(0, "err_cannot_buy")).build());
			}
			break;
		}
		case 15:
			c.player.setUserName(CCChangeUserNameRequest.parseFrom(body).getUserName());
			c.send(115, CCXResponse.newBuilder().setStatus(OK).build());
			break;
		case 16: { // collect money: a rewarded count, or the timed bonus
			CCCollectMoneyRequest q = CCCollectMoneyRequest.parseFrom(body);
			long now = System.currentTimeMillis();
			if (q.hasCount()) {
				c.player.setCoin(c.player.getCoin() + q.getCount());
			} else if (now - c.player.getLastCollectTime() >= BONUS_PERIOD) {
				c.player.setCoin(c.player.getCoin() + BONUS).setLastCollectTime(now);
			} else {
				c.send(116, CCUpdatePlayerResponse.newBuilder().setStatus(status(0, "err_too_early")).build());
				break;
			}
			c.send(116, CCUpdatePlayerResponse.newBuilder().setStatus(OK).setPlayer(c.player).build());
			break;
		}
		}
	}

	void startRoom(int type, Conn a, Conn b) {
		Room r = new Room();
		r.contest = type;
		r.seat[0] = a;
		r.seat[1] = b;
		if (b == null)
			r.robot = newPlayer("robot" + ++robots, true);
		else
			b.room = r;
		a.room = r;
		startGame(r);
	}

	void startGame(Room r) {
		r.settled = false;
		r.rematchBy = null;
		List<CCBall> rack = new ArrayList<>();
		for (int i = 0; i < 16; i++)
			rack.add(CCBall.newBuilder().setBallId(i).setPosX(RACK[2 * i]).setPosY(RACK[2 * i + 1]).setIsVisible(true)
					.setIsAvailable(true).build());
		for (Conn s : r.seat)
			if (s != null)
				s.player.setCoin(s.player.getCoin() - STAKE[r.contest]);
		int first = random.nextInt(2);
		for (int i = 0; i < 2; i++) {
			Conn s = r.seat[i];
			if (s != null)
				s.send(102, CCMatchResponse.newBuilder().setStatus(OK).setContestType(r.contest).setSelfInfo(s.player)
						.setOpponentInfo(r.seat[1 - i] != null ? r.seat[1 - i].player : r.robot).setIsFirst(i == first)
						.addAllBallPos(rack).setInitState(3).setInitCamp(0).build());
		}
		turnTo(r, first);
	}

	/** The turn passes to seat; between two humans, a turn with no shot for TURN_TIMEOUT passes on. */
	void turnTo(Room r, int seat) {
		r.shooter = seat;
		int serial = ++r.turnSerial;
		if (r.seat[1] == null)
			return;
		timer.schedule(() -> {
			synchronized (this) {
				if (r.turnSerial != serial || r.settled || r.seat[0].room != r || r.seat[1].room != r)
					return;
				r.seat[seat].send(106, CCExchangeTurnResponse.newBuilder().setStatus(OK).setIsTurn(false).build());
				r.seat[1 - seat].send(106, CCExchangeTurnResponse.newBuilder().setStatus(OK).setIsTurn(true).build());
				turnTo(r, 1 - seat);
			}
		}, TURN_TIMEOUT, TimeUnit.MILLISECONDS);
	}

	/** Type 1 in game, 2 from the result screen, 3 a dropped connection. */
	void leave(Conn c, int type) {
		Conn partner = partner(c);
		if (partner != null)
			partner.send(104, CCLeaveRoomResponse.newBuilder().setStatus(OK).setType(type).build());
		c.room = null;
	}

	void quitRoom(Conn c) {
		if (c.room != null)
			leave(c, c.room.settled ? 2 : 3);
	}
}
