/*
 * A level-select button built on ButtonSprite that shows the level number, three stars and a lock
 * image. setPosition places the children relative to the button using the offset arrays. commit
 * draws the number when the level is unlocked, or the lock when it is not, and always draws the
 * stars.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.RenderQueueManager;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;

public class LevelButton extends ButtonSprite{
	
	private IntegerSprite level_text;
	private ImageSprite[] star_array;
	private ImageSprite lock;
	
	private TextureRegion star_a_region;
	private TextureRegion star_b_region;
	
	/**
	 * Index 0 positions the level text and indices 1 to 3 position the stars, so each array needs
	 * at least four entries.
	 */
	final float[] offset_x;
	final float[] offset_y;
	
	public LevelButton(final TextureRegion bg, final TextureRegion star_a, final TextureRegion star_b, 
			final TextureRegion lock_region, 
			final float[] offset_x, final float[] offset_y, final TileTextureFont font) {
		super(bg);
		
		star_a_region = star_a;
		star_b_region = star_b;
		
		star_array = new ImageSprite[3];
		for (int i=0; i < 3; i++){
			star_array[i] = new ImageSprite(star_a);
		}
		
		lock = new ImageSprite(lock_region);
		
		level_text = new IntegerSprite("", font, 2);
		
		
		
		this.offset_x = offset_x;
		this.offset_y = offset_y;
		
	}
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		
		level_text.x = x + offset_x[0];
		level_text.y = y + offset_y[0];
		
		// The lock sits 12 units below the button's centre.
		lock.setPosition(x, y - 12);
		
		for (int i = 0; i < 3; i++){
			star_array[i].setPosition(x + offset_x[i + 1], y + offset_y[i + 1]);
		}
	}
	
	public void setLevel(int level){
		if (level < 10){
			// Pads to two digits, so level 5 shows as "05"; this goes through setText, not the
			// IntegerSprite value.
			level_text.setText("0" + level);
		}
		else{
			level_text.setText("" + level);
		}
		
		level_text.alpha = 1.3f;
	}
	
	public void setUnlock(final boolean _unlock){
		// The touchable flag also chooses what commit draws: the number when true, the lock when
		// false.
		touchable = _unlock;
		lock.setVisible(! _unlock);
	}
	
	public void setStarCount(int count){
		// Stars below count use the star_b region and the rest use star_a; count must be 0 to 3.
		for (int i = 0; i < count; i++){
			star_array[i].setTextureRegion(star_b_region);
		}
		
		for (int i = count; i < 3; i++){
			star_array[i].setTextureRegion(star_a_region);
		}
	}

	@Override
	public void commit(Engine engine, RenderQueueManager layer) {
		super.commit(engine, layer);
		
		if (touchable){
			level_text.commit(engine, layer);
		}
		else{
			lock.setNeedRecommit();
			lock.commit(engine, layer);
		}
		
		// The stars are flagged for recommit every time, so region changes from setStarCount are
		// always drawn.
		star_array[0].setNeedRecommit();
		star_array[0].commit(engine, layer);
		star_array[1].setNeedRecommit();
		star_array[1].commit(engine, layer);
		star_array[2].setNeedRecommit();
		star_array[2].commit(engine, layer);
	}
	
}
