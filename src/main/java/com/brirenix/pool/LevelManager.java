/*
 * Reads one line of a level text asset: loadData opens data/level_stage_<levels>.txt through the
 * shared instance and scans it line by line.
 */
package com.brirenix.pool;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LevelManager {

	public static LevelManager _singleInstance;
	public static LevelManager getInstance(){
		if(_singleInstance == null){
			_singleInstance = new LevelManager();
		}
		return _singleInstance;
	}
	
	private LevelManager(){
		
	}
	
	/**
	 *  lines：行
	 *  levels: 关
	 */
	public String loadData(Activity context,int lines,int levels){
		InputStream is = null;
		try {
			is = context.getAssets().open("data/level_stage_"+levels+".txt");
			DataInputStream in = new DataInputStream(is);
			String strLine;
			int index = 0;
			//循环读取地图文件，获取地图数据
			while ((strLine = in.readLine()) != null) {
				index++;
				// lines counts from 1: index is bumped before the compare, so lines=1 returns the
				// first line, while 0, negatives or a number past the end give null.
				if(index == lines){
					is.close();
					return strLine;
				}
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
