/*
 * Shows a modal shop of six coin packs in two rows of three, each a tappable tile with a coin
 * icon, a coin count, a price label and, for all but the first, an ad-free badge. The constructor
 * builds every sprite once: the count text comes from PurchaseHelper.COUNT entries 6 to 11 and the
 * price text from the local price table. Tapping a tile reaches onButtonClick with the tile's
 * index, which is turned into a purchase id and handed to Main.app.shopping, while the close
 * button dismisses the dialog. Showing the dialog also asks the app to hide its feature-game
 * element.
 */
package com.brirenix.pool.scene;

import com.brirenix.pool.Main;
import com.brirenix.pool.PoolHelper;
import com.brirenix.pool.PurchaseHelper;
import com.brirenix.pool.R;
import com.brirenix.pool.sprite.BitmapFont;
import com.brirenix.pool.sprite.BitmapFontSprite;
import com.brirenix.pool.sprite.ButtonSprite;
import com.privalor.basket.resources.TextureAtlas;
import com.privalor.basket.sprites.ImageSprite;
import com.zentelio.utils.Utils;

public class DialogBuyCoin extends IDialog implements ButtonSprite.Handler {
    /**
     * Whole-dollar part of each pack's price, indexed like the tiles; the label appends ".99", so
     * the entry 9 shows as "$9.99".
     */
    private static final int[] price = { 1, 4, 9, 19, 49, 99 };

    /**
     * Ids 0 to 5 equal the tile indexes assigned in the constructor loop, so the click handler can
     * use the id directly as the pack index.
     */
    private static final int BUTTON_ID_BUY_0 = 0;
    private static final int BUTTON_ID_BUY_1 = 1;
    private static final int BUTTON_ID_BUY_2 = 2;
    private static final int BUTTON_ID_BUY_3 = 3;
    private static final int BUTTON_ID_BUY_4 = 4;
    private static final int BUTTON_ID_BUY_5 = 5;
    private static final int BUTTON_ID_CLOSE = 6;
    private static final int BUTTON_ID_ADDMONEY = 7;

    /**
     * The three arrays are parallel: slot i holds the tile, count text and price text of pack i.
     */
    private ButtonSprite[] buttons = new ButtonSprite[6];
    private BitmapFontSprite[] text_count = new BitmapFontSprite[6];
    private BitmapFontSprite[] text_price = new BitmapFontSprite[6];

    private ButtonSprite button_close;
    private ButtonSprite button_addmoney;

    public DialogBuyCoin() {
        super(40);

        ImageSprite bg = new ImageSprite(PoolHelper.loadTexture(R.drawable.bgshop));
        bg.setSize(600, 320);
        bg.setPosition(0,10);
        addChild(bg);


        TextureAtlas matching = PoolHelper.loadTextureAtlas("matching.pack");
        ImageSprite sprite = new ImageSprite(matching.findRegion("ttcash"));

        sprite.setPosition(0, -100);
        addChild(sprite);

        button_close = Utils.bt(matching.findRegion("btclose"), 0, 1.4f,1.2f, 3f, this);
        button_close.id = BUTTON_ID_CLOSE;
        button_close.setPosition(270, -120);
        addChild(button_close);

        // created but not added to the dialog
        button_addmoney = Utils.bt(matching.findRegion("btclose"), 0, 1.4f,1.2f, 3f, this);
        button_addmoney.id = BUTTON_ID_ADDMONEY;
        button_addmoney.setPosition(270, 180);

        TextureAtlas.AtlasRegion background = matching.findRegion("bgcoin");
        TextureAtlas.AtlasRegion coin = matching.findRegion("iconcoinb");

        TextureAtlas.AtlasRegion gift = matching.findRegion("ttadfree");

        // Tile centres: indexes 0 to 2 form the upper row at y -20 and 3 to 5 the lower row at y
        // 90, each row at x -180, 0 and 180. Every later sprite in the loops is offset from these.
        float[] xx = { -180, 0, 180, -180, 0, 180 };
        float[] yy = { -20, -20, -20, 90, 90, 90  };

        // Each tile's id is its index, which onButtonClick maps to a purchase; setting handler
        // routes its clicks back to this dialog.
        for (int i = 0; i < 6; i++) {
            buttons[i] = new ButtonSprite(background);
            buttons[i].setPosition(xx[i], yy[i]);
            buttons[i].handler = this;
            buttons[i].insideScale = 1.1f;
            buttons[i].id = i;
            addChild(buttons[i]);
        }
        for (int i = 0; i < 6; i++) {
            ImageSprite sp = new ImageSprite(coin);
            // The coin icon sits 38 right of and 16 above the tile centre, resized to 40 by 38.
            sp.setPosition(xx[i] + 38, yy[i] - 16);
            sp.setSize(40, 38);
            addChild(sp);
        }

        BitmapFont font0 = new BitmapFont("mistral32.fnt",
                matching.findRegion("mistral32"), true);
        BitmapFont font1 = new BitmapFont("mistral22.fnt",
                matching.findRegion("mistral22"), true);

        for (int i = 0; i < 6; i++) {
            text_count[i] = new BitmapFontSprite(font0);

            text_count[i].anchor = 5;
            // Pack i reads COUNT[i + 6], so COUNT must hold at least 12 entries; entries 6 to 11
            // belong to this dialog.
            text_count[i].setText("" + PurchaseHelper.COUNT[i + 6]);
            // Only the first pack's count is placed 6 units higher, at yy - 17 instead of yy - 11.
            if (i == 0) {
                text_count[i].setPosition(xx[i] - 25, yy[i] - 17);
            } else {
                text_count[i].setPosition(xx[i] - 25, yy[i] - 11);
            }
            addChild(text_count[i]);
        }

        for (int i = 0; i < 6; i++) {
            text_price[i] = new BitmapFontSprite(font1);
            text_price[i].anchor = 5;
            text_price[i].setText("$" + price[i] + ".99");
            text_price[i].setPosition(xx[i] + 10, yy[i] + 20);
            // Price text is drawn black, while the count text gets no setColor call.
            text_price[i].setColor(0, 0, 0, 1);
            addChild(text_price[i]);
        }

        // the first pack has no ad-free label
        for (int i = 1; i < 6; i++) {
            ImageSprite sp_gift = new ImageSprite(gift);
            sp_gift.setPosition(xx[i] - 36, yy[i] - 35);
            addChild(sp_gift);
        }
    }

    @Override
    public void show() {
        super.show();

        // Runs after super.show(), so the dialog is shown first and the app's feature-game element
        // is hidden afterwards.
        Main.app.hideFeatureGame();
    }

    @Override
    public void onButtonClick(int id) {
        switch (id) {
            case BUTTON_ID_BUY_0:
            case BUTTON_ID_BUY_1:
            case BUTTON_ID_BUY_2:
            case BUTTON_ID_BUY_3:
            case BUTTON_ID_BUY_4:
            case BUTTON_ID_BUY_5:
                // The purchase id is the tile index plus 100007, so tile 0 sends 100007 and tile 5
                // sends 100012; the + 0 changes nothing.
                Main.app.shopping(id + 0 + 100007);
                break;
            case BUTTON_ID_CLOSE:
                dismiss();
                break;
            // Any other id is ignored.
            default:
                break;
        }
    }
}
