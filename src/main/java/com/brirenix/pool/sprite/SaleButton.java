/*
 * A button with an image child and a price label built from glyph regions; both children stay at
 * fixed offsets from the button and are queued after it in commit.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.RenderQueueManager;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;

public class SaleButton extends ButtonSprite
{
	static float offset_x[] = { 0 };
	static float offset_y[] = { 0 };

	private ImageSprite buy_count;
	private TextRegionFontSprite price;

	public SaleButton(TextureRegion bg,
					TextureRegion buy_count,
					TextureRegion[] font,
					String font_mapping)
	{
		super(bg);
		this.buy_count = new ImageSprite(buy_count);
		// The label gets no tile font; its glyphs come only from setRegion.
		this.price = new TextRegionFontSprite(null);
		this.price.setRegion(font, font_mapping);
	}
	
	@Override
	public void setPosition(float x, float y)
	{
		super.setPosition(x, y);
		if(buy_count != null)
		{
			// The offsets are relative to the button: at 100, 50 the image sits at 70, 33 and the
			// label at 71, 63.
			buy_count.setPosition(x - 30, y - 17);
		}
		if(price != null)
		{
			price.x = x - 29;
			price.y = y + 13;
		}
	}
	
	public void setText(String text)
	{
		if(price != null)
		{
			price.setText(text);
		}
	}
	
	@Override
	public void commit(Engine engine, RenderQueueManager render_queue_manager)
	{
		super.commit(engine,render_queue_manager);
		if(buy_count != null)
		{
			// Children are marked dirty on every commit so they redraw at the button's latest
			// position.
			buy_count.setNeedRecommit();
			buy_count.commit(engine, render_queue_manager);
		}
		if(price != null)
		{
			price.setNeedRecommit();
			price.commit(engine, render_queue_manager);
		}
	}
}
