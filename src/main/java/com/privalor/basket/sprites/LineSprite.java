/*
 * Draws one straight segment between two points as a GL_LINES pair. The endpoints are written into
 * the snapshot's own vertex buffer and drawn in the space of whatever transform is on the matrix
 * stack top, since no per-sprite transform is pushed. setLinePosition flags a recommit, and
 * commitTo rewrites the snapshot only when needRecommit reports a change.
 */
package com.privalor.basket.sprites;

import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.util.Util;

import javax.microedition.khronos.opengles.GL10;

public class LineSprite extends SpriteBase{
	protected float x0, y0, x1, y1;
	
    protected boolean commitTo(Engine engine, Object out) {
        if (!isOnScreen()) {
            return false;
        }

        SpriteBase.SpriteSnapshot snapshot = (SpriteBase.SpriteSnapshot) out;

        if (! needRecommit(snapshot)) {
            return true;
        }

        if (snapshot.vertexMatrix == null) {
            snapshot.vertexMatrix = new Matrix();
        }

        // Four floats hold two 2D points; the buffer is created once per snapshot and overwritten
        // on each recommit.
        if (snapshot.vertexBuffer == null) {
            snapshot.vertexBuffer = Util.createFloatBuffer(4);
        }
        Util.writeLine2D(snapshot.vertexBuffer, 0, x0, y0, x1, y1);
        
        // No translation is pushed, so the sprite's x and y play no part in where the line lands.
        engine.getMatrixStack().top().copyTo(snapshot.vertexMatrix);

        snapshot.mode = GL10.GL_LINES;
        snapshot.start = 0;
        snapshot.count = 2;
        snapshot.red = red;
        snapshot.green = green;
        snapshot.blue = blue;
        snapshot.alpha = alpha;

        return true;
    }

    public void setLinePosition(float x0, float y0, float x1, float y1)
    {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        // New endpoints reach the snapshot only on the next commit that sees this recommit flag.
        setNeedRecommit();
    }

    public float getX0()
    {
        return x0;
    }

    public float getY0()
    {
        return y0;
    }

    public float getX1()
    {
        return x1;
    }

    public float getY1()
    {
        return y1;
    }
}
