/*
 * Animates a vertical reel of 10 icon slots that scrolls, slows and stops with a chosen icon
 * placed in it. init fills the ring with random icons. start sets the speed and entry state, and
 * tick then moves current_pos through the PRE, RUNNING and REVERSE states until DONE. commit maps
 * current_pos onto four consecutive slots. current_pos wraps within [0, Var.WHEEL_LENGTH], and
 * roll_length moves in step with it to decide when to slow down and stop.
 */
package com.brirenix.pool.sprite;

import com.brirenix.pool.engine.WindowContainer;
import com.privalor.basket.Layer;
import com.privalor.basket.RenderQueueManager;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;
import com.zentelio.utils.LogUtils;
import com.zentelio.utils.Var;

import java.util.Random;

public class Wheel extends WindowContainer {
    public final static int STATE_NONE = 0;
    public final static int STATE_PRE = 1;
    public final static int STATE_RUNNING = 2;
    public final static int STATE_REVERSE = 3;
    public final static int STATE_DONE = 4;

    public float current_pos = 0;
    public float offset_x, offset_y;

    public float ACCAL = 3.0f;
    /**
     * A ring of 10 icon slots. icon_arr holds the region index in each slot, and sprite_arr holds
     * the sprite that shows it.
     */
    public int icon_arr[] = new int[10];

    private TextureRegion[] region_arr = null;
    private ImageSprite[] sprite_arr = null;
    int state = -1;
    int r_count = 0;
    public float speed;

    public Wheel(int objectTag, Layer parent, TextureRegion[] region_arr) {
        super(objectTag, parent);
        this.region_arr = region_arr;
        // Field initializers run before the constructor body, so the later "= 0" on
        // MAX_REGION_COUNT does not overwrite this.
        MAX_REGION_COUNT = region_arr.length;
        sprite_arr = new ImageSprite[10];
    }

    private Random random = new Random();
    public float roll_length;
    private int slot_result;
    private int MAX_REGION_COUNT = 0;

    public void init() {
        state = STATE_NONE;
        current_pos = 0;
        clear();
        for (int i = 0; i < 10; ++i) {
            icon_arr[i] = random.nextInt(MAX_REGION_COUNT);
            sprite_arr[i] = allocSprite(icon_arr[i]);
            addChild(sprite_arr[i]);
        }
    }

    public void setCurrentShowIcon(int index) {
        current_pos = 0;
        removeChild(sprite_arr[1]);
        sprite_arr[1] = allocSprite(index);
        addChild(sprite_arr[1]);
    }

    public int getState() {
        return state;
    }

    private ImageSprite allocSprite(int icon) {
        ImageSprite sprite = new ImageSprite(region_arr[icon]);
        // New sprites wait at a far-off position until commit places them.
        sprite.setPosition(-10000, -1000);
        return sprite;
    }

    public float pre_speed;

    public void start(float roll_length, int slot_result, int state) {
        this.slot_result = slot_result;
        this.state = state;
        this.roll_length = roll_length;
        this.speed = -Var.CARD_LENGTH * 9;
        // nextFloat lies in [0, 1), so pre_speed is 3/8 to 5/8 of speed, with the same sign.
        this.pre_speed = (random.nextFloat() * 2.0f + 3.0f) * this.speed / 8;
        r_count = 0;
    }

    public void setResult(int result) {
        this.slot_result = result;
        roll_length = current_pos % Var.WHEEL_LENGTH + Var.WHEEL_LENGTH;
    }

    @Override
    public void tick(long delta) {
        super.tick(delta);
        float delta_time = delta * 0.001f;
        if (state == STATE_PRE) {
            // With a negative speed, pre_speed first moves the reel opposite to RUNNING, then
            // rises toward zero by delta_time * speed each tick until RUNNING takes over.
            if (pre_speed < 0) {
                float dp = pre_speed * delta_time;
                changePos(-dp);
                roll_length -= dp;
                pre_speed -= delta_time * speed;
            } else {
                state = STATE_RUNNING;
            }
        } else if (state == STATE_RUNNING) {
            float dp = delta_time * speed;
            changePos(dp);
            roll_length += dp;
            if (roll_length <= Var.CARD_LENGTH * 3) {
                state = STATE_REVERSE;
                r_count = 0;

                int cur_show_image = (int) (current_pos - roll_length + Var.WHEEL_LENGTH + 2) / Var.CARD_LENGTH;
                cur_show_image++;
                cur_show_image %= 10;
                // Java's % keeps the dividend's sign, so adding 10 maps, for example, -3 to 7.
                cur_show_image = (cur_show_image + 10) % 10;
                LogUtils.out("==== " + cur_show_image);
                icon_arr[cur_show_image] = slot_result;
                removeChild(sprite_arr[cur_show_image]);
                sprite_arr[cur_show_image] = allocSprite(slot_result);
                addChild(sprite_arr[cur_show_image]);
            }
        } else if (state == STATE_REVERSE) {
            // Speed falls linearly with r_count: full at 0, half at 21, zero at 42. Past 42 it
            // changes sign (r_count 50 gives -8/42 of speed), so the reel backs up until
            // roll_length is no longer negative.
            float speed2 = speed - speed * r_count / 42;
            float dp = delta_time * speed2;
            changePos(dp);
            roll_length += dp;

            // The last step is undone and current_pos is snapped to a whole number of cards, so
            // the reel stops aligned.
            if (!(roll_length < 0) && r_count >= 42) {
                changePos(-dp);
                roll_length -= dp;
                current_pos = ((int) ((current_pos - roll_length + 2) / Var.CARD_LENGTH)) * Var.CARD_LENGTH;
                state = STATE_DONE;
            } else {
                r_count++;
                if (r_count > 50) {
                    r_count = 50;
                }
            }
        }
    }

    /**
     * Wraps only once per call, so delta must stay within one wheel length.
     */
    private void changePos(float delta) {
        current_pos += delta;
        if (current_pos < 0)
            current_pos += Var.WHEEL_LENGTH;
        if (current_pos > Var.WHEEL_LENGTH)
            current_pos -= Var.WHEEL_LENGTH;
    }

    @Override
    public void commit(Engine engine, RenderQueueManager manager) {
        super.commit(engine, manager);
        changePos(0);
        // i is the card under current_pos and offset_y the distance into it; slots i to i+3 (mod
        // 10) are placed one card apart at decreasing y.
        int i = (int) (current_pos / Var.CARD_LENGTH);
        offset_y = current_pos - Var.CARD_LENGTH * i;
        for (int pos = 0; pos < 4; ++pos) {
            int cur_show_image = (pos + i) % 10;
            cur_show_image = (cur_show_image + 10) % 10;
            if (sprite_arr[cur_show_image] != null)
                sprite_arr[cur_show_image].setPosition(0, y + offset_y - Var.CARD_LENGTH * pos + relative_y);
        }
    }

    public float relative_y;
}
