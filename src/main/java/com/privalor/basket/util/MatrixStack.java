/*
 * Keeps a fixed-size stack of preallocated matrices and a lazily created shared instance. push
 * copies the top matrix into the next slot, so changes made through top() can be undone by pop.
 * Popping the last entry resets the stack to identity.
 */
package com.privalor.basket.util;

import com.privalor.basket.math.Matrix;

public class MatrixStack {
	
	public static final int MAX_STACK_SIZE = 32;
	
	private int top;
	private Matrix[] stack;
	
	private static  MatrixStack instance;
	
	public static MatrixStack getInstance() {
		if (instance == null) {
			instance = new MatrixStack();
		}
		return instance;
	}

	public MatrixStack(int stackSize) {
		top = 0;
		stack = new Matrix[stackSize];
		for (int i = 0;i<stackSize;i++) {
			stack[i] = new Matrix(); 
		}
		reset();
	}
	
	public MatrixStack() {
		this(MAX_STACK_SIZE);
	}
	
	public void reset() {
		// The bottom slot always stays in use, so a top of one means only the base matrix is
		// active.
		top = 1;
		stack[0].loadIdentity();
	}

	public void push() {
		stack[top -1].copyTo(stack[top]);
		top++;
	}
	public void pop() {
		top--;
		if (top == 0) {
			top = 1;
			stack[0].loadIdentity();
		}
	}

	public Matrix top() {
		return stack[top - 1];
	}
	
	public boolean isOnScreen(int drawableCode, int vertexCount, int dataOffset) {
		return true;
	}
	
	public float transform2D(float x, float y) {
		return 0;
	}
}
