/*
 * Image sprite with an int effect_type that starts at -1.
 */
package com.brirenix.pool.engine;

import com.privalor.basket.resources.Texture;
import com.privalor.basket.sprites.ImageSprite;

public class PoolHole extends ImageSprite {
	public int effect_type=-1;
	public PoolHole(Texture texture) {
		super(texture);
	}
}
