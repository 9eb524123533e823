/*
 * In precommit this container pushes a matrix-stack level and applies its translation, rotation
 * and scale in that order. postcommit pops that level, so each precommit needs its postcommit.
 */
package com.privalor.basket;

import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.util.MatrixStack;

public class SimpleContainer extends ContainerBase{
	
	public float scalex=1,scaley=1,rotation=0;
	
	public SimpleContainer(int arrSize){
		super(arrSize);
	}

	public void precommit(Engine engine,RenderQueueManager rqm){
		MatrixStack matrixStack=engine.getMatrixStack();
		matrixStack.push();
		matrixStack.top().pushTranslate2D(this.x, this.y);
		matrixStack.top().pushRotation2D(rotation);
		matrixStack.top().pushScale2D(scalex,scaley);
	}
	
	public void postcommit(Engine engine,RenderQueueManager rqm){
		engine.getMatrixStack().pop();
	}
	
}
