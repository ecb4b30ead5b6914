/*
 * Provides two in-place radix-2 complex FFTs and a windowing helper. Both reorder samples by bit
 * reversal, then run butterfly stages over doubling block sizes. They differ in twiddle
 * computation and scaling: FFT(Re, Im, reverse) leaves the forward result unscaled and divides the
 * inverse by n, while FFT(forward, m, re, im) divides the forward result by n and leaves the
 * inverse unscaled. The first form checks the arrays' lengths and logs its run time on every call.
 */
package com.jalnovio.musicpa.analysis;

import android.util.Log;

class FastFourierTransform {
    static final boolean isNative = false;

    /**
     * The inverse conjugates the input, runs the same forward butterflies, then divides by n and
     * conjugates again by dividing Im by -n.
     */
    public static void FFT(double[] Re, double[] Im, boolean reverse) throws Exception {
        if (Re.length != Im.length) {
            throw new Exception("Arrays must be of same length");
        }

        long start = System.currentTimeMillis();

        // bit reversal of the given array
        int nmi = Re.length - 1;
        int nd2 = Re.length / 2;
        // z is log2 of the length rounded up, and any length below 2^z is rejected: a length of 6
        // gives z = 3 and throws, expecting 8.
        int z = (int) Math.ceil(Math.log(Re.length) / Math.log(2));
        int j2 = nd2;
        if (Re.length < Math.pow(2, z)) {
            throw new Exception("Invalid size. Expected: " + Math.pow(2, z));
        }

        if (reverse) {
            for (int k = 0; k < Re.length; k++) Im[k] = -Im[k];
        }

        // reversal
        for (int i = 1; i < Re.length - 1; i++) {
            // j2 tracks the bit-reversed counterpart of i; swapping only when i < j2 exchanges
            // each pair once.
            if (i < j2) {
                double tr = Re[j2];
                double ti = Im[j2];
                Re[j2] = Re[i];
                Im[j2] = Im[i];
                Re[i] = tr;
                Im[i] = ti;
            }
            // Adds one to j2 in reversed bit order by clearing leading set bits and then setting
            // the next clear one.
            int k = nd2;
            while (k <= j2) {
                j2 = j2 - k;
                k = k / 2;
            }
            j2 = j2 + k;
        }

        // the FFT
        for (int l = 1; l <= z; l++) {
            int lv = (int) Math.pow(2, l);
            int lv2 = lv / 2;

            double ur = 1;
            double ui = 0;
            // The stage's twiddle step is e^(-i*pi/lv2); ur and ui start at 1 and rotate by it
            // after each j.
            double sr = Math.cos(Math.PI / lv2);
            double si = -Math.sin(Math.PI / lv2);

            for (int j = 1; j <= lv2; j++) {
                int j1 = j - 1;
                for (int i = j1; i <= nmi; i += lv) {
                    int ip = i + lv2;
                    double tr = (Re[ip] * ur) - (Im[ip] * ui);
                    double ti = (Re[ip] * ui) + (Im[ip] * ur);
                    Re[ip] = Re[i] - tr;
                    Im[ip] = Im[i] - ti;
                    Re[i] = Re[i] + tr;
                    Im[i] = Im[i] + ti;
                }
                double t = ur;
                ur = t * sr - ui * si;
                ui = t * si + ui * sr;
            }
        }

        if (reverse) {
            for (int i = 0; i < Re.length; i++) {
                Re[i] = (Re[i] / (double) Re.length);
                Im[i] = (Im[i] / (double) -Re.length);
            }
        }

        long end = System.currentTimeMillis();

        Log.d("FFT", "Java FFT: " + (end - start) + " ms");
    }

    /**
     * Returns a new windowed copy and leaves values unchanged; the window gets the full array
     * length as its frame size.
     */
    public static double[] ApplyWindow(double[] values, WindowInterface wi) {
        double[] retval = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            retval[i] = values[i] * wi.Window(i, values.length);
        }
        return retval;
    }

  /*
      This computes an in-place complex-to-complex FFT
      re and im are the real and imaginary arrays of 2^m points.
  */
    public static void FFT(boolean forward, int m, double[] re, double[] im) {

        // Number of points
        int n = 1;
        // n = 2^m; re and im must hold at least n points, and no length check is made.
        for (int i = 0; i < m; i++) n *= 2;

        // bit-reverse
        int n2 = n >> 1, k = n2;
        int j = 0;
        for (int i = 0; i < n - 1; i++) {
            if (i < j) {
                double tx  = re[i];
                double ty  = im[i];
                re[i] = re[j];
                im[i] = im[j];
                re[j] = tx;
                im[j] = ty;
            }

            k = n2;
            while (k <= j) {
                j    -= k;
                k  >>= 1;
            }
            j += k;
        }

        // Butterfly stages
        double c1 = -1;
        double c2 = 0;
        // c1 and c2 are the cosine and sine of the stage's twiddle step. They start at angle pi
        // for the two-point stage and are halved after each stage by the half-angle formulas;
        // forward makes the sine negative.
        for (int i = 0, l2 = 1; i < m; i++) {
            int l1	 = l2;
            l2 <<= 1;
            double u1 = 1;
            double u2 = 0;
            for (j = 0; j < l1; j++) {
                for (int i1, i2 = j; i2 < n; i2 += l2) {
                    i1 = i2 + l1;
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
            c2 = Math.sqrt((1 - c1) / 2);
            if (forward) c2 = -c2;
            c1 = Math.sqrt((1 + c1) / 2);
        }

        // Normalize the forward transform
        if (forward) {
            // Only the forward direction is scaled by 1/n here, the reverse of FFT(Re, Im,
            // reverse).
            for (int i = 0; i < n; i++) {
                re[i] /= n;
                im[i] /= n;
            }
        }
    }
}
