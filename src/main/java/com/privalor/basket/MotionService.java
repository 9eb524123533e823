/*
 * Buffers touch input from the UI thread and replays it once per logic frame. processMotionEvent
 * records each pointer's scaled position, velocity, pressure and down/up counts into a fixed table
 * of slots. onLogicFrame then reports downs to a Handler, sends moves to each pressed pointer's
 * Motionable target, reports ups, ends targets and clears the counters. Those two methods and
 * ignoreTouchEvent share one lock, while startMotion and cancelMotion attach or detach a slot's
 * target without taking it.
 */
package com.privalor.basket;

import android.view.MotionEvent;

import com.privalor.basket.interfaces.Motionable;

public class MotionService {
	
	public static class MotionPoint{
		public long lastEventTime;
		public float x,y,pressure,vx,vy,basex,basey;
		public int downcount,upcount;
		public Motionable target;
		public boolean pressing;
		public MotionPoint(){
			downcount=0;
			upcount=0;
			target=null;
			pressing=false;
		}
	}
	
	public static interface Handler{
		abstract public void onTouchDown(int pointerId);
		abstract public void onTouchUp(int pointerId);
	}
	
	public static float xScale=1,yScale=1;
	
	/**
	 * Set to 5 when the multi-pointer MotionEvent methods are found; otherwise 0 selects the
	 * single-pointer path.
	 */
	private static int motionVersion=0;
	
	public static final int MAX_MOTION_POINT_COUNT=10;
	
	private static MotionPoint[]points=new MotionPoint[MAX_MOTION_POINT_COUNT];
	
	private static Object lock=new Object();

	public static MotionPoint getPoint(int pointerId) {
		if(pointerId<0||pointerId>=MAX_MOTION_POINT_COUNT){
			return points[0];
		}
		return points[pointerId];
	}
	
	private interface wrapperInterface{
		abstract public void processMotionEvent(MotionEvent e);
	}
	
	private static wrapperInterface wrapper;
	
	static {
		for(int i=0;i<MAX_MOTION_POINT_COUNT;++i){
			points[i]=new MotionPoint();
		}
		try {
			// getMethod throws NoSuchMethodException rather than returning null, so a missing
			// method lands in the catch and leaves motionVersion at 0.
			if (android.view.MotionEvent.class.getMethod("getPointerCount") != null
					&& android.view.MotionEvent.class.getMethod("getPointerId", int.class) != null
					&& android.view.MotionEvent.class.getMethod("getX", int.class) != null
					&& android.view.MotionEvent.class.getMethod("getY", int.class) != null) {
				motionVersion = 5;
			}
		} catch (Exception e) {
		}
		if(motionVersion>=5){
			wrapper=new wrapperInterface(){
				@Override
				public void processMotionEvent(MotionEvent e) {
					int pointerCount=e.getPointerCount();
					for(int i=0;i<pointerCount;++i){
						int pid=e.getPointerId(i);
						if(pid>=0&&pid<MAX_MOTION_POINT_COUNT){
							float x=e.getX(i)*xScale;
							float y=e.getY(i)*yScale;
							long t=e.getEventTime();
							// Velocity is scaled units per millisecond of event time: moving from
							// x 100 to 130 over 10 ms gives vx 3. A non-positive dt keeps the old
							// velocity.
							long dt=t-points[pid].lastEventTime;
							if(dt>0){
								points[pid].vx=(x-points[pid].x)/dt;
								points[pid].vy=(y-points[pid].y)/dt;
							}
							points[pid].lastEventTime=t;
							points[pid].x=x;
							points[pid].y=y;
							points[pid].pressure=e.getPressure(i);
						}
					}
					int action=e.getAction();
					// The pointer index sits above bit 8 of the action, so action>>8 picks the
					// pointer that went down or up. Ids outside the table are not counted.
					int pid=e.getPointerId(action>>8);
					int actionMasked=action & MotionEvent.ACTION_MASK;
					if(pid<0||pid>=MAX_MOTION_POINT_COUNT)return;
					switch(actionMasked){
						case MotionEvent.ACTION_POINTER_DOWN:
						case MotionEvent.ACTION_DOWN:
							points[pid].downcount++;
							points[pid].pressing=true;
							break;
						
						case MotionEvent.ACTION_POINTER_UP:
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_OUTSIDE:
						case MotionEvent.ACTION_CANCEL:
							points[pid].upcount++;
							points[pid].pressing=false;
							break;
					}
				}
			};
		}else{
			wrapper=new wrapperInterface(){
				@Override
				public void processMotionEvent(MotionEvent e) {
					long t=e.getEventTime();
					float x=e.getX()*xScale;
					float y=e.getY()*yScale;
					// On the single-pointer path everything goes to slot 0, and velocity is taken
					// before x and y are overwritten.
					long dt=t-points[0].lastEventTime;
					if(dt>0){
						points[0].vx=(x-points[0].x)/dt;
						points[0].vy=(y-points[0].y)/dt;
					}
					int actionMasked=e.getAction()&MotionEvent.ACTION_MASK;
					switch(actionMasked){
						case MotionEvent.ACTION_DOWN:
							points[0].downcount++;
							points[0].pressing=true;
							break;
						
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							points[0].upcount++;
							points[0].pressing=false;
							break;
					}
					points[0].x=x;
					points[0].y=y;
					points[0].pressure=e.getPressure();
					points[0].lastEventTime=t;
				}
			};
		}
	}

	public static void processMotionEvent(MotionEvent e) {
		synchronized(lock){
			wrapper.processMotionEvent(e);
		}
	}

	public static void onLogicFrame(Handler h) {
		synchronized(lock){
			//down
			for(int i=0;i<MAX_MOTION_POINT_COUNT;++i){
				// A down followed by an up in the same frame still sends onTouchDown, before its
				// onTouchUp below.
				if(points[i].downcount>0){
					h.onTouchDown(i);
				}
				points[i].downcount=0;
			}
			//move
			for(int i=0;i<MAX_MOTION_POINT_COUNT;++i){
				// Moves are sent every frame while the pointer is pressed, relative to the base
				// given to startMotion, even if the pointer did not move.
				if(points[i].pressing&&points[i].target!=null){
					points[i].target.onMotionMove(i,points[i].x-points[i].basex, points[i].y-points[i].basey);
				}
			}
			//up
			for(int i=0;i<MAX_MOTION_POINT_COUNT;++i){
				// Ups are reported only if the pointer is not pressed again. Down, up, down within
				// one frame leaves pressing true, so upcount is dropped and the target keeps its
				// motion.
				if(points[i].upcount>0&&!points[i].pressing){
					h.onTouchUp(i);
					if(points[i].target!=null){
						points[i].target.onMotionOver(i,points[i].x-points[i].basex, points[i].y-points[i].basey);
						points[i].target=null;
					}
				}
				points[i].upcount=0;
			}
		}
	}

	/**
	 * Drops pending downs and ups and clears pressing, so later frames send no moves and no
	 * onMotionOver. Targets stay attached until startMotion or cancelMotion.
	 */
	public static void ignoreTouchEvent() {
		synchronized(lock){
			for(int i=0;i<MAX_MOTION_POINT_COUNT;++i){
				points[i].downcount=0;
			}
			for(int i=0;i<MAX_MOTION_POINT_COUNT;++i){
				points[i].pressing=false;
			}
			for(int i=0;i<MAX_MOTION_POINT_COUNT;++i){
				points[i].upcount=0;
			}
		}
	}
	
	public static void startMotion(int pid, Motionable t){
		if(pid>=0&&pid<MAX_MOTION_POINT_COUNT){
			// A slot holds at most one target, and the previous one gets onMotionCancel before it
			// is replaced. With base 0 the target receives the stored coordinates unchanged.
			if(points[pid].target!=null){
				points[pid].target.onMotionCancel(pid);
			}
			points[pid].target=t;
			points[pid].basex=0;
			points[pid].basey=0;
			t.onMotionBegin(pid,points[pid].x, points[pid].y);
		}
	}

	/**
	 * The base is subtracted here and in later move and over callbacks, so base 400 and pointer x
	 * 500 give 100.
	 */
	public static void startMotion(int pid, Motionable t,float basex,float basey) {
		if(pid>=0&&pid<MAX_MOTION_POINT_COUNT){
			if(points[pid].target!=null){
				points[pid].target.onMotionCancel(pid);
			}
			points[pid].target=t;
			points[pid].basex=basex;
			points[pid].basey=basey;
			t.onMotionBegin(pid,points[pid].x-basex, points[pid].y-basey);
		}
	}

	public static void cancelMotion(int pid) {
		if(pid>=0&&pid<MAX_MOTION_POINT_COUNT){
			if(points[pid].target!=null){
				points[pid].target.onMotionCancel(pid);
				points[pid].target=null;
			}
		}
	}

}
