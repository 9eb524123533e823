#include <jni.h>
#include <math.h>
#include <string.h>

/*
 * libbasket: the native methods of com.privalor.basket.math.Matrix, util.Util and
 * particle.StaticImageParticle. Every buffer is a direct buffer in native byte order; offsets and
 * counts are in floats (bytes for index buffers) and ignore the buffer's position.
 * Matrices are 16 floats, column-major; push* post-multiplies (M = M * X). The world is y-down.
 */

#define DEG2RAD 0.017453292519943295

static float *fbuf(JNIEnv *env, jobject buf)
{
	return (float *)(*env)->GetDirectBufferAddress(env, buf);
}

/* m = m * x, both column-major */
static void mul(float *m, const float *x)
{
	float r[16];
	int c, row, k;
	for (c = 0; c < 4; c++)
		for (row = 0; row < 4; row++) {
			float s = 0;
			for (k = 0; k < 4; k++)
				s += m[k * 4 + row] * x[c * 4 + k];
			r[c * 4 + row] = s;
		}
	memcpy(m, r, sizeof(r));
}

static void identity(float *m)
{
	memset(m, 0, 16 * sizeof(float));
	m[0] = m[5] = m[10] = m[15] = 1;
}

/* ---- Matrix ---- */

JNIEXPORT void JNICALL Java_com_privalor_basket_math_Matrix_nativeClassInit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_privalor_basket_math_Matrix_nativeCopy(JNIEnv *env, jclass cls, jobject dest, jobject src)
{
	memmove(fbuf(env, dest), fbuf(env, src), 16 * sizeof(float));
}

JNIEXPORT void JNICALL Java_com_privalor_basket_math_Matrix_nativeMultiWith(JNIEnv *env, jclass cls, jobject self, jobject other)
{
	float x[16];
	memcpy(x, fbuf(env, other), sizeof(x));
	mul(fbuf(env, self), x);
}

JNIEXPORT void JNICALL Java_com_privalor_basket_math_Matrix_nativePushTranslate2D(JNIEnv *env, jclass cls, jobject self, jfloat x, jfloat y)
{
	float *m = fbuf(env, self);
	int row;
	/* column 3 += x * column 0 + y * column 1 */
	for (row = 0; row < 4; row++)
		m[12 + row] += x * m[row] + y * m[4 + row];
}

JNIEXPORT void JNICALL Java_com_privalor_basket_math_Matrix_nativePushRotation2D(JNIEnv *env, jclass cls, jobject self, jfloat angle)
{
	/* R maps +x to (cos, -sin): counter-clockwise on a y-down screen */
	float x[16];
	double a = angle * DEG2RAD;
	float c = (float)cos(a), s = (float)sin(a);
	identity(x);
	x[0] = c;
	x[1] = -s;
	x[4] = s;
	x[5] = c;
	mul(fbuf(env, self), x);
}

JNIEXPORT void JNICALL Java_com_privalor_basket_math_Matrix_nativePushScale2D(JNIEnv *env, jclass cls, jobject self, jfloat x, jfloat y)
{
	float *m = fbuf(env, self);
	int row;
	for (row = 0; row < 4; row++) {
		m[row] *= x;
		m[4 + row] *= y;
	}
}

JNIEXPORT void JNICALL Java_com_privalor_basket_math_Matrix_nativeLoadIdentity(JNIEnv *env, jclass cls, jobject self)
{
	identity(fbuf(env, self));
}

/* The view is w by h around (cx, cy), y-down (cy - h/2 is the top). */
JNIEXPORT void JNICALL Java_com_privalor_basket_math_Matrix_nativeLoadOrtho2D(JNIEnv *env, jclass cls, jobject self,
		jfloat cx, jfloat cy, jfloat w, jfloat h)
{
	float *m = fbuf(env, self);
	identity(m);
	m[0] = 2 / w;
	m[5] = -2 / h;
	m[10] = -1;
	m[12] = -2 * cx / w;
	m[13] = 2 * cy / h;
}

JNIEXPORT void JNICALL Java_com_privalor_basket_math_Matrix_nativeWriteMatrixFromQuaternion(JNIEnv *env, jobject obj, jobject self,
		jfloat c, jfloat x, jfloat y, jfloat z)
{
	float *m = fbuf(env, self);
	identity(m);
	m[0] = 1 - 2 * (y * y + z * z);
	m[1] = 2 * (x * y + c * z);
	m[2] = 2 * (x * z - c * y);
	m[4] = 2 * (x * y - c * z);
	m[5] = 1 - 2 * (x * x + z * z);
	m[6] = 2 * (y * z + c * x);
	m[8] = 2 * (x * z + c * y);
	m[9] = 2 * (y * z - c * x);
	m[10] = 1 - 2 * (x * x + y * y);
}

/* ---- Util ---- */

JNIEXPORT void JNICALL Java_com_privalor_basket_util_Util_nativeClassInit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_privalor_basket_util_Util_copyFloatBuffer(JNIEnv *env, jclass cls,
		jobject dest, jint destOffset, jobject src, jint srcOffset, jint count)
{
	memmove(fbuf(env, dest) + destOffset, fbuf(env, src) + srcOffset, count * sizeof(float));
}

/* 6 byte indices per rectangle for one GL_TRIANGLE_STRIP; the repeated ends join the rectangles
 * with degenerate triangles. */
static void rectIndices(JNIEnv *env, jobject buf, jint n)
{
	unsigned char *p = (unsigned char *)(*env)->GetDirectBufferAddress(env, buf);
	int i;
	for (i = 0; i < n; i++, p += 6) {
		p[0] = p[1] = (unsigned char)(4 * i);
		p[2] = (unsigned char)(4 * i + 1);
		p[3] = (unsigned char)(4 * i + 2);
		p[4] = p[5] = (unsigned char)(4 * i + 3);
	}
}

JNIEXPORT void JNICALL Java_com_privalor_basket_util_Util_writeRectsIndexBuffer(JNIEnv *env, jclass cls, jobject buf, jint rectsCount)
{
	rectIndices(env, buf, rectsCount);
}

JNIEXPORT void JNICALL Java_com_privalor_basket_util_Util_writeLine2D(JNIEnv *env, jclass cls, jobject buf, jint offset,
		jfloat xa, jfloat ya, jfloat xb, jfloat yb)
{
	float *p = fbuf(env, buf) + offset;
	p[0] = xa;
	p[1] = ya;
	p[2] = xb;
	p[3] = yb;
}

/* Corners LT, LB, RT, RB */
JNIEXPORT void JNICALL Java_com_privalor_basket_util_Util_writeRect2D(JNIEnv *env, jclass cls, jobject buf, jint offset,
		jfloat x, jfloat y, jfloat w, jfloat h)
{
	float *p = fbuf(env, buf) + offset;
	p[0] = x;     p[1] = y;
	p[2] = x;     p[3] = y + h;
	p[4] = x + w; p[5] = y;
	p[6] = x + w; p[7] = y + h;
}

/* ---- StaticImageParticle: 4 vertices per sprite, LT, LB, RT, RB ---- */

JNIEXPORT void JNICALL Java_com_privalor_basket_particle_StaticImageParticle_nativeClassInit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_privalor_basket_particle_StaticImageParticle_nativeWriteVertexBuffer(JNIEnv *env, jclass cls,
		jobject vb, jint sprite, jfloat x, jfloat y, jfloat rx, jfloat ry, jfloat angle)
{
	static const float cx[4] = { -1, -1, 1, 1 }, cy[4] = { -1, 1, -1, 1 };
	float *p = fbuf(env, vb) + sprite * 8;
	double a = angle * DEG2RAD;
	float c = (float)cos(a), s = (float)sin(a);
	int i;
	for (i = 0; i < 4; i++) {
		float dx = cx[i] * rx, dy = cy[i] * ry;
		/* same turn as pushRotation2D */
		p[2 * i] = x + c * dx + s * dy;
		p[2 * i + 1] = y - s * dx + c * dy;
	}
}

JNIEXPORT void JNICALL Java_com_privalor_basket_particle_StaticImageParticle_nativeWriteColorBuffer(JNIEnv *env, jclass cls,
		jobject cb, jint sprite, jfloat r, jfloat g, jfloat b, jfloat a)
{
	float *p = fbuf(env, cb) + sprite * 16;
	int i;
	for (i = 0; i < 4; i++, p += 4) {
		p[0] = r;
		p[1] = g;
		p[2] = b;
		p[3] = a;
	}
}

JNIEXPORT void JNICALL Java_com_privalor_basket_particle_StaticImageParticle_nativeWriteIndexBuffer(JNIEnv *env, jclass cls,
		jobject buf, jint spriteMaxCount)
{
	rectIndices(env, buf, spriteMaxCount);
}

JNIEXPORT void JNICALL Java_com_privalor_basket_particle_StaticImageParticle_nativeWriteTexcoordBuffer(JNIEnv *env, jclass cls,
		jobject tb, jint spriteMaxCount, jfloat texWidth, jfloat texHeight)
{
	float *p = fbuf(env, tb);
	int i;
	for (i = 0; i < spriteMaxCount; i++, p += 8) {
		p[0] = 0;        p[1] = 0;
		p[2] = 0;        p[3] = texHeight;
		p[4] = texWidth; p[5] = 0;
		p[6] = texWidth; p[7] = texHeight;
	}
}
