/*
 * Keeps the local player's and the opponent's profile snapshots in one lazily created instance,
 * takes server responses for four api ids, and pushes coin, experience, name and icon values to
 * registered ChangeListeners. Each successful response is parsed and passed to updatePlayerInfo.
 * That method replaces the user snapshot, records coin and experience rewards by comparing the new
 * snapshot with the old one, and then notifies every listener. Level, progress and experience
 * figures all come from the cumulative thresholds in exp_array. Responses reach this object only
 * after getInstance has created it, because creation is what registers it with NetManager.
 */
package com.zentelio.model;

import android.util.Log;

import com.brirenix.pool.Main;
import com.brirenix.pool.scene.DialogProfile;
import com.brirenix.pool.scene.DialogShop;
import com.zentelio.net.NetConnect;
import com.zentelio.net.NetManager;
import com.zentelio.proto.PoolProto;
import com.zentelio.utils.LogUtils;

import java.util.ArrayList;

public class ItemManager implements NetConnect.SocketCallBack{

    /**
     * Listeners are stored once each, compared by identity in registerChangeListener; the notify
     * loops skip null entries.
     */
    private ArrayList<ChangeListener> listener_list = new ArrayList<ChangeListener>();
           
    private static ItemManager _instance;
    private Player user;
    private Player oppo_user;
    /**
     * Milliseconds to add to the device clock to get server time; it stays 0 until
     * updatePlayerInfo runs with requestCode 1.
     */
    private long   time_gap = 0;
    
    public String  oppoName = null;
    public String  googlePlayProfileName;
    public boolean is_win = false;

    public static boolean is_oppo_robot;
    public static boolean is_oppo_left;
    
    private String unique_id;
    /**
     * Holds the last nonzero coin and experience deltas. Updates with no change leave the earlier
     * values in place.
     */
    private int    reward_coin;
    private int    reward_exp;
    
    public final static int MAX_LEVEL = 70;

    /**
     * The first call creates the instance, resets the two static opponent flags and registers for
     * network messages. After dispose, the next call builds a fresh instance with no user and no
     * listeners.
     */
    public static ItemManager getInstance() {
        if (_instance == null) {
            _instance = new ItemManager();
            is_oppo_robot = false;            
            is_oppo_left = true;
            NetManager.getInstance().addRecvMsgListener(_instance);
        }
        return _instance;
    }
    
    /**
     * Drops only the static reference, so the old instance's snapshots and listeners are no longer
     * reachable through getInstance.
     */
    public static void dispose(){
        if (_instance != null) {
            _instance = null;
        }
    }

    private ItemManager() {
    }

    public interface ChangeListener {
        void addCoin(long coin);

        void addExp(int level, long exp_cur, long exp_to_next, float progress);
        
        void setIconIndex(int type);
        
        void setUserName(String name);
    }

    /**
     * A listener that is already registered is not added again, but it still receives the push
     * below. The push sends coin, experience and name, but not the icon, so a new listener starts
     * in step with the current state. With no user it gets coin 0, level 1, 100 for both
     * experience figures, progress 1.0 and an empty name.
     */
    public void registerChangeListener(ChangeListener listener) {
        if (listener == null) return;
        boolean has = false;
        int size = listener_list.size();
        if (size>0) {
            for (int i=0; i<size; i++) {
                ChangeListener _listener = listener_list.get(i);
                if (_listener!=null && listener==_listener) {
                    has = true;
                    break;
                }
            }
        }   
        if (!has) {
            listener_list.add(listener);
        }
        if (user != null) {
            listener.addCoin(user.coin);
            listener.addExp(user.level, getExpCurrent(), getExpToNext(),
                    getLevelProgress());
            listener.setUserName(user.user_name);
        } else {
            listener.addCoin(0);
            listener.addExp(1, getExpCurrent(), getExpToNext(),
                    getLevelProgress());
            listener.setUserName("");
        }
    }

    /**
     * When there is no user, the defaults are coin 0, level 1, an empty name and icon 0, while the
     * experience values come from the getters (100, 100 and 1.0). The listener count is read once
     * before the loop, so a listener added during a callback is not called in this pass.
     */
    public void notifyChangeListeners() {
        long coin = 0;
        int level = 1;
        String user_name = "";
        long exp_cur = 0;
        long exp_to_next = 0;
        float exp_progress = 0;
        int icon_index = 0;
        if (user == null) {
            
        } else {
            coin = user.coin;
        }
        if (user == null ) {
            
        } else {
            level = user.level;
            user_name = user.user_name;
        }
        exp_cur = getExpCurrent();
        exp_to_next = getExpToNext();
        exp_progress = getLevelProgress();
        if (user==null) {
            
        } else {
            icon_index = user.icon_index;
        }
        LogUtils.out("====notifyAll " + listener_list.size()+this);
        int size = listener_list.size();
        for (int i = 0; i < size; i++) {
            LogUtils.out("notify listeners:" + listener_list.get(i));
            if (listener_list.get(i) != null) {
                listener_list.get(i).addCoin(coin);
                listener_list.get(i).addExp(level, exp_cur, exp_to_next,
                        exp_progress);
                listener_list.get(i).setUserName(user_name);
                listener_list.get(i).setIconIndex(icon_index);
            }
        }
    }
    
    /**
     * Sends only the icon index: the user's, or 0 without a user.
     */
    public void notifyChangeIconIndex(){
        int icon_index = 0;        
        if (user==null) {
            
        } else {
            icon_index = user.icon_index;
        }
        LogUtils.out("====notifyAll " + listener_list.size()+this);
        int size = listener_list.size();
        for (int i = 0; i < size; i++) {
            LogUtils.out("notify listeners:" + listener_list.get(i));
            if (listener_list.get(i) != null) {
                listener_list.get(i).setIconIndex(icon_index);
            }
        }
    }
    
    /**
     * Sends only the name: the user's, or an empty string without a user.
     */
    public void notifyChangeUserName(){
        String user_name="";
        if (user==null) {
            
        } else {
            user_name = user.user_name;
        }
        LogUtils.out("=== notify change name: "+user_name);
        int size = listener_list.size();
        for (int i = 0; i < size; i++) {
            if (listener_list.get(i) != null) {
                listener_list.get(i).setUserName(user_name);
            }
        }
        
    }
    
    public String getUniqueId() {
        return unique_id;
    }
    
    /**
     * Server-adjusted clock: the offset is set only when updatePlayerInfo runs with requestCode 1.
     */
    public long getCurrentTime(){
        // For example, after a requestCode 1 update carrying a server time 3000 ms ahead of the
        // device, this returns local time plus 3000.
        return System.currentTimeMillis()+time_gap;
    }
    
    @Override
    public void socketCallBack(NetConnect.RequestMessage askMsg, NetConnect.ResponseMessage backMsg)
            throws Exception{
        PoolProto.CCUpdatePlayerResponse response;
        PoolProto.CCStatus status;
        // Only the ids listed in accept reach here. For 112 and 116, api minus 100 gives the
        // requestCode 12 or 16, which turns on reward tracking.
        switch (backMsg.api) {
        case 112:
        case 116:
            response = PoolProto.CCUpdatePlayerResponse
                    .parseFrom(backMsg.content);
            status = response.getStatus();
            LogUtils.out("========= collect money response: "
                    + status.getStatus());
            // A status of 0 is a failure. Only the reason err_playerPid_not_exist triggers
            // connectFailed; any other reason falls through to break without touching the
            // snapshot.
            if (status.getStatus()==0) {
                String errorReason = status.getErrorReason();
                LogUtils.out(" error:"+errorReason);
                if (errorReason!=null&&
                        errorReason.equals("err_playerPid_not_exist")) {
                    try {
                        Main.app.connectFailed();                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }else{
                updatePlayerInfo(backMsg.api - 100, response.getPlayer(), -1);
            }
            break;
        case 117:
            response = PoolProto.CCUpdatePlayerResponse
                    .parseFrom(backMsg.content);
            status = response.getStatus();
            LogUtils.out("========= buy stick response: "
                    + status.getStatus());
            
            // Dialog 6 is cast to DialogShop, so that dialog must be a shop. It is made touchable
            // again before the status check, so it accepts input whether the purchase worked or
            // not.
            DialogShop dialog = (DialogShop)Main.app.getDialog(6);
            dialog.touchable = true;
            if (status.getStatus() == 0) {
                LogUtils.out("buy stick response: "+status.getErrorReason());
                // On failure the snapshot is left as it was and only a toast is shown.
                Main.app.showToast(15, null);
                
            } else {
                // 117 maps to requestCode 17, which computes no reward.
                updatePlayerInfo(backMsg.api-100, response.getPlayer(), -1);
                // Runs after updatePlayerInfo so the shop rebuilds from the new snapshot.
                dialog.init();
            }
            break;
        case 115:
            // The name response is parsed as CCXResponse. On success, the name applied is the
            // pending user_name_new, not a value from the response.
            PoolProto.CCXResponse nameResponse = PoolProto.CCXResponse.parseFrom(backMsg.content);
            PoolProto.CCStatus nameStatus =  nameResponse.getStatus();
            if (nameStatus.getStatus()==0) {
                String errorReason = nameStatus.getErrorReason();
                if (errorReason!=null&&
                        errorReason.equals("err_playerPid_not_exist")) {
                    try {
                        Main.app.connectFailed();                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            } else {
                setUserName(user_name_new);
            }
            break;
        }
        
    }
    
    /**
     * The name last sent by changeUserName, waiting for a successful 115 response before it is
     * applied through setUserName.
     */
    private String user_name_new;
    /**
     * Needs user to be set, because it compares against user.user_name. The profile dialog shows
     * the new name at once, before the server confirms; a name equal to the current one sends
     * nothing.
     */
    public void changeUserName(String name_new){
        if (name_new == null) return;
        if (name_new.equals(user.user_name)) return;
        
        LogUtils.out("change user name:"+name_new);
        DialogProfile dialog = (DialogProfile)Main.app.getDialog(3);
        dialog.setUserName(name_new);
        user_name_new = name_new; 
        NetManager.getInstance().changeUserName(name_new);
    }
    
    /**
     * Needs user to be set. It notifies listeners of the name only.
     */
    public void setUserName(String name){
        user.user_name = name;
        notifyChangeUserName();
    }
    
    /**
     * requestCode: 1 syncs the clock from time, 5 checks for a level change, and 5,
     * 12 and 16 record the coin and experience gained since the previous snapshot.
     */
    public void updatePlayerInfo(int requestCode, PoolProto.CCPlayer player,
            long time){
        // Each call builds a new Player, so the previous snapshot stays intact for the reward
        // comparison below.
        Player pl = new Player(player);
        unique_id = pl.user_id;
        Log.w("tag", "unique id:"+unique_id);
        if (requestCode == 1) {
            // For example, with a server time of 1,000,500 and a device time of 1,000,000,
            // time_gap becomes 500.
            time_gap = time - System.currentTimeMillis();
        }
        
        if (requestCode == 5) {
            if (user!=null) {
                checkLevelUpdate(user.level,pl.level);
            }
        }
        
        // If coin goes from 1000 to 1250 and exp_total from 40 to 70, setReward(250, 30) is
        // called. On the first snapshot user is null, so no reward is recorded.
        if ((requestCode == 16 || requestCode == 5||requestCode==12)) {
            if (user != null) {
                int _coin = (int) (pl.coin - user.coin);
                int _exp = (int)(pl.exp_total-user.exp_total);
                if (_coin!=0 || _exp!=0) {
                    setReward(_coin, _exp);
                }
            }
        }
        // The old snapshot is replaced only after the comparison, because the deltas need it.
        user = pl;
        if (googlePlayProfileName!=null && !googlePlayProfileName.equals(user.user_name)) {
            // Sent before the local name is overridden and the field cleared, so changeUserName
            // sees a new name and tells the server.
            changeUserName(googlePlayProfileName);
            user.user_name = googlePlayProfileName;
            googlePlayProfileName = null;
        }
        LogUtils.out("UserId:" + unique_id+"  UserName:" + player.getUserName()+" stick_index:"+user.stick_index+"   icon_index:"+user.icon_index+" coin:"+player.getCoin());
        // Notification comes last, so listeners see the final snapshot, including any name taken
        // from googlePlayProfileName.
        notifyChangeListeners();
    }
    
    public void setReward(int _coin,int _exp){
        reward_coin = _coin;
        reward_exp = _exp;
    }

    public int getRewardCoin() {
        return reward_coin;
    }
    
    public int getRewardExp() {
        return reward_exp;
    }

    /**
     * Whole seconds since last_collect_time, measured on the server-adjusted clock. For example,
     * 90,500 ms elapsed gives 90. It returns -1 without a user.
     */
    public int getCollectTimeElapsed() {
        if (user == null) return -1;
        else return (int)((getCurrentTime()-user.last_collect_time)/1000);
    }
    
    public long getCoin() {        
        if (user == null)
            return 0;
        return user.coin;
    }

    /**
     * The balance is clamped at zero: coin 30 with a change of -50 becomes 0. Listeners are then
     * notified of all fields.
     */
    public void addCoin(int _change) {
        if (user==null) return;
        user.coin += _change;
        if (user.coin<0) user.coin = 0;
        notifyChangeListeners();        
    }
    
    /**
     * Player 0 means the local user and any other value means the opponent; a missing snapshot
     * gives 0. getIconIndex and getStickIndex use the same rule.
     */
    public int getWins(int player){
        int ret = 0;
        if (player == 0) {
            if (user!=null)
                ret = user.wins;
        } else {
            if (oppo_user!=null)
                ret = oppo_user.wins;
        }
        return ret;
    }
    
    
    /**
     * Listeners are notified even without a user; in that case they receive icon 0.
     */
    public void setIconIndex(int index) {
        if (user != null)
            user.icon_index = index;
        notifyChangeIconIndex();
    }
    
    /**
     * Sets the index without checking ownership and without notifying listeners.
     */
    public void setStickIndex(int index) {
        if (user != null)
            user.stick_index = index;
    }

    public int getIconIndex(int player) {
        int ret = 0;
        if (player == 0) {
            if (user!=null)
                ret = user.icon_index;
        } else {
            if (oppo_user!=null)
                ret = oppo_user.icon_index;
        }
        return ret;
    }
    
    public int getStickIndex(int player) {
        int ret = 0;
        if (player == 0) {
            if (user!=null)
                ret = user.stick_index;
        } else {
            if (oppo_user!=null)
                ret = oppo_user.stick_index;
        }
        return ret;
    }
    
    /**
     * Looks up the index, autoboxed, in the owned-stick set from the latest snapshot.
     */
    public boolean hasStick(int index) {
        if (user == null)
            return false;
        return user.sticks.contains(index);
    }
    
    /**
     * Replaces the opponent snapshot and copies its robot flag into the static is_oppo_robot.
     */
    public void setOppoInfo(PoolProto.CCPlayer player) {
        oppo_user = new Player(player);
        is_oppo_robot = oppo_user.is_robot;
    }
    
    public String getOppoUserId(){
        if (oppo_user == null) return null;
        return oppo_user.user_id;
    }
    
    public String getOppoUserName() {
        if (oppo_user == null)
            return null;
        return oppo_user.user_name;
    }
    
    public int getOppoLevel() {
        if (oppo_user == null)
            return 0;
        return oppo_user.level;
    }
    
    public String getUserName() {
        if (user == null)
            return null;
        return user.user_name;
    }
    
    public Player getSelf(){
        return user;
    }
    
    public Player getOppo(){
        return oppo_user;
    }
    
    public int getLevel() {
        if (user == null)
            return 1;
        return user.level;
    }

    /**
     * Gives the fraction of the current level's span that has been earned. For example, level 3
     * with exp_total 85 gives (85-60)/(111-60) = 25/51, about 0.49. Max level and no user give
     * 1.0, and a level below 1 is treated as 1.
     */
    public float getLevelProgress() {
        if (user == null)
            return 1.0f;
        if (user.level == MAX_LEVEL)
            return 1.0f;
        int level = user.level;
        if (level < 1) level = 1;
        return (user.exp_total-exp_array[level-1])*1.0f/(exp_array[level]-exp_array[level-1]);
    }

    /**
     * The span of the current level. For level 3 this is 111 - 60 = 51. It returns 100 without a
     * user, at max level, or below level 1.
     */
    public long getExpToNext() {
        if (user == null)
            return 100L;
        if (user.level == MAX_LEVEL || user.level < 1)
            return 100L;
        return exp_array[user.level]-exp_array[user.level-1];
    }
    
    /**
     * Experience earned inside the current level. For level 3 with exp_total 85 this is 85 - 60 =
     * 25. The same 100 fallbacks as getExpToNext apply.
     */
    public long getExpCurrent() {
        if (user == null)
            return 100L;
        if (user.level == MAX_LEVEL || user.level < 1)
            return 100L;
        return user.exp_total-exp_array[user.level-1];
    }
    
    
  /**
   * Index i holds the total experience needed to reach level i + 1, and the values rise in order.
   * The extra last entry lets exp_array[level] be read for every level up to 69, and
   * getLevelFromExp depends on the ascending order.
   */
  public static final long exp_array[] = new long[] {
  0,          //level 1
  10,         //level 2
  60,         //level 3
  111,        //level 4
  163,        //level 5
  216,        //level 6
  299,        //level 7
  409,        //level 8
  547,        //level 9
  701,        //level 10
  866,        //level 11
  1034,       //level 12
  1244,       //level 13
  1507,       //level 14
  1835,       //level 15
  2245,       //level 16
  2758,       //level 17
  3399,       //level 18
  4200,       //level 19
  5201,       //level 20
  6452,       //level 21
  7802,       //level 22
  9328,       //level 23
  11052,      //level 24
  13000,      //level 25
  15202,      //level 26
  17690,      //level 27
  20501,      //level 28
  23678,      //level 29
  27267,      //level 30
  31323,      //level 31
  35906,      //level 32
  41085,      //level 33
  46937,      //level 34
  53550,      //level 35
  61022,      //level 36
  69466,      //level 37
  79007,      //level 38
  89789,      //level 39
  101972,     //level 40
  115739,     //level 41
  131296,     //level 42
  148875,     //level 43
  168739,     //level 44
  191185,     //level 45
  216549,     //level 46
  245211,     //level 47
  276452,     //level 48
  310505,     //level 49
  347623,     //level 50
  388081,     //level 51
  432180,     //level 52
  480248,     //level 53
  532642,     //level 54
  589752,     //level 55
  649717,     //level 56
  712681,     //level 57
  778793,     //level 58
  848210,     //level 59
  921098,     //level 60
  995444,     //level 61
  1071277,    //level 62
  1148626,    //level 63
  1227522,    //level 64
  1307996,    //level 65
  1390080,    //level 66
  1473805,    //level 67
  1559205,    //level 68
  1646313,    //level 69
  1735163,    //level 70
  1825790,
    };

    public final static int reward_update[] = new int[]{0,200,200,200,200,200,200,200,200,500,500,500,
        500 , 500 , 500 , 500 , 500 , 500 , 500 ,
        1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
        2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000,
        2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000,
        3500, 3500, 3500, 3500, 3500, 3500, 3500, 3500,
        3500, 3500, 3500, 3500, 3500, 3500, 3500, 3500,
        3500, 3500, 3500, 3500, 3500 };
    
    private void checkLevelUpdate(int oldLevel,int newLevel){
        
    }
    
    /**
     * The level is the first index whose threshold is above exp. For exp 85, indices 0 to 2 (0,
     * 10, 60) are at or below it and index 3 (111) is above, so the level is 3. Exp of at least
     * the final entry never breaks and stays MAX_LEVEL, and negative exp gives level 0.
     */
    public static int getLevelFromExp(long exp){
        final int exp_max = exp_array.length;
        int level = MAX_LEVEL;
        for (int i = 0; i < exp_max; i++) {
            long to_test = exp_array[i];
            if (exp < to_test) {
                level = i;
                break;
            }

        }
        if (level > MAX_LEVEL) level = MAX_LEVEL;
        return level;
    }
    
    /**
     * Does the same calculation as the instance getLevelProgress, but from raw experience with no
     * Player; level 0 from negative exp is treated as level 1.
     */
    public static float getLevelProgress(long exp) {
        int level = getLevelFromExp(exp);
        if (level == MAX_LEVEL)
            return 1.0f;
        if (level < 1) level = 1;
        return (exp-exp_array[level-1])*1.0f/(exp_array[level]-exp_array[level-1]);
    }
    
    /**
     * Lists the api ids this handler takes, matching the cases in socketCallBack.
     */
    @Override
    public boolean accept(int api) {
        return api==112||api==117||api==116||api==115;
    }
}
