/*
 * A mutable snapshot of one player's profile, filled from a CCPlayer message. init copies the
 * message fields, works out the level from total experience through ItemManager.getLevelFromExp,
 * and parses the owned stick list. It then resets stick_index and icon_index to 0 when they are
 * not usable.
 */
package com.zentelio.model;

import android.util.Log;

import com.brirenix.pool.scene.DialogShop;
import com.zentelio.proto.PoolProto;
import com.zentelio.utils.Var;

import java.util.HashSet;

public class Player {
    public long    exp_total = 0;
    public int     level = 1;
    
    public String  user_id;
    public long    coin = 0;
    public String  user_name;
    public int     wins = 0;
    public int     win_junior = 0;
    public int     win_medium = 0;
    public int     win_senior = 0;
    public int     total_junior = 0;
    public int     total_medium = 0;
    public int     total_senior = 0;
    public int     total_game = 0;
    public int     icon_index = 0;
    public int     stick_index = 0;
    /**
     * Ids of owned sticks; the set is cleared and refilled on every init.
     */
    public HashSet<Integer>  sticks = new HashSet<Integer>();
    public long    last_collect_time = 0;
    public boolean    is_robot = false;
    
    public Player(){
        
    }
    
    public Player(PoolProto.CCPlayer player){
        this.init(player);
    }
    
    /**
     * Can be called again on an existing Player to refresh it in place from a newer message.
     */
    public void init(PoolProto.CCPlayer player){
        user_id = player.getUserId();
        user_name = player.getUserName();
        exp_total = player.getExpTotal();
        coin = player.getCoin();
        wins = player.getWins();
        total_game = player.getTotalGame();
        icon_index = player.getIconIndex();
        stick_index = player.getStickIndex();
        this.is_robot = player.getIsRobot();
        last_collect_time = player.getLastCollectTime();
        // The level is calculated from exp_total instead of read from the message, so the two
        // always agree through exp_array.
        level = ItemManager.getLevelFromExp(exp_total);
        // 1#2#3
        String str = player.getSticks();
       
        
        // Owned sticks come as '#'-separated integers, as in 1#2#3; an empty string owns none.
        // Any other token that is not an integer makes parseInt throw.
        String[] strs = str.isEmpty() ? new String[0] : str.split("#");
        sticks.clear();
        for (int i = 0; i < strs.length; i++) {
            sticks.add(Integer.parseInt(strs[i]));
        }
        // The equipped stick falls back to 0 if it is not owned, is outside Var.stick_aim, or is
        // locked at this level according to DialogShop.isLocked; ownership is checked first.
        if (!sticks.contains(stick_index)) {
            stick_index = 0;
        } else {
            if (stick_index<0 || stick_index>=Var.stick_aim.length) {
                stick_index = 0;
            } else {
                boolean is_locked = DialogShop.isLocked(stick_index, level);
                if (is_locked) {
                    stick_index = 0;
                }
            }
        }
        // Only icon indices 0 to 10 are kept; for example, 11 or -1 becomes 0.
        if (icon_index<0 || icon_index>=11) {
            icon_index = 0;
        }
        Log.w("tag", "player init, user_id="+user_id+" user_name:"+user_name+" coin:"+coin+" total_game:"+total_game);
    }
}
