/*
 * Builds a protocol buffer request for each client action in the game and passes it to the
 * inherited call with a fixed numeric api code, a transaction id and an optional SocketCallBack.
 * Most methods first return silently when the connection is down or the player id is empty, so
 * these calls do nothing while offline. Transaction ids come either from the wall clock or from
 * ItemManager's current time. pvp, shoot and exchangeTurn also serialize each ball's id, position
 * and flags. One lazily created instance is shared; dispose closes it and drops it, so the next
 * getInstance starts fresh.
 */
package com.zentelio.net;

import android.util.Log;

import com.brirenix.pool.GamePreferences;
import com.brirenix.pool.engine.PoolBall;
import com.zentelio.model.ItemManager;
import com.zentelio.proto.PoolProto.CCAcceptRequest;
import com.zentelio.proto.PoolProto.CCBall;
import com.zentelio.proto.PoolProto.CCBuyItemRequest;
import com.zentelio.proto.PoolProto.CCCampRequest;
import com.zentelio.proto.PoolProto.CCChangeUserNameRequest;
import com.zentelio.proto.PoolProto.CCCollectMoneyRequest;
import com.zentelio.proto.PoolProto.CCExchangeTurnRequest;
import com.zentelio.proto.PoolProto.CCGameData;
import com.zentelio.proto.PoolProto.CCHeartbeatRequest;
import com.zentelio.proto.PoolProto.CCLeaveRoomRequest;
import com.zentelio.proto.PoolProto.CCLoginRequest;
import com.zentelio.proto.PoolProto.CCMatchQuitRequest;
import com.zentelio.proto.PoolProto.CCMatchRequest;
import com.zentelio.proto.PoolProto.CCPVPRequest;
import com.zentelio.proto.PoolProto.CCReMatchRequest;
import com.zentelio.proto.PoolProto.CCUpdatePlayerRequest;
import com.zentelio.proto.PoolProto.CCWinRequest;
import com.zentelio.utils.LogUtils;
import com.zentelio.utils.Utils;
import com.zentelio.utils.Var;

public class NetManager extends NetConnect {

	private static NetManager _instance;

	/**
	 * Creates the instance on first use; NetConnect.Connect and RequestMessage.resend also reach
	 * the connection through here.
	 */
	public static NetManager getInstance() {
		if (_instance == null) {
			_instance = new NetManager();
		}
		return _instance;
	}

	/**
	 * Closes with break_link true so the lost-connection listener is not fired, clears the receive
	 * listeners, then drops the instance so the next getInstance builds one with empty queues.
	 */
	public static void dispose() {
		LogUtils.out("net manager dispose");

		try {
			if (_instance != null) {
				_instance.Close_Connection(true);
				_instance.recvListeners.clear();
			}
			_instance = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void heartBeatRequest(NetConnect.SocketCallBack callBack) {
		if (!getStatus())
			return;

		// The heartbeat body is built once and reused, so the user id is read only on the first
		// heartbeat of this instance.
		if (heart_beat_request == null) {
			heart_beat_request = CCHeartbeatRequest.newBuilder()
					.setUserId(GamePreferences.getUniqueId()).build();
		}

		// Sent as api 23, with ItemManager's current time as the transaction id.
		call(false, ItemManager.getInstance().getCurrentTime(), 23,
				heart_beat_request.toByteArray(), callBack);
	}

	public void login(NetConnect.SocketCallBack callBack) {
		if (!getStatus())
			return;

		// Called by Connect right after a successful connect, with no callback.
		long time = System.currentTimeMillis();
		// 1: Facebook ID, 0: UUID
		int type = 1;
		// The id falls back from the stored account id, sent as type 1, to the stored UUID and
		// then to the unique id, both sent as type 0; for example, with no account id and no UUID,
		// the unique id goes out with type 0.
		String userID = GamePreferences.getFacebookId();
		if (Utils.isNull(userID)) {
			type = 0;
			userID = GamePreferences.getUUID();
			LogUtils.out("login: "+userID);
			if (Utils.isNull(userID)) {
				userID = GamePreferences.getUniqueId();
			}
		}

		byte[] content = CCLoginRequest.newBuilder()
		// 玩家ID
				.setUserId(userID)
				// 客户端版本号
				.setClientVersion(Var.VERSION)
				// 玩家ID类型
				.setType(type).build().toByteArray();
		call(false, time, 1, content, callBack);
	}

	public void buyItemRequest(int productID, String orderID, String pName,
			String pID, String pToken, String pLoad, NetConnect.SocketCallBack callBack) {
		if (!getStatus())
			return;
		

		// Purchases use ItemManager's id rather than the preference ids that login uses, and
		// nothing is sent when that id is empty.
		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;
		
		LogUtils.out("===== buy item request :   "+productID);
		// The checksum is the MD5 of a fixed prefix followed by the product number; for productID
		// 3 the prefix has "3" appended before hashing. The product number itself travels in the
		// count field.
		String md5 = "CHECKSUM_SALT_PLACEHOLDER" + productID;
		md5 = Utils.getMD5Code(md5);
		LogUtils.out("buy item md5: "+md5);
		CCBuyItemRequest.Builder builder = CCBuyItemRequest.newBuilder();
		builder.setUserId(userID).setCount(productID).setChecksum(md5);
		// Optional fields are set only when given, since protobuf builder setters reject null.
		if (orderID != null)
			builder.setBillId(orderID);
		
		if (pName != null)
			builder.setPackageName(pName);
		
		if (pID != null)
			builder.setProductId(pID);
		
		if (pToken != null)
			builder.setPurchaseToken(pToken);
		
		if (pLoad != null)
			builder.setPayLoad(pLoad);
		
		long time = System.currentTimeMillis();
		call(false, time, 12, builder.build().toByteArray(), callBack);
	}

	public void match(int type) {
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;
		long time = System.currentTimeMillis();
		// Matching uses the full overload, with the resend and quiet flags set, no callback, a
		// timeout of 15000 instead of TIME_OUT_DEFAULT, and api 2.
		call(true, true, time, 2,
				CCMatchRequest.newBuilder().setUserId(userID)
						.setContestType(type).build().toByteArray(), null, 15000);
	}
	

	public void matchQuit(int type) {
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;
		long time = System.currentTimeMillis();
		call(false, time, 11,
				CCMatchQuitRequest.newBuilder().setUserId(userID)
						.setContestType(type).build().toByteArray(), null);
	}

	public void camp(int court) {
		// Against a robot opponent nothing is sent; pvp and exchangeTurn skip the same way.
		if (ItemManager.is_oppo_robot)
			return;
		
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;

		long time = ItemManager.getInstance().getCurrentTime();
		byte[] content = CCCampRequest.newBuilder()
		// 玩家ID
				.setUserId(userID)
				// 开球方
				.setCamp(court).build().toByteArray();
		// Sent as api 9.
		call(false, time, 9, content, null);
	}

	public void pvp(int type, int state, float aimPX, float aimPY,
			float strength, float angle, PoolBall[] poolBalls) {
		if (ItemManager.is_oppo_robot)
			return;
		
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;
		String oppoUserId = ItemManager.getInstance().getOppoUserId();
		// A missing opponent id becomes an empty string because protobuf setters reject null.
		if (oppoUserId == null) {
			oppoUserId = "";
		}

		// 球桌上球的位置信息
		CCGameData.Builder builder = CCGameData.newBuilder();
		// 力量
		builder.setStrength(strength)
		// 瞄准线终点X坐标
				.setAimPx(aimPX)
				// 瞄准线终点Y坐标
				.setAimPy(aimPY)
				// 角度
				.setAimAngle(angle)
				.setCamp(-1);
		// A null ball array sends game data with no ball entries.
		if (poolBalls == null) {
			poolBalls = new PoolBall[0];
		}
		for (int i = 0, num = poolBalls.length; i < num; i++) {

			CCBall.Builder ballBuilder = CCBall.newBuilder();
			// 球ID
			ballBuilder.setBallId(poolBalls[i].id)
			// 球的坐标X
					.setPosX(poolBalls[i].x)
					// 球的坐标Y
					.setPosY(poolBalls[i].y)
					.setIsAvailable(poolBalls[i].isAvailable)
					.setIsVisible(poolBalls[i].isVisible());

			builder.addBallPos(ballBuilder.build());
		}

		long time = ItemManager.getInstance().getCurrentTime();
		// 发送服务器数据
		byte[] content = CCPVPRequest.newBuilder()
		// 玩家ID
				.setUserId(userID)
				// 对手ID
				.setOppoId(oppoUserId)
				// 类型
				.setType(type)
				// 第几杆
				.setRoundState(state)
				// 游戏数据
				.setData(builder.build())
				// 构建
				.build().toByteArray();
		// Sent as api 3 with no callback.
		call(false, time, 3, content, null);
	}

	// 击球
	public long shoot(int state, float aimPX, float aimPY, float strength,
			float angle, PoolBall[] poolBalls) {
		// Returns -1 when nothing is sent, otherwise the transaction id used, which the caller can
		// use to match the reply.
		if (!getStatus())
			return -1;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return -1;
		String oppoUserId = ItemManager.getInstance().getOppoUserId();
		if (oppoUserId == null) {
			oppoUserId = "";
		}

		// 球桌上球的位置信息
		CCGameData.Builder builder = CCGameData.newBuilder();
		// 力量
		builder.setStrength(strength)
		// 瞄准线终点X坐标
				.setAimPx(aimPX)
				// 瞄准线终点Y坐标
				.setAimPy(aimPY)
				// 角度
				.setAimAngle(angle)
				.setCamp(-1);

		if (poolBalls == null) {
			poolBalls = new PoolBall[0];
		}
		for (int i = 0, poolBallsLen = poolBalls.length; i < poolBallsLen; i++) {

			CCBall.Builder ballBuilder = CCBall.newBuilder();
			// 球ID
			ballBuilder.setBallId(poolBalls[i].id)
			// 球的坐标X
					.setPosX(poolBalls[i].x)
					// 球的坐标Y
					.setPosY(poolBalls[i].y)
					.setIsAvailable(poolBalls[i].isAvailable)
					.setIsVisible(poolBalls[i].isVisible());

			builder.addBallPos(ballBuilder.build());
		}

		long time = ItemManager.getInstance().getCurrentTime();
		// 发送服务器数据
		byte[] content = CCPVPRequest.newBuilder()
		// 玩家ID
				.setUserId(userID)
				// 对手ID
				.setOppoId(oppoUserId)
				// 类型
				.setType(5)
				// 第几杆
				.setRoundState(state)
				// 游戏数据
				.setData(builder.build())
				// 构建
				.build().toByteArray();
		// Same body as pvp with the type fixed at 5 but sent as api 10, and unlike pvp it is sent
		// even against a robot opponent.
		call(false, time, 10, content, null);

		return time;
	}

	public void exchangeTurn(boolean isPocket, PoolBall[] poolBalls) {
		LogUtils.out("exchange turn");
		if (ItemManager.is_oppo_robot)
			return;
		
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;

		// 球桌上球的位置信息
		CCGameData.Builder builder = CCGameData.newBuilder();
		// Unlike pvp, this game data holds only the ball entries, with no aim, strength or camp
		// values.
		if (poolBalls == null) {
			poolBalls = new PoolBall[0];
		}
		for (int i = 0, poolBallsLen = poolBalls.length; i < poolBallsLen; i++) {

			CCBall.Builder ballBuilder = CCBall.newBuilder();
			// 球ID
			ballBuilder.setBallId(poolBalls[i].id)
			// 球的坐标X
					.setPosX(poolBalls[i].x)
					// 球的坐标Y
					.setPosY(poolBalls[i].y)
					.setIsAvailable(poolBalls[i].isAvailable)
					.setIsVisible(poolBalls[i].isVisible());

			builder.addBallPos(ballBuilder.build());
		}

		long time = ItemManager.getInstance().getCurrentTime();
		// 发送服务器数据
		byte[] content = CCExchangeTurnRequest.newBuilder()
		// 玩家ID
				.setUserId(userID)
				// 游戏数据
				.setData(builder).build().toByteArray();

		// Sent as api 6.
		call(false, time, 6, content, null);
	}

	public void leave(int type) {
		LogUtils.out("leave room: " + type);
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;
		long time = System.currentTimeMillis();
		// Sent as api 4.
		call(false, time, 4,
				CCLeaveRoomRequest.newBuilder().setUserId(userID)
						.setType(type).build().toByteArray(), null);
	}

	public void win(int win) {
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;
		long time = System.currentTimeMillis();
		// Sent as api 5.
		call(false, time, 5,
				CCWinRequest.newBuilder().setUserId(userID).setWin(win)
						.build().toByteArray(), null);
	}

	public void rematch() {
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;

		// A rematch needs a known opponent; nothing is sent when the opponent id is empty.
		String oppoID = ItemManager.getInstance().getOppoUserId();
		if (Utils.isNull(oppoID))
			return;
		long time = System.currentTimeMillis();
		call(false, time, 7,
				CCReMatchRequest.newBuilder().setUserId(userID)
						.setOppoId(oppoID).build().toByteArray(), null);
	}

	public void acceptChallenge(boolean acc) {
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;
		long time = System.currentTimeMillis();
		// Sent as api 8.
		call(false, time, 8,
				CCAcceptRequest.newBuilder().setIsAccept(acc)
						.setUserId(userID).build().toByteArray(), null);
	}

	public void changeIconIndex(int index) {
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;

		long time = System.currentTimeMillis();
		// 发送服务器数据
		byte[] content = CCUpdatePlayerRequest.newBuilder()
		// 玩家ID
				.setUserId(userID).setIndex(index).build().toByteArray();

		// changeIconIndex, changeStickIndex, buyStick and chat all send the same user id and index
		// body; only the api differs, at 13, 14, 17 and 18.
		call(false, time, 13, content, null);
	}

	public void changeStickIndex(int index) {
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;

		long time = System.currentTimeMillis();
		call(false, time, 14,
				CCUpdatePlayerRequest.newBuilder().setUserId(userID)
						.setIndex(index).build().toByteArray(), null);
	}

	public void buyStick(int index) {
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;

		long time = System.currentTimeMillis();
		// 发送服务器数据
		byte[] content = CCUpdatePlayerRequest.newBuilder()
		// 玩家ID
				.setUserId(userID).setIndex(index).build().toByteArray();

		call(false, time, 17, content, null);
	}

	public void changeUserName(String name) {
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;

		long time = System.currentTimeMillis();
		// 发送服务器数据
		byte[] content = CCChangeUserNameRequest.newBuilder()
		// 玩家ID
				.setUserId(userID).setUserName(name).build().toByteArray();

		// Sent as api 15.
		call(false, time, 15, content, null);
	}

	public void collectFreeMoney() {
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;
		long time = System.currentTimeMillis();
		// Both collectFreeMoney overloads use api 16; this one leaves the count field unset.
		call(false, time, 16, CCCollectMoneyRequest.newBuilder()
				.setUserId(userID).build().toByteArray(), null);
	}

    public void collectFreeMoney(int count) {
        Log.w("tag", "netmanager collect free money + count" + getStatus());

        if (!getStatus())
            return;

        String userID = ItemManager.getInstance().getUniqueId();
        if (Utils.isNull(userID))
            return;
        long time = System.currentTimeMillis();
        // Same as the overload above, but it also sets count.
        call(false, time, 16, CCCollectMoneyRequest.newBuilder()
                .setUserId(userID).setCount(count).build().toByteArray(), null);
    }


    public void chat(int index) {
		if (!getStatus())
			return;

		String userID = ItemManager.getInstance().getUniqueId();
		if (Utils.isNull(userID))
			return;

		long time = System.currentTimeMillis();
		// 发送服务器数据
		byte[] content = CCUpdatePlayerRequest.newBuilder()
		// 玩家ID
				.setUserId(userID).setIndex(index).build().toByteArray();

		call(false, time, 18, content, null);
	}

	/**
	 * Cached heartbeat body, built by the first heartBeatRequest.
	 */
	private CCHeartbeatRequest heart_beat_request = null;
	
	
}
