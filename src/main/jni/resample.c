/*
 * NativeAlgo's JNI routines: the same resampling and mixing as the Java paths in Audio, and the
 * same FFT as FastFourierTransform.FFT(forward, m, re, im).
 */
#include <jni.h>
#include <math.h>

#define FN(name) Java_com_jalnovio_musicpa_nativealgo_NativeAlgo_##name

/* Java's (short) cast of a float: truncate toward zero, then keep the low 16 bits. */
static jshort to_short(float f)
{
    return (jshort)(jint)f;
}

static void scale(jshort *data, jint length, float multiply)
{
    for (jint i = 0; i < length; i++)
        data[i] = to_short((float)data[i] * multiply);
}

/* Output sample i is the input interpolated at i / resampleRate, as Audio.scaleSample. The caller
   passes the input's length as the last argument. Returns the output length. */
JNIEXPORT jint JNICALL FN(resample)(JNIEnv *env, jclass cls, jdouble resampleRate,
                                    jshortArray input, jshortArray output, jint outputLength)
{
    jint outLen = (*env)->GetArrayLength(env, output);
    jshort *in = (*env)->GetShortArrayElements(env, input, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, output, NULL);
    float rate = (float)resampleRate;

    for (jint i = 0; i < outLen; i++) {
        float pos = (float)i / rate;
        jint a = (jint)floorf(pos);
        jint b = (jint)ceilf(pos);
        float w = pos - a;

        if (b < outputLength)
            out[i] = to_short((float)in[a] + (float)(in[b] - in[a]) * w);
        else
            out[i] = in[outputLength - 1];
    }

    (*env)->ReleaseShortArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, output, out, 0);
    return outLen;
}

/* Returns the number of samples mixed. */
JNIEXPORT jint JNICALL FN(addWavForm)(JNIEnv *env, jclass cls, jshortArray dst, jint start,
                                      jshortArray src, jint srcPosition, jfloat multiply)
{
    jint dstLen = (*env)->GetArrayLength(env, dst);
    jint srcLen = (*env)->GetArrayLength(env, src);
    jshort *d = (*env)->GetShortArrayElements(env, dst, NULL);
    jshort *s = (*env)->GetShortArrayElements(env, src, NULL);
    jint i;

    for (i = 0; srcPosition + i < srcLen && start + i < dstLen; i++)
        d[start + i] += to_short((float)s[srcPosition + i] * multiply);

    (*env)->ReleaseShortArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, dst, d, 0);
    return i;
}

/* Mixes with a gain falling linearly from multiply toward 0. Returns the number of samples mixed. */
JNIEXPORT jint JNICALL FN(addWavFormFade)(JNIEnv *env, jclass cls, jshortArray dst, jint start,
                                          jshortArray src, jint srcPosition, jfloat multiply)
{
    jint dstLen = (*env)->GetArrayLength(env, dst);
    jint srcLen = (*env)->GetArrayLength(env, src);
    jshort *d = (*env)->GetShortArrayElements(env, dst, NULL);
    jshort *s = (*env)->GetShortArrayElements(env, src, NULL);
    jint length = srcLen - srcPosition < dstLen - start ? srcLen - srcPosition : dstLen - start;

    for (jint i = 0; i < length; i++)
        d[start + i] += to_short((float)s[srcPosition + i] * multiply * (1.0f - (float)i / (float)length));

    (*env)->ReleaseShortArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, dst, d, 0);
    return length;
}

/* As Audio.addWavForm(dest, sample, start, length, amp, fade): srcPosition is the end index in
   dst, startFactor the gain and endFactor the fraction played before the fade. Returns the gain
   used, halved (with all of dst) whenever a sum would leave the 16-bit range. */
JNIEXPORT jfloat JNICALL FN(addWavFormAdv)(JNIEnv *env, jclass cls, jshortArray dst, jshortArray src,
                                           jint start, jint srcPosition, jfloat startFactor,
                                           jfloat endFactor)
{
    jint dstLen = (*env)->GetArrayLength(env, dst);
    jint srcLen = (*env)->GetArrayLength(env, src);
    jshort *d = (*env)->GetShortArrayElements(env, dst, NULL);
    jshort *s = (*env)->GetShortArrayElements(env, src, NULL);
    float amp = startFactor;
    jint l2 = srcPosition - start + 1;
    float fadeStart = l2 * endFactor;

    for (jint i = 0; i < l2; i++) {
        if (i + start < dstLen && i < srcLen) {
            float newVal = (float)d[i + start] + ((float)s[i] * amp);

            if (newVal > 32767 || newVal < -32768) {
                scale(d, dstLen, 0.5f);
                amp *= 0.5f;
            }

            if (i >= fadeStart) {
                float f = 1.0f - (float)(i - fadeStart) / (float)(l2 - fadeStart);
                d[i + start] += to_short((float)s[i] * amp * (f > 0.0f ? f : 0.0f));
            }
            else
                d[i + start] += to_short((float)s[i] * amp);
        }
    }

    (*env)->ReleaseShortArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, dst, d, 0);
    return amp;
}

/* Scales the first length samples in place. Returns length. */
JNIEXPORT jint JNICALL FN(changeAmplitude)(JNIEnv *env, jclass cls, jfloat multiply,
                                           jshortArray wavForm, jint length)
{
    jshort *d = (*env)->GetShortArrayElements(env, wavForm, NULL);

    scale(d, length, multiply);
    (*env)->ReleaseShortArrayElements(env, wavForm, d, 0);
    return length;
}

/* In-place complex FFT of the 2^m points in x (real) and y (imaginary); the forward transform is
   scaled by 1/2^m. Returns true. */
JNIEXPORT jboolean JNICALL FN(fft)(JNIEnv *env, jclass cls, jdoubleArray x, jdoubleArray y, jint m,
                                   jboolean inverse)
{
    jdouble *re = (*env)->GetDoubleArrayElements(env, x, NULL);
    jdouble *im = (*env)->GetDoubleArrayElements(env, y, NULL);
    jint n = 1 << m, n2 = n >> 1, i, j = 0, k, l1, l2 = 1;
    double c1 = -1, c2 = 0;

    /* bit-reverse */
    for (i = 0; i < n - 1; i++) {
        if (i < j) {
            double tx = re[i], ty = im[i];
            re[i] = re[j];
            im[i] = im[j];
            re[j] = tx;
            im[j] = ty;
        }
        k = n2;
        while (k <= j) {
            j -= k;
            k >>= 1;
        }
        j += k;
    }

    /* butterfly stages */
    for (i = 0; i < m; i++) {
        double u1 = 1, u2 = 0;
        l1 = l2;
        l2 <<= 1;
        for (j = 0; j < l1; j++) {
            for (jint i2 = j; i2 < n; i2 += l2) {
                jint i1 = i2 + l1;
                double t1 = re[i1] * u1 - im[i1] * u2;
                double t2 = im[i1] * u1 + re[i1] * u2;
                re[i1] = re[i2] - t1;
                im[i1] = im[i2] - t2;
                re[i2] += t1;
                im[i2] += t2;
            }
            double z = u1 * c1 - u2 * c2;
            u2 = u1 * c2 + u2 * c1;
            u1 = z;
        }
        c2 = sqrt((1 - c1) / 2);
        if (!inverse)
            c2 = -c2;
        c1 = sqrt((1 + c1) / 2);
    }

    if (!inverse) {
        for (i = 0; i < n; i++) {
            re[i] /= n;
            im[i] /= n;
        }
    }

    (*env)->ReleaseDoubleArrayElements(env, x, re, 0);
    (*env)->ReleaseDoubleArrayElements(env, y, im, 0);
    return JNI_TRUE;
}
