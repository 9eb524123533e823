/*
 * A line sprite whose texture scrolls along its length over time: tick advances a phase, commitTo
 * writes texture coordinates shifted by that phase into the snapshot, and both render paths draw
 * with a wider line.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.math.MathUtil;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.sprites.LineSprite;
import com.privalor.basket.util.Util;

public class AimLine extends LineSprite {
	protected Texture texture;
	float phase = 0;
	
	public AimLine(Texture texture) {
		this.texture = texture;
	}
	
	@Override
	public void tick(long oldTime) {
		// Phase grows by 0.001 per unit of oldTime, and one subtraction pulls it back once it
		// passes 1.
		phase += (oldTime * 0.001f);
		if (phase > 1)
			phase -= 1;
	}
	@Override
	protected boolean commitTo(Engine engine, Object obj) {
		if (super.commitTo(engine, obj)) {
			SpriteSnapshot snapshot = (SpriteSnapshot) obj;
			snapshot.texture = texture;
			if (snapshot.texcoordBuffer == null)
				snapshot.texcoordBuffer = Util.createFloatBuffer(4);
			float dx = (x1 - x0);
			float dy = (y1 - y0);
			// U runs from -phase to length/8 - phase at fixed v 0.5, so the texture repeats once
			// per 8 units of length; a 40-unit line spans five repeats.
			Util.writeLine2D(snapshot.texcoordBuffer, 0, -phase, 0.5f, MathUtil.sqrt(dx * dx + dy * dy)*0.125f - phase, 0.5f);
			return true;
		}
		return false;
	}
	
	@Override
	public void render(GL10 gl, Object obj) {
		// The width is reset afterwards so later line draws keep width 1.0.
		gl.glLineWidth(1.5f);
		super.render(gl, obj);
		gl.glLineWidth(1.0f);
	}
	
	@Override
	public void render(GL20 gl, Object obj) {
		gl.glLineWidth(1.5f);
		super.render(gl, obj);
		gl.glLineWidth(1.0f);
	}
}
