/*
 * Line sprite with one added public float field, force.
 */
package com.brirenix.pool.engine;

import com.privalor.basket.sprites.LineSprite;

public class PoolBlocker extends LineSprite{
	public float force;
}
