/*
 * Checks two parts of resource loading under Robolectric with native graphics: that the loading
 * screen draws on every loading tick, and that an asset texture stays cached until it is unloaded.
 * The first test wraps the real GL20 in a dynamic proxy that counts glDrawArrays calls and
 * forwards every call, installs it through GLHelper, then calls HWResourceManager as the GL thread
 * would. JUnit makes a new instance for each test, so draws starts at 0 in each one.
 */
package com.brirenix.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privalor.basket.opengl.GL20;
import com.privalor.basket.opengl.GLSurfaceView;
import com.privalor.basket.resources.HWResourceManager;
import com.privalor.basket.resources.ResourceLocation;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.util.GLHelper;
import com.privalor.basket.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLoadingTest {
    private int draws;

    @Test
    public void drawsItsImageAndTheProgressOnEveryLoadingFrame() {
        Util.context = RuntimeEnvironment.getApplication();
        final GL20 real = (GL20) new GLSurfaceView(RuntimeEnvironment.getApplication()).getGL();
        // Every GL call goes through to the real object unchanged. Only glDrawArrays is counted,
        // so draws is the number of draw calls made after setGL.
        GL20 gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("glDrawArrays")) {
                            draws++;
                        }
                        return m.invoke(real, args);
                    }
                });
        GLHelper.setGL(gl);
        new Texture(new ResourceLocation(R.drawable.ball1)).active();
        GameLoading loading = new GameLoading();
        loading.setSize(853, 480);

        // the engine's GL thread: a new surface, then one frame per resource
        HWResourceManager.onDeviceLost();
        // onDeviceLost comes first so that startLoadResource has resources to load on the new
        // surface.
        assertTrue(HWResourceManager.startLoadResource(gl, loading));
        HWResourceManager.loadResourceTick(gl, loading);
        // Each loadResourceTick is expected to add exactly two draws: 2 after the first tick and 4
        // after the second, one for the loading image and one for the progress.
        assertEquals(2, draws);
        HWResourceManager.loadResourceTick(gl, loading);
        assertEquals(4, draws);
    }

    @Test
    public void anUnloadedAssetTextureIsLoadedAnew() {
        Util.context = RuntimeEnvironment.getApplication();
        Texture texture = PoolHelper.loadTextureFromAsset("matching.png");
        // A second load of the same name returns the cached Texture. After unLoadTextureAsset, the
        // same name gives a new instance.
        assertSame(texture, PoolHelper.loadTextureFromAsset("matching.png"));
        PoolHelper.unLoadTextureAsset("matching.png");
        assertNotSame(texture, PoolHelper.loadTextureFromAsset("matching.png"));
    }
}
