/*
 * Maps frequencies to samples and adds tolerant lookups. get and contains accept the first key
 * within a precision of a frequency, in HashMap iteration order. findNearest picks the closest
 * key, optionally only among entries marked Original.
 */
package com.jalnovio.musicpa.sound;

import java.util.HashMap;
import java.util.Iterator;

public class SampleMap extends HashMap<Float, SampleData>
{
    private static final long serialVersionUID = -8559780053291801282L;

    public SampleMap()
    {
        super();
    }

    public SampleMap(HashMap<Float, SampleData> other)
    {
        super(other);
    }

    /**
     * Returns the first key found with |key - freq| < precision, not the closest one. Example:
     * with keys 440 and 441, freq 440.6 and precision 1, both match and either may be returned.
     * Because the test is strict, precision 0 never matches.
     */
    public SampleData get(float freq, float precision)
    {
        SampleData result=null;

        for (Float key : this.keySet()) {
            if (Math.abs(key - freq) < precision) {
                result = this.get(key);
                break;
            }
        }
        return result;
    }

    public boolean contains(float freq, float precision)
    {
        return get(freq, precision) != null;
    }

    /**
     * Returns 0 when the map is empty, or when originalOnly is set and no entry is original. On a
     * tie the first key met wins, because the test is strict. Example: with keys 220 and 440 and
     * freq 300, the diffs are 80 and 140, so 220 is returned.
     */
    public float findNearest(float freq, boolean originalOnly)
    {
        float nearest=0;  // default return value = 0 = unknown
        float diff = Float.MAX_VALUE;  // initialize to max difference
        Float key;

        if (this.size() == 0) {
            nearest = 0;   // No Samples
        } else {
            Iterator<Entry<Float, SampleData>> it = this.entrySet().iterator();

            while (it.hasNext()) {
                Entry<Float, SampleData> pair = it.next();
                key = pair.getKey();
                SampleData data = pair.getValue();

                // With originalOnly false every entry is a candidate; otherwise only entries with
                // Original set.
                if (!originalOnly || data.Original) {
                    if (Math.abs(key - freq) < diff) {
                        diff = Math.abs(key - freq);
                        nearest = pair.getKey();
                    }
                }
            }
        }
        return nearest;
    }
}
