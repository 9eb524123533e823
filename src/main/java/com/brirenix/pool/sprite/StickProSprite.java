/*
 * A row of image segments spaced 5 units apart that lights up from the left; each segment switches
 * between a light and a normal texture region.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.DrawableObject;
import com.privalor.basket.RenderQueueManager;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;

public class StickProSprite extends DrawableObject
{
	// 力量指示进度条
	private ImageSprite[] progress; 
	private int index_max;
	private TextureRegion region_normal;
	private TextureRegion region_light;
	
	public StickProSprite(TextureRegion light, 
			TextureRegion normal, 
			int count)
	{ 
		index_max=count; 
		region_normal=normal;
		region_light=light;
		// A count of 0 gives an empty row in which every loop does nothing; a negative count
		// throws here.
		progress=new ImageSprite[index_max];
		for(int i=0;i<index_max;++i)
		{
			progress[i] =new ImageSprite(normal);
		}
	}
	
	@Override
	public void setPosition(float x, float y)
	{
		this.x = x;
		this.y = y;
		for(int i=0;i<index_max;++i)
		{
			// Segments are offset by their index: x 100 puts them at 100, 105, 110 and so on.
			progress[i].setPosition(x+i*5, y);
		}
	}
	
	@Override
	public void setAlpha(float value)
	{
		for(int i=0;i<index_max;++i)
		{
			progress[i].setAlpha(value);
		} 
	}
	
	//从左到右点亮Progress
	public void setProgress(int index)
	{ 
		// An out-of-range index resets the bar so that every segment is unlit. Index equal to
		// index_max lights every segment.
		if((index < 0)|(index > index_max))
		{
			index = 0;
		}
		// With 10 segments, index 3 lights segments 0 to 2 and sets 3 to 9 back to normal.
		for(int i = 0; i < index; ++i)
		{
			progress[i].setTextureRegion(region_light);
		}
		for(int j = index; j < index_max; ++j)
		{
			progress[j].setTextureRegion(region_normal);
		}
	}
	
	@Override
	public void commit(Engine engine, RenderQueueManager render_queue_manager)
	{
		for(int i=0;i<index_max;++i)
		{
			if(progress[i] != null)
			{
				// Every segment is forced to redraw on each commit.
				progress[i].setNeedRecommit();
				progress[i].commit(engine, render_queue_manager);
			}
		}
	}
}
