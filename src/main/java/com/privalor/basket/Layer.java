/*
 * Defines a container with its own orthographic 2D projection and touch hit-testing. precommit
 * pushes the engine's matrix stack and loads a projection of the layer's size around (centerx,
 * centery). postcommit pops it, so the two must run as a pair.
 */
package com.privalor.basket;

import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.interfaces.Motionable;
import com.privalor.basket.util.MatrixStack;

public class Layer extends ContainerBase {
    public float width,height,hwidth,hheight;
    public float centerx,centery;

    public Layer(int arrSize,float width,float height){
        super(arrSize);
        this.centerx=0;
        this.centery=0;
        setSize(width, height);
    }

    public Layer(int arrSize){
        super(arrSize);
        this.centerx=0;
        this.centery=0;
    }

    /**
     * Caches the half sizes: 800 by 480 gives hwidth 400 and hheight 240.
     */
    public void setSize(float width,float height){
        this.width=width;
        this.height=height;
        hwidth=width/2;
        hheight=height/2;
    }

    public void precommit(Engine engine,RenderQueueManager rqm){
        MatrixStack matrixStack=engine.getMatrixStack();
        matrixStack.push();
        matrixStack.top().loadOrtho2D(centerx, centery, width, height);
    }

    public void postcommit(Engine engine,RenderQueueManager rqm){
        engine.getMatrixStack().pop();
    }

    /**
     * Shifts the pointer by half the layer size, so width 800 and touch x 500 give localx 100.
     * Children are then tested from the highest index down, skipping null, invisible and fully
     * transparent ones. The method returns true even when nothing is hit.
     */
    @Override
    public boolean onTouchDown(int pointerId) {
        MotionService.MotionPoint point=MotionService.getPoint(pointerId);
        float localx=point.x-this.width/2;
        float localy=point.y-this.height/2;
        for(int i=this.arrUsed-1;i>=0;--i){
            if(this.children[i]!=null&&this.children[i].isVisible()){
                if(this.children[i].alpha<=0)continue;
                if(this.children[i] instanceof Motionable) {
                    Motionable c=(Motionable)this.children[i];
                    if(c.isInside(localx,localy)){
                        // Passing the same half-size offsets as base keeps later motion callbacks
                        // in the coordinates that isInside was tested with.
                        MotionService.startMotion(pointerId, c, this.width/2, this.height/2);
                        return true;
                    }
                }
            }
        }
        return true;
    }
}
