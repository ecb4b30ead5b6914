/*
 * Declares static native routines over short and double arrays, with their bodies supplied by the
 * native library named by NATIVE_LIB. The class holds no Java logic beyond these declarations and
 * the library load.
 */
package com.jalnovio.musicpa.nativealgo;

public class NativeAlgo {
    private static final String NATIVE_LIB = "resample";

    static {
        // Runs once, when the class is first initialized; if the library cannot be found,
        // loadLibrary throws UnsatisfiedLinkError and none of these methods can be used.
        System.loadLibrary(NATIVE_LIB);
    }

    public static native int resample(
            double resampleRate, short[] input, short[] output, int outputLength);

    public static native int addWavForm(
            short[] dst, int start, short[] src, int srcPosition, float multiply);

    public static native int addWavFormFade(short[] dst, int start, short[] src,
                                            int srcPosition, float multiply);

    public static native float addWavFormAdv(short[] dst, short[] src, int start, int srcPosition,
                                             float startFactor, float endFactor);

    public static native int changeAmplitude(float multiply, short[] wavForm, int length);

    public static native boolean fft(double[] x, double[] y, int m, boolean inverse);
}
