/*
 * Double-buffers draw commands between the logic and render sides. The logic side calls Clear,
 * then add for each Drawable and its data, filling the back list. Swap waits until Clear has run,
 * exchanges the back and front lists, and marks the queue dirty so the next Swap waits for another
 * Clear. Texture unloads are queued under a separate lock and run on the render thread.
 */
package com.privalor.basket;

import com.privalor.basket.interfaces.Drawable;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.util.GLHelper;

public class RenderQueueManager {
	private static final int MAX_QUEUE_COUNT=2048;
	private boolean bDirty=true;
	private Drawable []backup=new Drawable[MAX_QUEUE_COUNT];
	private Drawable []rendering=new Drawable[MAX_QUEUE_COUNT];
	private Object []backupData=new Object[MAX_QUEUE_COUNT];
	private Object []renderingData=new Object[MAX_QUEUE_COUNT];
	private int backupCount=0;
	private int renderingCount=0;
	public boolean paused=false;
	private Texture[]unLoadTexture=new Texture[1000];
	private int unloadCount=0;
	private byte[]lock=new byte[0];
	public RenderQueueManager(){}
	public void add(Drawable drawable,Object data){
		backup[backupCount]=drawable;
		backupData[backupCount]=data;
		backupCount++;
	}
	public void unLoadTexture(Texture texture) {
		synchronized(lock){
			unLoadTexture[unloadCount]=texture;
			unloadCount++;
		}
	}
	public void unLoadTextureInRender(){
		synchronized(lock){
			for(int i=0;i<unloadCount;++i){
				unLoadTexture[i].unload(GLHelper.gl);
			}
			unloadCount=0;
		}
	}
	/**
	 * After a swap the back list holds the previously rendered entries, so this releases their
	 * data. The engine calls it while holding this object's monitor, which orders it with Swap.
	 */
	public void Clear(){
		bDirty=false;
		for(int i=0;i<backupCount;++i){
			backup[i].releaseData(backupData[i]);
			backup[i]=null;
			backupData[i]=null;
		}
		backupCount=0;
	}
	public boolean Swap(){
		synchronized(this){
			while(bDirty){
				try{
					wait();
				}catch(InterruptedException e){}
				// Returns false when woken while paused, so no list is rendered.
				if(paused)return false;
			}
			bDirty=true;
			Drawable []tmp=backup;
			backup=rendering;
			rendering=tmp;
			Object []tmpData=backupData;
			backupData=renderingData;
			renderingData=tmpData;
			int t=backupCount;
			backupCount=renderingCount;
			renderingCount=t;
			return true;
		}
	}
	public Drawable[] getRenderingList() {
		return rendering;
	}
	public Object[] getRenderingData(){
		return renderingData;
	}
	public int getRenderingCount() {
		return renderingCount;
	}
}
