/*
 * A power meter that is also a touch control. Dragging sets the scene's aim strength from the
 * touch height, and releasing shoots when the strength is high enough. Each commit draws the bar
 * filled to aim strength over maximum strength. Unlike ProgressSprite, it rebuilds its snapshot on
 * every commit.
 */
package com.brirenix.pool.sprite;

import com.brirenix.pool.scene.GameScene;
import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.interfaces.Motionable;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.sprites.ImageSprite;
import com.privalor.basket.util.MatrixStack;
import com.privalor.basket.util.Util;

//力量条，按当前瞄准力度显示
public class StrengthBar extends ImageSprite implements Motionable
{
	GameScene game;
	
	public StrengthBar(Texture texture, GameScene game)
	{
		super(texture);
		this.game = game;
	}

	@Override
	public boolean isInside(float x_, float y_)
	{
		// Accepts points no more than width to the left of x, with no bound to the right, and
		// within half the height above or below y.
		float dx = x_ - x;
		float dy = y_ - y;
		return (dx > -width) & (Math.abs(dy) * 2 < height);
	}
	
	@Override
	public void setVisible(boolean visible_)
	{
		super.setVisible(visible_);
		this.setNeedRecommit();
	}
	
	@Override
	protected boolean commitTo(Engine engine, Object object)
	{
		float percent = game.getAimStrength() / game.rule.getMaxStrength();
		MatrixStack matrixStack = engine.getMatrixStack();
		// Zero or negative strength draws nothing.
		if (texture_region == null || !isOnScreen() || percent <= 0)
		{
			return false;
		}

		SpriteBase.SpriteSnapshot snapshot = (SpriteBase.SpriteSnapshot)object;
		if (snapshot.vertexMatrix == null)
		{
			snapshot.vertexMatrix = new Matrix();
		}
		
		matrixStack.push();
		matrixStack.top().pushTranslate2D(x, y);
		// Angles within 0.01 of zero skip the rotation.
		if(angle > 0.01f || angle < -0.01f)
		{
			matrixStack.top().pushRotation2D(angle);
		}
		// The scale maps the unit rectangle below onto width by height, centered on x, y. The fill
		// starts at -0.5 and grows by percent along y, so half strength covers half the height
		// from that edge.
		matrixStack.top().pushScale2D(width, height);
		
		matrixStack.top().copyTo(snapshot.vertexMatrix);
		matrixStack.pop();

		// Strength above the maximum is clamped so the rectangle and the texture span never exceed
		// the full bar.
		if(percent > 1)
		{
			percent = 1;
		}
		
		if (snapshot.vertexBuffer == null)
		{
			snapshot.vertexBuffer = Util.createFloatBuffer(4 * 2);
		}
		if (snapshot.texcoordBuffer == null)
		{
			snapshot.texcoordBuffer = Util.createFloatBuffer(4 * 2);
		}
		
		Util.writeRect2D(snapshot.vertexBuffer, 0,
				-0.5f, -0.5f,
				1, percent);
		
		// The v span is in texture units: a region 64 pixels high on a 256-pixel texture spans
		// 0.125 at percent 0.5.
		Util.writeRect2D(snapshot.texcoordBuffer, 0,
						texture_region.getU(), texture_region.getV(),
						texture_region.getU2() - texture_region.getU(), texture_region.getRegionSrcHeight()*percent/texture_region.getTexture().getTextureHeight());

		// 三角形带
		snapshot.mode = GL10.GL_TRIANGLE_STRIP;
		snapshot.texture = texture_region.getTexture();
		
		snapshot.start = 0;
		snapshot.count = 4;
		
		snapshot.red = red;
		snapshot.green = green;
		snapshot.blue = blue;
		snapshot.alpha = alpha;
		
		return true;
	}

	@Override
	public void onMotionBegin(int index, float x2, float y2)
	{
	}

	@Override
	public void onMotionCancel(int index)
	{
		game.setAimStrength(0);
	}

	@Override
	public void onMotionMove(int index, float x2, float y2)
	{ 
		if(!game.isTouchable())
		{ 
			game.setAimStrength(0);
			return;
		}
		// Height 200 and maximum 10 give strength 10 for y 300, which is capped to 200, and -0.1
		// for y -50, which hits the floor.
		if(y2 > height)
		{
			y2 = height;
		}
		float ratio = y2/height;
		game.setAimStrength(Math.max(- 0.1f, ratio*game.rule.getMaxStrength()));
	}

	@Override
	public void onMotionOver(int index, float x2, float y2)
	{
		if(!game.isTouchable())
		{ 
			game.setAimStrength(0);
			return;
		}
		float aim_strength=game.getAimStrength();
		// A shot needs strength above both the rule's minimum and zero.
		if(aim_strength>game.rule.getMinStrength()){
			if(aim_strength>0){
				game.shoot(false);
			}
		}
	}
}
