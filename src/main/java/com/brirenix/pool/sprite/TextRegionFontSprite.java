/*
 * A text sprite whose glyphs are texture regions: a character's position in font_mapping picks the
 * region at the same index. setRegion precomputes one texture-coordinate quad per glyph, and must
 * run before setText. setText lays the characters out left to right into the vertex and texture
 * buffers, then sets width and height.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.util.Util;

import java.nio.ByteBuffer;

public class TextRegionFontSprite extends TextSprite
{
	protected TextureRegion[] font; // 字体
	protected String font_mapping;

	public TextRegionFontSprite(TileTextureFont font_)
	{
		super(font_);
	}

	public void setRegion(TextureRegion[] region, String font_mapping_)
	{
		font = region;
		font_mapping = font_mapping_;
		if (region == null)
		{
			return;
		}
		if (region != null && region[0] != null)
		{
			texture = region[0].getTexture();
		}

		// region needs one non-null entry for each mapping character, in the same order.
		int length = font_mapping.length();

		buffers = new ByteBuffer[length]; 
		for (int i = 0; i < length; ++i)
		{
			float u = region[i].getU();
			float v = region[i].getV();
			float u2 = region[i].getU2();
			float v2 = region[i].getV2();

			buffers[i] = Util.createFloatBuffer(new float[]
					{ u, v, u, v2, u2, v, u2, v2 });
		}
	}

	private ByteBuffer[] buffers;

	@Override
	public void setText(CharSequence text)
	{
		// Buffers are reallocated only on the first call or when the text is longer than the
		// previous text.
		if(vertexBuffer == null || count < text.length())
		{
			vertexBuffer = Util.createFloatBuffer(text.length() * 4 * 2); 
			texcoordBuffer = Util.createFloatBuffer(text.length() * 4 * 2);
		}
		
		count = text.length();
		float offset_x = 0;
		height = 0;
		for (int i = 0; i < count; ++i)
		{
			if(i > 0)
			{
				offset_x += distance;
			}
			int index = font_mapping.indexOf(text.charAt(i));
			// A character missing from the mapping gets a zero-size quad but still adds distance:
			// with distance 2 and glyphs 10 wide, "1x2" puts the "2" at 14, and the width comes to
			// 24.
			if (index < 0)
			{
				Util.writeRect2D(texcoordBuffer, i * 8, 0, 0, 0, 0);
				Util.writeRect2D(vertexBuffer, i * 8, 0, 0, 0, 0);
			} else
			{
				float real_width = font[index].getRegionSrcWidth();
				float real_height = font[index].getRegionSrcHeight();

				Util.copyFloatBuffer(texcoordBuffer, i * 8, buffers[index], 0, 8);
				Util.writeRect2D(vertexBuffer, i * 8, offset_x, 0,
						real_width, real_height);
				
				offset_x += real_width;
				if (height < real_height)
				{
					height = real_height;
				}
			}
		}
		width = offset_x;
	}
}
