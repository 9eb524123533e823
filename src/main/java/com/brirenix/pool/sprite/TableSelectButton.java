/*
 * A selection button whose background is drawn by the parent class. When index is below 7, it also
 * owns four image children and two text counters, placed at offsets and queued after the
 * background in commit. From index 7 on, these children stay null, so setPosition and commit
 * repeat the index check.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.RenderQueueManager;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;

public class TableSelectButton extends ButtonSprite
{
	private int index;
	private final float[] offset_x;
	private final float[] offset_y;
	
	private ImageSprite level_pre;
	private ImageSprite star_pre;
	private ImageSprite stage_index;
	private ImageSprite stage_pre;
	private TextSprite level_passed;
	private TextSprite star_got;

	public TableSelectButton(TextureRegion bg,
							TextureRegion stage,
							TextureRegion stage_index,
							TextureRegion level,
							TextureRegion star,
							int index,
							float[] offset_x,
							float[] offset_y,
							TileTextureFont font)
	{
		super(bg);
		this.index =index;
		// The arrays are kept by reference and need at least six entries each: 0 to 3 place the
		// stage, stage index, level and star images, and 4 and 5 place the level and star texts.
		this.offset_x = offset_x;
		this.offset_y = offset_y;
		if(index < 7)
		{
			this.stage_index = new ImageSprite(stage_index);
			this.stage_pre= new ImageSprite(stage);
			this.level_pre = new ImageSprite(level);
			this.star_pre = new ImageSprite(star);
			this.level_passed = new TextSprite(font);
			this.level_passed.setText("01/30");
			this.star_got = new TextSprite(font);
			this.star_got.setText("01/90");
		}
	}
	
	public void setLevelUnLocked(int level, int star)
	{
		// The two texts are created together, so one null check covers both; level 5 and star 12
		// show 5/30 and 12/90, without the leading zero of the initial text.
		if(level_passed != null)
		{
			level_passed.setText(level + "/30");
			star_got.setText(star +"/90");
		}
	}

	@Override
	public void setPosition(float x, float y)
	{
		super.setPosition(x, y);
		if(index < 7)
		{
			stage_pre.setPosition(x + offset_x[0], y + offset_y[0]);
			stage_index.setPosition(x + offset_x[1], y + offset_y[1]);
			level_pre.setPosition(x + offset_x[2], y + offset_y[2]);
			star_pre.setPosition(x + offset_x[3], y + offset_y[3]);
			level_passed.x = x + offset_x[4];
			level_passed.y = y + offset_y[4];
			star_got.x = x + offset_x[5];
			star_got.y = y + offset_y[5];
		}
	}
	
	@Override
	public void commit(Engine engine, RenderQueueManager render_queue_manager)
	{
		super.commit(engine,render_queue_manager);
		if(index < 7)
		{
			// Children are marked dirty on every commit so they follow the button.
			stage_pre.setNeedRecommit();
			stage_pre.commit(engine, render_queue_manager);
			
			level_pre.setNeedRecommit();
			level_pre.commit(engine, render_queue_manager);
			
			star_pre.setNeedRecommit();
			star_pre.commit(engine, render_queue_manager);
			
			stage_index.setNeedRecommit();
			stage_index.commit(engine, render_queue_manager);
			
			level_passed.setNeedRecommit();
			level_passed.commit(engine, render_queue_manager);
			
			star_got.setNeedRecommit();
			star_got.commit(engine, render_queue_manager);
		}
	}
}
