/*
 * The native filters of com.selverel.Filters. Pixels are read and written through the Bitmap's
 * own getPixels and setPixels, as unpremultiplied ARGB ints.
 */
#include <jni.h>
#include <stdlib.h>

#define FILTERS_COUNT 4

/* Weighted channel tables shared by the filters; nativeInit fills them. */
static int grayR[256], grayG[256], grayB[256];

static int clamp(int v) {
	return v > 255 ? 255 : v;
}

static jint filterPixel(jint p, int which) {
	int a = (p >> 24) & 0xff, r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
	int y;
	switch (which) {
	case 1: /* grayscale */
		r = g = b = (grayR[r] + grayG[g] + grayB[b]) >> 10;
		break;
	case 2: /* sepia */
		y = (grayR[r] + grayG[g] + grayB[b]) >> 10;
		r = clamp(y * 1240 / 1000);
		g = clamp(y * 1100 / 1000);
		b = y * 860 / 1000;
		break;
	case 3: /* cool: blue lifted, red lowered */
		r = r * 5 / 8;
		b = b + (255 - b) * 3 / 4;
		break;
	default: /* 0 keeps the photo as it is */
		return p;
	}
	return (a << 24) | (r << 16) | (g << 8) | b;
}

JNIEXPORT jint JNICALL Java_com_selverel_Filters_getFiltersCount(JNIEnv *env, jclass cls) {
	return FILTERS_COUNT;
}

JNIEXPORT void JNICALL Java_com_selverel_Filters_nativeInit(JNIEnv *env, jclass cls) {
	/* Luma weights 0.299, 0.587 and 0.114 in 1/1024 steps. */
	for (int i = 0; i < 256; i++) {
		grayR[i] = i * 306;
		grayG[i] = i * 601;
		grayB[i] = i * 117;
	}
}

JNIEXPORT void JNICALL Java_com_selverel_Filters_doFilterNative(JNIEnv *env, jclass cls, jobject in, jobject out, jint which) {
	jclass bitmap = (*env)->GetObjectClass(env, in);
	jint w = (*env)->CallIntMethod(env, in, (*env)->GetMethodID(env, bitmap, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, in, (*env)->GetMethodID(env, bitmap, "getHeight", "()I"));
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	if (pixels == NULL)
		return;
	(*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, bitmap, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
	if ((*env)->ExceptionCheck(env))
		return;
	jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (jint i = 0; i < w * h; i++)
		p[i] = filterPixel(p[i], which);
	(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, pixels);
}
