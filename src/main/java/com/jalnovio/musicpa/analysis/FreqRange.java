/*
 * Holds a frequency interval as public Lo and Hi bounds with value equality, so two ranges with
 * the same bounds match as hash keys.
 */
package com.jalnovio.musicpa.analysis;

public class FreqRange {

    public double Lo;
    public double Hi;

    public FreqRange(double l, double h) {
        Lo = l;
        Hi = h;
    }

    @Override
    public boolean equals(Object o) {
        boolean retval = false;
        if(o instanceof FreqRange) {
            FreqRange fr = (FreqRange) o;
            if(fr.Lo == this.Lo && fr.Hi == this.Hi) {
                retval = true;
            }
        }
        return retval;
    }

    @Override
    public int hashCode() {
        // XOR lets ranges with swapped bounds share a hash; equals still tells them apart.
        return Double.valueOf(Lo).hashCode() ^ Double.valueOf(Hi).hashCode();
    }
}
