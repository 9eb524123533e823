/*
 * Holds a quaternion as a real part c and three imaginary parts, starting as the identity (1, 0,
 * 0, 0). loadWith builds a rotation from an angle and an axis, mulWith composes two of them in
 * place, and getMatrix passes the four parts to Matrix's native code, which writes them into that
 * matrix's buffer.
 */
package com.privalor.basket.math;

@SuppressWarnings("ALL")
public class Quaternion
{
    public float c = 1.0f; // real part
    public float x = 0.0f; // I part
    public float y = 0.0f; // J part
    public float z = 0.0f; // K part

    public void normalize()
    {
        float s = 1 / MathUtil.sqrt(c * c + x * x + y * y + z * z);
        c *= s;
        x *= s;
        y *= s;
        z *= s;
    }

    public void copyFrom(Quaternion other)
    {
        c = other.c;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public void mulWith(Quaternion other)
    {
        // Both operands are copied first because the assignments below overwrite this object's
        // parts one by one, and other may be this same object.
        float c1 = c;
        float x1 = x;
        float y1 = y;
        float z1 = z;

        float c2 = other.c;
        float x2 = other.x;
        float y2 = other.y;
        float z2 = other.z;

        c = c1 * c2 - x1 * x2 - y1 * y2 - z1 * z2;
        x = y1 * z2 - y2 * z1 + c1 * x2 + c2 * x1;
        y = z1 * x2 - z2 * x1 + c1 * y2 + c2 * y1;
        z = x1 * y2 - x2 * y1 + c1 * z2 + c2 * z1;
    }

    public void getMatrix(Matrix matrix)
    {
        matrix.nativeWriteMatrixFromQuaternion(matrix.getBuffer(), c, x, y, z);
    }

    public void loadWith(float angle, float ax, float ay, float az)
    {
        // The axis need not have length 1; s rescales it, so an axis of (0, 0, 2) gives the same
        // result as (0, 0, 1), and the half angle is used.
        float s = 1.0f / MathUtil.sqrt(ax * ax + ay * ay + az * az);

        c = MathUtil.cos(angle * 0.5f);

        float theta = MathUtil.sin(angle * 0.5f);

        x = ax * s * theta;
        y = ay * s * theta;
        z = az * s * theta;
    }

    public void getConjugate(Quaternion result)
    {
        result.c = c;
        result.x = -x;
        result.y = -y;
        result.z = -z;
    }


}
