/*
 * Shows a Unity Ads ad on the given activity when one is ready, and logs any exception.
 */
package com.brirenix.pool;

import com.unity3d.ads.UnityAds;

class UnityAdRunnable  implements Runnable{
		private final Main activity;
		UnityAdRunnable(Main activity){
			super();
			this.activity = activity;
		}
		@Override
		public void run() {
			try{
				if(UnityAds.isReady()){
					UnityAds.show(activity);
				}					
			}catch(Exception e){
				e.printStackTrace();
			}		
		}
	}
