/*
 * Keeps two static lists of hardware resources: those that registered themselves after loading,
 * and those activated for the current scene. startLoadResource lets an optional Loading screen
 * load, then finds the first active resource that is not loaded. After that, loadResourceTick is
 * called each frame until it returns false; every call renders the screen and loads at most one
 * resource. onDeviceLost marks all registered resources unloaded, so the next loading pass reloads
 * them.
 */
package com.privalor.basket.resources;

import com.privalor.basket.interfaces.Loading;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.opengl.GLCommon;
import com.privalor.basket.util.FastList;

/**
 * 管理硬件资源的加载和反加载，以及资源的丢失处理
 */
public class HWResourceManager {
	/**
	 * 已经注册资源最大个数
	 */
	public final static int MAX_RESOURCE_COUNT = 1024;
	/**
	 * 常驻硬件资源最大个数
	 */
	public final static int MAX_ACTIVE_RESOURCE_COUNT = 512;
	
	/**
	 * Resources are added by registerResource after a successful load, and onDeviceLost walks this
	 * list.
	 */
	protected static FastList<HWResource> resources = new FastList<HWResource>(MAX_RESOURCE_COUNT);
	/**
	 * 当前已经激活使用的资源
	 */
	protected static FastList<HWResource> activeResources = new FastList<HWResource>(MAX_ACTIVE_RESOURCE_COUNT);
	
	protected static void registerResource(HWResource res) {
		resources.push(res);
	}
	protected static void activeResource(HWResource res) {
		activeResources.push(res);
	}
	/**
	 * Walks the list while remembering the previous index, because release takes both the
	 * predecessor and the slot, with -1 when the match is the head. Only the first match is
	 * removed, and a resource that is not in the list is ignored.
	 */
	protected static void unLoadActive(HWResource res) {
		int idx = activeResources.first();
		int lastIdx = -1;
		while (idx != -1) {
			if (activeResources.get(idx) == res) {
				activeResources.release(lastIdx, idx);
				break;
			}
			lastIdx = idx;
			idx = activeResources.next(idx);
		}
	}
	protected static void unLoadResource(HWResource res) {
		int idx = resources.first();
		int lastIdx = -1;
		while (idx != -1) {
			if (resources.get(idx) == res) {
				resources.release(lastIdx, idx);
				break;
			}
			lastIdx = idx;
			idx = resources.next(idx);
		}
	}
	
	/**
	 * 资源丢失处理
	 */
	public static void onDeviceLost() {
		for (int pos = resources.first(); pos != -1; pos = resources.next(pos)) {
			resources.get(pos).setUnloaded();
		}
		// Emptying the list after marking every resource lets each one register again when it
		// reloads.
		resources.clear();
	}
	
	private static float fraction = 0;
	/**
	 * 获取资源加载进度
	 * @return 进度。[0,1]
	 */
	public static float getLoadingFraction() {
		return fraction;
	}
	private static int loadingResource = -1;
	private static int resourceLoaded = 0;
	
	public static boolean startLoadResource(GLCommon gl, Loading loading) {
		if (loading != null) {
			// 0x20000: OpenGL ES 2.0
			if (gl.glVersion() >= 131072) {
				loading.load((GL20)gl);
			} else {
				loading.load((GL10)gl);
			}
			
		}
		loadingResource = -1;
		resourceLoaded = 0;
		fraction = 0;
		loadingResource = activeResources.first();
		// Active resources that are already loaded are counted as done, so a new pass skips
		// straight to the first unloaded one.
		while ((loadingResource >=0 ) && 
				(activeResources.get(loadingResource) != null) && 
				activeResources.get(loadingResource).isLoaded()) {
			resourceLoaded++;
			loadingResource = activeResources.next(loadingResource);
		}
		
		// False means nothing is left to load, so no ticks are needed.
		return loadingResource >= 0;
	}
	
	public static boolean loadResourceTick(GLCommon gl, Loading loading) {
		if (loading != null) {
			// 0x20000: OpenGL ES 2.0
			if (gl.glVersion() >= 131072) {
				loading.render((GL20)gl);
			} else {
				loading.render((GL10)gl);
			}
			
		}
		if (loadingResource < 0)	return false;
		if ((activeResources.get(loadingResource) != null) &&
				(!activeResources.get(loadingResource).isLoaded())) {
			// Loading only one resource per tick lets every frame still render the Loading screen
			// between loads.
			activeResources.get(loadingResource).load(gl);
			// One that stays unloaded, such as a shader without OpenGL ES 2.0, is passed over.
			if (!activeResources.get(loadingResource).isLoaded())
				loadingResource = activeResources.next(loadingResource);
		}
		while ((loadingResource >=0 ) && 
				(activeResources.get(loadingResource) != null) && 
				activeResources.get(loadingResource).isLoaded()) {
			resourceLoaded++;
			loadingResource = activeResources.next(loadingResource);
		}
		// With 3 of 4 active resources loaded, fraction is 3 / 4 = 0.75. Passed-over resources are
		// never counted, so the value can stay below 1.
		fraction = ((float)resourceLoaded) / activeResources.getCount();
		// This also returns true on the call that reaches the end of the list; the next call sees
		// loadingResource below zero and returns false.
		return true;
		
	}
	
	/**
	 * 清空当前激活的资源
	 */
	public static void clearActive() {
		int idx = activeResources.first();
		while (idx != -1) {
			// Each resource is told it is inactive before the list empties, so a later active()
			// call adds it again.
			activeResources.get(idx).onDeactive();
			idx = activeResources.next(idx);
		}
		activeResources.clear();
	}
}
