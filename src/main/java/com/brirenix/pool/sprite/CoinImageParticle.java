/*
 * Animates a pool of coin particles. tick advances each sprite's timers, fades it in and out, and
 * moves it in a straight line from its base point to its target point. A sideways offset is added
 * that peaks halfway along the path, and the sprite is removed once its time runs out. commitTo
 * then writes the remaining sprites into the snapshot's vertex and color buffers under a
 * translate-and-scale matrix. create fills the pool with XParticleSprite, which tick relies on
 * because it casts every sprite to that type.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.particle.StaticImageParticle;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.util.MatrixStack;
import com.privalor.basket.util.Util;
import com.zentelio.utils.LogUtils;

public class CoinImageParticle extends StaticImageParticle {

    /**
     * Length of both the fade-in at the start and the fade-out at the end of a sprite's life, in
     * the same units as time_now.
     */
    private float time_show = 0.2f;

    public CoinImageParticle(int particleCap, Texture texture) {
        super(particleCap, texture);
    }

    @Override
    protected ParticleSprite create() {
        return new XParticleSprite();
    }

    @Override
    public void tick(final long tick_elapsed) {

        // Scales the elapsed count by 0.001 into timer units, so 16 becomes 0.016.
        final float tick_elapsedf = tick_elapsed * 0.001f;
        for (int i = 0; i < spriteCount; i++) {
            final XParticleSprite sprite = (XParticleSprite) sprites[i];

            sprite.time_delay -= tick_elapsedf;

            // While the delay is still positive the sprite keeps its previous position and alpha.
            if (sprite.time_delay > 0) {
                continue;
            }

            sprite.time_now += tick_elapsedf;
            // Fraction of the trip done; with time_total 2 and time_now 0.5 the rate is 0.25.
            float rate = sprite.time_now / sprite.time_total;

            // With time_total 2, time_now 0.1 gives alpha 0.5 here and time_now 1.9 gives (2 -
            // 1.9) / 0.2 = 0.5 in the fade-out branch; between the fades alpha is left unchanged.
            if (sprite.time_now < time_show) {
                sprite.alpha = sprite.time_now / time_show;
            } else if (sprite.time_now > sprite.time_total) {
                // A negative alpha marks the sprite for removal at the end of this pass.
                sprite.alpha = -0.1f;
            } else if (sprite.time_now > sprite.time_total - time_show) {
                sprite.alpha = (sprite.time_total - sprite.time_now) / time_show;
            }

            float rate_center = rate - 0.5f;
            // Tent curve: the factor is 0 at rate 0 and 1, 1 at rate 0.5, and 0.5 at rate 0.25.
            sprite.x_offset = sprite.x_offset_max * (1 - Math.abs(rate_center) / 0.5f);
            sprite.y_offset = sprite.y_offset_max * (1 - Math.abs(rate_center) / 0.5f);


            sprite.x = sprite.x_offset + sprite.x_base + (sprite.x_target - sprite.x_base) * rate;
            sprite.y = sprite.y_offset + sprite.y_base + (sprite.y_target - sprite.y_base) * rate;

            LogUtils.out("========particle: " + sprite.x+ "  " + sprite.x_base + "  " + sprite.x_target + "  " + rate + "  " + sprite.alpha);


            if (sprite.alpha < 0f) {
                // Stepping i back makes the loop revisit this index, so a sprite moved into the
                // freed slot is not skipped.
                deleteAt(i);
                --i;
            }

        }


    }

    @Override
    protected boolean commitTo(Engine engine, Object baseSnapshot) {
        if (spriteCount == 0) {
            return false;
        }


        final MatrixStack ms = engine.getMatrixStack();
        SpriteSnapshot snapshot = (SpriteSnapshot) baseSnapshot;

        //create buffer
        if (snapshot.vertexBuffer == null) {
            // Each sprite takes 4 corners of 2 floats for position and 4 corners of 4 floats for
            // color.
            snapshot.vertexBuffer = Util.createFloatBuffer(cap * 4 * 2);
        }
        if (snapshot.colorBuffer == null) {
            snapshot.colorBuffer = Util.createFloatBuffer(cap * 4 * 4);
        }

        //write matrix
        ms.push();
        ms.top().pushTranslate2D(centerx, centery);
        ms.top().pushScale2D(scalex, scaley);
        ms.top().copyTo(snapshot.vertexMatrix);
        ms.pop();

        //write buffer
        for (int i = 0; i < spriteCount && i < cap; i++) {
            final ParticleSprite sprite = sprites[i];
            nativeWriteVertexBuffer(snapshot.vertexBuffer, i,
                    sprite.x, sprite.y,
                    sprite.radiusx, sprite.radiusy, sprite.angle);
            // Color is multiplied by alpha, so a fading coin darkens toward transparent black.
            nativeWriteColorBuffer(snapshot.colorBuffer, i,
                    sprite.red * sprite.alpha, sprite.green * sprite.alpha,
                    sprite.blue * sprite.alpha, sprite.alpha);
        }
        snapshot.count = spriteCount;

        return true;
    }

    /**
     * Per-coin state read by tick; the inherited x and y are overwritten from these fields on
     * every tick once the delay has passed.
     */
    static public class XParticleSprite extends ParticleSprite {

        public float x_base;
        public float x_target;

        public float y_base;
        public float y_target;

        public float   x_offset;
        public float   y_offset;

        public float x_offset_max;
        public float y_offset_max;

        public float time_now = 0;
        public float time_total = 2f;

        /**
         * Starting wait before the coin appears; it keeps decreasing on later ticks but only its
         * sign is checked.
         */
        public float time_delay = 1;
    }
}
