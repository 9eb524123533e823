/*
 * Shows a player's profile card: head icon with a level star, name, a rank title derived from
 * wins, the win record with a percentage, and the name and image of the player's stick. The
 * constructor builds every sprite with placeholder text, and init fills them from a Player or
 * blanks them when given null. When the card belongs to the local player (is_self), the left and
 * right arrows cycle through the head icons, and setHeadIcon swaps between the edit and confirm
 * buttons depending on whether the shown icon differs from the last confirmed one. Confirming
 * stores the new icon locally through ItemManager and sends it through NetManager.
 */
package com.brirenix.pool.scene;

import com.brirenix.pool.Main;
import com.brirenix.pool.PoolHelper;
import com.brirenix.pool.R;
import com.brirenix.pool.sprite.BitmapFont;
import com.brirenix.pool.sprite.BitmapFontSprite;
import com.brirenix.pool.sprite.ButtonSprite;
import com.brirenix.pool.sprite.StickProSprite;
import com.privalor.basket.resources.TextureAtlas;
import com.privalor.basket.sprites.ImageSprite;
import com.zentelio.model.ItemManager;
import com.zentelio.model.Player;
import com.zentelio.net.NetManager;
import com.zentelio.utils.LogUtils;
import com.zentelio.utils.Utils;

public class DialogProfile extends IDialog implements ButtonSprite.Handler {

    private ImageSprite player_head;
    private ImageSprite image_level_bg;
    private BitmapFontSprite player_name;
    private BitmapFontSprite text_level;
    private BitmapFontSprite text_rank;
    private BitmapFontSprite text_wins;
    private BitmapFontSprite text_coins;
    private StickProSprite stick_force;
    private StickProSprite stick_aim;
    private ButtonSprite button_close;
    private ButtonSprite button_confirm;
    private ButtonSprite button_edit;
    private ButtonSprite button_left;
    private ButtonSprite button_right;
    /**
     * icon_index is the icon currently shown; init_index is the one loaded from the player or last
     * confirmed. setHeadIcon compares them to decide which of confirm or edit is visible.
     */
    private  int icon_index = 0;
    private  int init_index;
    /**
     * The frame is placed at y base_y - 1 and the head at base_y - 20, with the head shifted
     * head_offset_x units left of the frame.
     */
    private final static float base_y = -19;
    private final static float head_offset_x = -4;
    private static final int BUTTON_ID_CLOSE = 1;
    private static final int BUTTON_ID_CONFIRM = 2;
    private static final int BUTTON_ID_EDIT = 3;

    private static final int BUTTON_ID_LEFT = 4;
    private static final int BUTTON_ID_RIGHT = 5;

    /**
     * Set by init; when false, setHeadIcon leaves the button visibility alone.
     */
    private boolean is_self;

    private ImageSprite stick_show;
    public DialogProfile() {
        super(20);

        ImageSprite bg = new ImageSprite(PoolHelper.loadTexture(R.drawable.bgshop));
        bg.setSize(590, 300);
        addChild(bg);


        TextureAtlas matching = PoolHelper.loadTextureAtlas("matching.pack");
        TextureAtlas roleicons = PoolHelper.loadTextureAtlas("roleicons.pack");
        player_head = new ImageSprite(roleicons.findRegion("icon0"));
        ImageSprite player_head_vip = new ImageSprite(matching.findRegion("iconbg"));
        image_level_bg = new ImageSprite(matching.findRegion("star"));
        BitmapFont font0 = new BitmapFont("mistral32.fnt",
                matching.findRegion("mistral32"), true);
        BitmapFont font1 = new BitmapFont("mistral22.fnt",
                matching.findRegion("mistral22"), true);
        BitmapFont font2 = new BitmapFont("mistral14.fnt",
                matching.findRegion("mistral14"), true);
        player_name = new BitmapFontSprite(font0);
        player_name.anchor = 5;
        player_name.setText("player0");

        text_level = new BitmapFontSprite(font2);
        text_level.setColor(0, 0, 0, 1);
        text_level.anchor = 5;
        text_level.setText("30");

        player_head_vip.setPosition(-130 - 10, base_y - 1);
        player_head.setPosition(-130 - 10 + head_offset_x, base_y - 20);
        player_name.setPosition(-145, 40);
        image_level_bg.setPosition(-202, -92);
        text_level.setPosition(-202, -92); // 等级

        text_rank = new BitmapFontSprite(font1);
        text_wins = new BitmapFontSprite(font1);
        text_coins = new BitmapFontSprite(font1);
        text_rank.anchor = 0;
        text_wins.anchor = 0;
        text_coins.anchor = 5;

        text_rank.setText("Junior");
        text_wins.setText("50/100 (50%)");
        text_coins.setText("12312312");

        ImageSprite icon_rank = new ImageSprite(matching.findRegion("ttrank"));
        ImageSprite icon_wins = new ImageSprite(matching.findRegion("ttwins"));
        ImageSprite icon_coins = new ImageSprite(matching.findRegion("ttcoins"));

        TextureAtlas.AtlasRegion pb = matching.findRegion("pb");
        TextureAtlas.AtlasRegion pa = matching.findRegion("pa");
        stick_force = new StickProSprite(pa, pb, 10);
        stick_aim = new StickProSprite(pa, pb, 10);

        icon_rank.setPosition(0 + 45 + 10, -60 - 30);
        text_rank.setPosition(30, -70);

        icon_wins.setPosition(94, -20);
        text_wins.setPosition(30, 0);

        icon_coins.setPosition(60 + 22, 70);
        text_coins.setPosition(190, 69);

        stick_force.setPosition(-70, 100);
        stick_aim.setPosition(-70, 120);

        button_close = Utils.bt(matching.findRegion("btclose"), 0, 1.4f, 1.2f, 3f,
                this);
        button_close.id = BUTTON_ID_CLOSE;
        button_close.setPosition(265, -120);
        addChild(button_close);

        button_confirm = Utils.bt(matching.findRegion("btconfirm"), 0, 1.0f, 1.2f, 1.4f,
                this);
        button_confirm.id = BUTTON_ID_CONFIRM;
        // Confirm and edit share one position; for the local player, setHeadIcon shows only one of
        // them at a time.
        button_confirm.setPosition(-140, 110);
        addChild(button_confirm);

        button_edit = Utils.bt(matching.findRegion("btedit"), 0, 1.0f, 1.2f, 1.4f,
                this);
        button_edit.id = BUTTON_ID_EDIT;
        button_edit.setPosition(-140, 110);
        addChild(button_edit);

        button_left = Utils.bt(matching.findRegion("btll"), 0, 0.5f, 1.0f, 2.0f, this);
        button_left.id = BUTTON_ID_LEFT;
        // The arrows sit on either side of the head, which is centred at x -144 (-140 plus
        // head_offset_x).
        button_left.setPosition(-240, -33);
        button_right = Utils.bt(matching.findRegion("btrr"), 0, 0.5f, 1.0f, 2.0f, this);
        button_right.id = BUTTON_ID_RIGHT;
        button_right.setPosition(-44, -33);
        addChild(player_head);
        addChild(player_head_vip);
        addChild(image_level_bg);
        addChild(text_level);
        addChild(icon_rank);
        addChild(icon_wins);
        addChild(icon_coins);
        addChild(player_name);
        addChild(text_rank);
        addChild(text_wins);
        addChild(text_coins);
        addChild(button_left);
        addChild(button_right);
        // Starts out showing stick0; init replaces it with the player's own stick.
        TextureAtlas.AtlasRegion stickr =  PoolHelper.loadTextureAtlas("gameendbutton.pack").findRegion("stick0");
        stick_show = new ImageSprite(stickr);
        stick_show.setPosition(120, 110 );
        addChild(stick_show);

    }

    /**
     * Call this before showing the dialog. It sets is_self first because setHeadIcon reads it to
     * decide button visibility.
     */
    public void init(Player player, boolean is_self) {
        this.is_self = is_self;

        // With no player, the texts are cleared and the head and stick reset to index 0. Button
        // visibility from an earlier init call stays as it was, apart from what setHeadIcon
        // changes when is_self is true.
        if (player == null) {
            init_index = 0;
            icon_index = 0;
            player_name.setText("");
            text_rank.setText("");
            text_wins.setText("");
            text_coins.setText("");
            TextureAtlas stickr = PoolHelper.loadTextureAtlas("gameendbutton.pack");
            stick_show.setTextureRegion(stickr.findRegion("stick0"));
            setHeadIcon(icon_index);
            return;
        }
        // The arrows and both buttons are hidden for other players; for the local player,
        // setHeadIcon below then hides one of confirm or edit.
        button_confirm.setVisible(is_self);
        button_edit.setVisible(is_self);
        button_left.setVisible(is_self);
        button_right.setVisible(is_self);
        icon_index = player.icon_index;
        // Both indexes start out equal, so setHeadIcon shows edit and hides confirm.
        init_index = icon_index;
        stick_force.setProgress(3);
        stick_aim.setProgress(4);

        text_level.setText("" + player.level);
        player_name.setText(player.user_name);

        // Rank follows the first threshold that wins falls below, e.g. 75 wins gives Senior, and
        // 10000 or more gives Godlike.
        if (player.wins < 20) {
            text_rank.setText("FreshMan");
        } else if (player.wins < 50) {
            text_rank.setText("Junior");
        } else if (player.wins < 100) {
            text_rank.setText("Senior");
        } else if (player.wins < 500) {
            text_rank.setText("Graduate");
        } else if (player.wins < 1000) {
            text_rank.setText("Bachelor");
        } else if (player.wins < 5000) {
            text_rank.setText("Master");
        } else if (player.wins < 10000) {
            text_rank.setText("Ph.D");
        } else {
            text_rank.setText("Godlike");
        }
        // The percentage uses integer division and truncates, e.g. 50 wins out of 120 games gives
        // "50/120(41%)"; zero games prints 0 instead of dividing by zero.
        text_wins.setText(player.wins + "/" + player.total_game + "("
                + (player.total_game == 0 ? "0" : player.wins * 100 / player.total_game + "")
                + "%)");
        // This shows the stick's name; stick_index must be a valid index into
        // DialogShop.stick_names, otherwise it throws ArrayIndexOutOfBoundsException.
        text_coins.setText(DialogShop.stick_names[player.stick_index]);

        setHeadIcon(icon_index);
        TextureAtlas stickr = PoolHelper.loadTextureAtlas("gameendbutton.pack");
        // The stick image region is looked up by the name "stick" + index in gameendbutton.pack.
        stick_show.setTextureRegion(stickr.findRegion("stick" + player.stick_index));
    }

    /**
     * Changes only the name text and leaves the rest of the card as it is.
     */
    public void setUserName(String name) {
        if (player_name == null)
            return;
        player_name.setText(name);
    }

    private void setHeadIcon(int index) {
        // Indexes outside 0..10 fall back to 0, so only the eleven regions icon0 to icon10 are
        // requested.
        if (index < 0 || index >= 11)
            index = 0;
        icon_index = index;
        TextureAtlas roleicons = PoolHelper.loadTextureAtlas("roleicons.pack");
        player_head.setTextureRegion(roleicons.findRegion("icon"
                + index));
        // For other players, the buttons stay as init set them.
        if(!is_self)return;
        LogUtils.out("============= "+ icon_index+"  "+init_index );
        // Equal indexes mean the shown icon is already saved, so only edit is offered; otherwise
        // confirm is offered to save it.
        if(icon_index == init_index){
            button_confirm.setVisible(false);
            button_edit.setVisible(true);
        }else{
            button_confirm.setVisible(true);
            button_edit.setVisible(false);
        }
    }

    @Override
    public void onButtonClick(int id) {
        LogUtils.out("=========onbuttonclick: "+id);
        switch (id) {
            case BUTTON_ID_CLOSE:
                dismiss();
                break;
            case BUTTON_ID_RIGHT:
                // Right wraps from 10 to 0 and left from 0 to 10, matching the eleven icons that
                // setHeadIcon accepts.
                icon_index++;
                if(icon_index >= 11){
                    icon_index = 0;
                }
                setHeadIcon(icon_index);
                break;
            case BUTTON_ID_LEFT:
                icon_index--;
                if(icon_index < 0){
                    icon_index = 10;
                }
                setHeadIcon(icon_index);
                break;
            case BUTTON_ID_CONFIRM:
                // init_index is updated before setHeadIcon so the two indexes match and the
                // buttons switch back to edit. The new index is then saved through ItemManager and
                // sent through NetManager.
                init_index = icon_index;
                setHeadIcon(icon_index);
                ItemManager.getInstance().setIconIndex(icon_index);
                NetManager.getInstance().changeIconIndex(icon_index);
                break;
            case BUTTON_ID_EDIT:
                // Hands over to Main.app.popOriginalDialog with the value 8; this dialog is not
                // dismissed here.
                Main.app.popOriginalDialog(8);
                break;
        }

    }
}
