/*
 * Shows a rating prompt made of a title, a row of five star images and two buttons. The confirm
 * button calls Main.app.ratingGame and then dismisses the dialog, while the later button only
 * dismisses it.
 */
package com.brirenix.pool.scene;

import com.brirenix.pool.Main;
import com.brirenix.pool.PoolHelper;
import com.brirenix.pool.R;
import com.brirenix.pool.sprite.ButtonSprite;
import com.privalor.basket.resources.TextureAtlas;
import com.privalor.basket.sprites.ImageSprite;
import com.zentelio.utils.LogUtils;
import com.zentelio.utils.Utils;

public class DialogRating  extends IDialog implements ButtonSprite.Handler {
    /**
     * These instance constants still work as switch labels because they are final fields
     * initialised with constant values.
     */
    private final int BUTTON_ID_CLOSE = 0;
    private final int BUTTON_ID_CONFIRM = 1;
    private ButtonSprite button_close;
    private ButtonSprite button_confirm;

    public DialogRating(){
        super(20);
        ImageSprite bg = new ImageSprite(PoolHelper.loadTexture(R.drawable.bgshop));
        bg.setSize(400, 200);
        addChild(bg);
        TextureAtlas bts = PoolHelper.loadTextureAtlas("menu_button.pack");
        ImageSprite tt = new  ImageSprite(bts.findRegion("btratetitle"));
        tt.setPosition(0, -60);
        addChild(tt);
        TextureAtlas.AtlasRegion star = bts.findRegion("starx");
        // The stars are spaced 60 apart from x -120 to 120, centred on the dialog.
        for(int i=0;i<5;i++){
            tt = new ImageSprite(star);
            tt.setPosition(60*i - 120 , 0);
            addChild(tt);
        }

        TextureAtlas.AtlasRegion bt_close = bts.findRegion("btratelater");
        button_close = Utils.bt(bt_close, BUTTON_ID_CLOSE, this);
        button_close.captureScale = 1.5f;
        button_close.insideScale = 1.2f;
        button_close.setPosition(60, 60);
        addChild(button_close);

        TextureAtlas.AtlasRegion bt_confirm = bts.findRegion("btrateok");
        button_confirm = Utils.bt(bt_confirm, BUTTON_ID_CONFIRM, this);
        button_confirm.captureScale = 1.5f;
        button_confirm.insideScale = 1.2f;
        // The rate button sits on the left at x -60, mirroring the later button at x 60.
        button_confirm.setPosition(-60, 60);
        addChild(button_confirm);

    }



    @Override
    public void onButtonClick(int id) {
        LogUtils.out("=========onbuttonclick: "+id);
        switch (id) {
            case BUTTON_ID_CLOSE:
                dismiss();
                break;

            case BUTTON_ID_CONFIRM:
                // ratingGame runs before dismiss, so the prompt closes only after the rating
                // request has been made.
                Main.app.ratingGame();
                dismiss();
                break;
        }

    }
}
