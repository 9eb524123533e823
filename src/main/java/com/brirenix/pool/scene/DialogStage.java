/*
 * Keeps a stack of up to 32 dialogs on one layer, plus a queue of dialogs waiting to be shown.
 * Dialogs are shown and pushed at once, or queued while another dialog is open; `tick` then shows
 * the oldest queued one after the stack empties. A dialog leaves the stack when it calls back
 * through `dismiss(int)`. Every stacked dialog is ticked and drawn from bottom to top, but only
 * the top one receives key and touch input.
 */
package com.brirenix.pool.scene;

import android.view.KeyEvent;

import com.privalor.basket.Layer;
import com.privalor.basket.MotionService;
import com.privalor.basket.RenderQueueManager;
import com.privalor.basket.interfaces.Engine;
import com.zentelio.utils.LogUtils;

import java.util.ArrayList;

public class DialogStage extends Layer implements IDialog.IDialogDismissListener {

	/**
	 * Slots 0 up to `stack_top`−1 are live, with the top dialog at `stack_top`−1; pushes do not
	 * check this capacity.
	 */
	private final IDialog[] dialog_stack = new IDialog[32];
	
	private final ArrayList<IDialog> pending_dialog_array = new ArrayList<IDialog>(10);
	
    private int stack_top = 0;
    
    public DialogStage() {
    	super(0);
	}
    
    public boolean isDialogInStack(int dlgId)
    {
    	for (int i=0;i<stack_top;i++)
    	{
    		if (dialog_stack[i].getDialogId() == dlgId)
    			return true;
    	}
    	
    	return false;
    }
    
    public boolean isDialogInPendingArray(int dlgId)
    {
    	for (int i=0;i<pending_dialog_array.size();i++)
    	{
    		IDialog dlg = pending_dialog_array.get(i);
    		if (dlg != null && dlg.getDialogId() == dlgId)
    			return true;
    	}
    	
    	return false;
    }
    
    public void showDialog(IDialog dialog, boolean instantly)
    {
    	if (dialog == null)
    	{
    		return;
    	}
    	
    	// Ignores a repeat request only when the same object is already on top; the same dialog
    	// lower in the stack can be pushed again.
    	if (stack_top>0)
    	{
    		if (dialog == dialog_stack[stack_top-1])
    		{
    			return; //do not show same dialog twice
    		}
    	}
    	// Sized to the stage before `show`, so its `setSize` layout runs first.
    	dialog.setSize(width, height);
    	
    	if (instantly==true)
    	{
    		dialog.setIDialogDismissListener(this);
            dialog.show();
            
            dialog_stack[stack_top++] = dialog;
    	} else 
    	{
    		// A non-instant dialog shows at once only when nothing is stacked; otherwise it waits
    		// in the queue.
    		if (stack_top<=0)
    		{
    			dialog.setIDialogDismissListener(this);
	            dialog.show();
	            
	            dialog_stack[stack_top = 0] = dialog;
	            stack_top++;
	    	} else 
	    	{
	    		// shown from tick() once the stack is empty
	    		pending_dialog_array.add(dialog);
	    	}    		
    	}
    }

	public void dismissDialogOnTop()
	{
		if (stack_top < 1) {
			return;
		}
		
		IDialog dialog = dialog_stack[stack_top - 1];
		if(dialog != null) {
			// Only starts the dismissal; the entry is removed later, when the dialog calls
			// `dismiss(int)` on this stage.
			dialog.dismiss();
		}
	}

	public IDialog getDialogOnTop()
	{
		if (stack_top < 1) {
			return null;
		}
		
		return dialog_stack[stack_top - 1];
	}
	
	public void dismissDialogIfOnTop(int dlgId)
	{
		if (stack_top < 1) {
			return;
		}
		
		IDialog dialog = dialog_stack[stack_top - 1];
		
		if(dialog.getDialogId() == dlgId) {
			dialog.dismiss();
		}
	}
	
	public void dismissDialogIfInStack(int dlgId)
	{
		// Dismisses only the lowest matching stacked dialog, but removes every matching queued
		// one.
		for (int i=0;i<stack_top;i++)
    	{
    		IDialog dialog = dialog_stack[i];
    		if (dialog.getDialogId() == dlgId)
    		{
    			dialog.dismiss();
    			break;
    		}
    	}
		
		for (int i=0;i<pending_dialog_array.size();i++)
    	{
    		IDialog dlg = pending_dialog_array.get(i);
    		if (dlg != null && dlg.getDialogId() == dlgId)
    		{
    			// The post-decrement makes the loop re-check the index that the next element
    			// shifted into.
    			pending_dialog_array.remove(i--);
    		}
    	}
	}
	
	public void clearDialogs()
	{
		LogUtils.out("===clear dialogs");
		pending_dialog_array.clear();
		// Drops the stack count without calling `dismiss` on any dialog.
		stack_top = 0;
	}
	
	public boolean hasDialogPoping()
	{
		// True when the top dialog is not already dismissing.
		if (stack_top>0)
		{
			IDialog dialog = dialog_stack[stack_top-1];
			if (dialog.isDismissing()==true)
			{
				return false;
			} else
			{
				return true;
			}
		}
		return false;
	}
    
    
    @Override
    public void dismiss(int dlgId) {
    	if (stack_top<1) {
    		return;
    	}
    	
    	int idx = -1;
    	// Searches from the top, so when an id appears more than once, the highest copy is
    	// removed.
    	for (int i=stack_top-1; i>=0; i--) {
    		if (dialog_stack[i].getDialogId() == dlgId) {
    			idx = i;
    			break;
    		}
    	}
    	
    	if (idx == -1) {
    		return;
    	}
    	
    	dialog_stack[idx] = null;

    	stack_top--;
    	// Closes the gap so that live entries stay contiguous from slot 0.
    	for (int i=idx; i<stack_top; i++) {
    		dialog_stack[i] = dialog_stack[i+1];
    	}
    }
    
    @Override
    public void tick(long interval) {
        for (int i=0; i<stack_top; i++) {
        	if (dialog_stack[i] != null) {
        		dialog_stack[i].tick(interval);
        	}
        }

        // Shows at most one queued dialog per tick, and only after the stack is empty.
        if (stack_top <= 0 && pending_dialog_array.size() > 0) {
            IDialog pending_dialog = pending_dialog_array.get(0);
            if (pending_dialog != null) {
                pending_dialog.setIDialogDismissListener(DialogStage.this);
                pending_dialog.show();
                
                dialog_stack[stack_top=0] = pending_dialog;
                stack_top++;
            }
            
            pending_dialog_array.remove(0);
        }
    }

    
    @Override
    public void commit(Engine engine, RenderQueueManager render_queue_manager) {
    	if (visible == false || alpha == 0F) {
    		return;
    	}
    	
        precommit(engine, render_queue_manager);
        doCommit(engine, render_queue_manager);
        
        // Drawing bottom to top puts the top dialog over the others.
        for (int i=0; i<stack_top; i++) {
        	if (dialog_stack[i] != null) {
        		dialog_stack[i].commit(engine, render_queue_manager);
        	}
        }
        postcommit(engine, render_queue_manager);
    }
    
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent keyEvent) {
    	if (stack_top < 1) {
            return false;
        }
        
        // Only the top dialog gets the key, and the stage consumes it either way.
        dialog_stack[stack_top-1].onKeyEvent(keyCode, keyEvent);
        
        return true;
    }
    
    @Override
    public boolean onTouchDown(int poiner_id) {
        if (stack_top < 1) {
            return false;
        }

        MotionService.MotionPoint point = MotionService.getPoint(poiner_id);
        // Converts screen coordinates to the centre-origin coordinates that the dialogs use; a
        // touch that misses the top dialog is still consumed.
        float lx = point.x - width / 2.0F;
        float ly = point.y - height / 2.0F;
        
        if (dialog_stack[stack_top-1].isInside(lx,ly) == true) {
            MotionService.startMotion(poiner_id, dialog_stack[stack_top-1], width / 2.0F, height / 2.0F);        	
        }

        return true;
    }
}
