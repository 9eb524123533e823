package com.privalor.basket.math;

import com.privalor.basket.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * @class Matrix is a foundational class that represents a 4x4 matrix.
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class Matrix
{
    public static final Matrix IdentityMatrix;

    static
    {
        // The native library must be loaded before any native method runs, including
        // nativeClassInit on the next line.
        System.loadLibrary("basket");
        nativeClassInit();

        // IdentityMatrix is built only after nativeClassInit, because loadIdentity is itself a
        // native call.
        IdentityMatrix = new Matrix();
        IdentityMatrix.loadIdentity();
    }

    protected ByteBuffer buffer;

    {
        // Holds 16 floats, one per element of the 4x4 matrix. Every Matrix owns its own buffer.
        buffer = Util.createFloatBuffer(16);
    }

    // Returns the live backing buffer, so writes through it change this matrix.
    public Buffer getBuffer()
    {
        return buffer;
    }

    /**
     * Multiply with other matrix
     *
     * @param other This matrix does not change.
     */
    public void multiWith(Matrix other)
    {
        // Only this matrix's buffer is written; other is read only.
        nativeMultiWith(buffer, other.buffer);
    }

    public Matrix copy()
    {
        Matrix matrix = new Matrix();
        // The new matrix is the destination, so the copy never aliases this buffer.
        nativeCopy(matrix.buffer, buffer);
        return matrix;
    }

    public void copyTo(Matrix other)
    {
        nativeCopy(other.buffer, buffer);
    }

    public void getTransposeTo(Matrix other)
    {
        // Needs implementation
    }

    public void getArray(float[] array)
    {
        // The float view keeps its own position, so array must hold at least 16 floats or get
        // throws.
        buffer.asFloatBuffer().get(array);
        // Puts the backing buffer back at its start before the next call uses it.
        buffer.position(0);
    }

    public void setArray(float[] array)
    {
        Util.copyFloatBuffer(array, buffer);
    }

    public void pushTranslate2D(float x, float y)
    {
        nativePushTranslate2D(buffer, x, y);
    }

    public void pushRotation2D(float angle)
    {
        nativePushRotation2D(buffer, angle);
    }

    public void pushScale2D(float x, float y)
    {
        nativePushScale2D(buffer, x, y);
    }

    public void loadIdentity()
    {
        nativeLoadIdentity(buffer);
    }

    /**
     * Loads the matrix with an orthographic projection matrix.
     * With an orthographic projection, there is no perspective.
     * Hence, an object which is twice as far away from the camera will
     * have the same size.
     *
     * @param centerx Specifies the x coordinate the view is centred on.
     * @param centery Specifies the y coordinate the view is centred on.
     * @param width   Specifies the width of the view.
     * @param height  Specifies the height of the view.
     */
    public void loadOrtho2D(float centerx, float centery, float width, float height)
    {
        // Replaces the whole contents rather than pushing onto the current matrix, unlike the push
        // methods.
        nativeLoadOrtho2D(buffer, centerx, centery, width, height);
    }

    private static native void nativeClassInit();

    private static native void nativeCopy(Buffer dest, Buffer src);

    private static native void nativeMultiWith(Buffer self, Buffer other);

    private static native void nativePushTranslate2D(Buffer self, float x, float y);

    private static native void nativePushRotation2D(Buffer self, float angle);

    private static native void nativePushScale2D(Buffer self, float x, float y);

    private static native void nativeLoadIdentity(Buffer self);

    private static native void nativeLoadOrtho2D(Buffer self, float centerx, float centery, float width, float height);

    native void nativeWriteMatrixFromQuaternion(Buffer self, float c, float x, float y, float z);
}
