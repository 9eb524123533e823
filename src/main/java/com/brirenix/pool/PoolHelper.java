/*
 * Caches loaded graphics in four static maps so each resource is built once: textures by resource
 * id or asset path, texture atlases by asset path, and bitmap fonts by key. A load returns the
 * cached object when present; otherwise it constructs the object, activates it if it is a texture,
 * and stores it. Unloads and onDestory only drop map entries, so a later load of the same key
 * builds and activates a fresh object.
 */
package com.brirenix.pool;

import com.brirenix.pool.sprite.BitmapFont;
import com.privalor.basket.resources.AssetsLocation;
import com.privalor.basket.resources.ResourceLocation;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.resources.TextureAtlas;
import com.privalor.basket.resources.TextureRegion;

import java.util.HashMap;

public class PoolHelper {

	private static HashMap<Integer, Texture> _texture_resource = null;
	private static HashMap<String, Texture> _texture_asset = null;
	// texture
	private static HashMap<String, TextureAtlas> _texture_atlas_manager = null;
	// font
	private static HashMap<String, BitmapFont> _bitmap_font_manager = null;

	static {
		_texture_resource = new HashMap<Integer, Texture>();
		_texture_asset = new HashMap<String, Texture>();
		_texture_atlas_manager = new HashMap<String, TextureAtlas>();
		_bitmap_font_manager = new HashMap<String, BitmapFont>();
	}

	public static Texture loadTexture(int resIndex) {

		if (_texture_resource.containsKey(resIndex)) {
			return _texture_resource.get(resIndex);
		}

		Texture texture = new Texture(new ResourceLocation(resIndex));
		// active the texture.
		texture.active();

		_texture_resource.put(resIndex, texture);
		return texture;
	}

	public static Texture loadTextureFromAsset(String path) {

		if (_texture_asset.containsKey(path)) {
			return _texture_asset.get(path);
		}

		Texture texture = new Texture(new AssetsLocation(path));
		// active the texture.
		texture.active();

		_texture_asset.put(path, texture);
		return texture;
	}

	/**
	 * Loads a bitmap font once and caches it by key.
	 */
	public static BitmapFont loadBitmapFont(String key, TextureRegion region) {
		if (_bitmap_font_manager.containsKey(key)) {
			return _bitmap_font_manager.get(key);
		}

		// key is both the cache key and the font's first constructor argument, so a second call
		// with the same key but another region returns the first font.
		BitmapFont mBitmapFont = new BitmapFont(key, region, true);

		_bitmap_font_manager.put(key, mBitmapFont);
		return mBitmapFont;
	}

	public static void unLoadTexture(int resIndex) {
		if (_texture_resource.containsKey(resIndex)) {
			// Removing only forgets the texture; nothing is called on the Texture object itself.
			_texture_resource.remove(resIndex);
		}
	}

	public static void unLoadTextureAsset(String path) {
		if (_texture_asset.containsKey(path)) {
			_texture_asset.remove(path);
		}
	}

	public static TextureAtlas loadTextureAtlas(String path) {
		if (_texture_atlas_manager.containsKey(path)) {
			return _texture_atlas_manager.get(path);
		}
		// Unlike the texture loaders, this method does not activate the atlas.
		TextureAtlas texture = new TextureAtlas(new AssetsLocation(path));
		_texture_atlas_manager.put(path, texture);
		return texture;
	}

	public static void onDestory() {
		// 所有的Manager
		_texture_atlas_manager.clear();
		_texture_resource.clear();
		_texture_asset.clear();
		_bitmap_font_manager.clear();
	}
}
