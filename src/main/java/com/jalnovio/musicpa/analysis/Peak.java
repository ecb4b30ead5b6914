/*
 * Pairs a position with a confidence, as BeatFinder.findPeaks returns them; equality compares both
 * fields with ==, the hash XORs their Double hashes, and toString prints index, a colon, then
 * confidence.
 */
package com.jalnovio.musicpa.analysis;

public class Peak {
    public double Index, Confidence;
    public Peak(double i, double c){
        Index = i;
        Confidence = c;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Peak)){
            return false;
        }
        Peak other = (Peak) o;
        return other.Index == Index && other.Confidence == Confidence;
    }

    @Override
    public int hashCode() {
        return ((Double)Index).hashCode() ^ ((Double)Confidence).hashCode();
    }

    @Override
    public String toString() {
        return "" + Index + ": " + Confidence;
    }
}
