/*
 * Builds a fixed table that maps each Signature value to a KeySignature and hands those objects
 * out. A static initializer fills mSigMap once, when the class is first used, with sixteen
 * entries. Cmajor is left out of the map, and get() builds a new CmajorKeySignature for it
 * instead, so every enum value yields a result. Entries with a true final argument run from
 * CmajorS to Csmajor and use ♯ in their names; false ones run from CmajorF to Cbmajor and use ♭.
 * getSymbol maps a small int code to an accidental string.
 */
package com.jalnovio.musicpa.data;

import java.util.HashMap;

import static com.jalnovio.musicpa.data.KeySignature.T.*;

public class KeySignatures {

    /**
     * Seventeen values. A new value needs a matching block in the static initializer, otherwise
     * get() returns null for it.
     */
    public enum Signature {
        Cmajor,
        CmajorS,
        Gmajor,
        Dmajor,
        Amajor,
        Emajor,
        Bmajor,
        Fsmajor,
        Csmajor,
        Cbmajor,
        Gbmajor,
        Dbmajor,
        Abmajor,
        Ebmajor,
        Bbmajor,
        Fmajor,
        CmajorF
    }

    /**
     * get() returns the same stored instance for a given key on every call. The field is
     * package-visible and not final, so code in this package can still change the table.
     */
    static HashMap<Signature, KeySignature> mSigMap = new HashMap<Signature, KeySignature>();

    static {
        {
            // Each block passes the enum value, two names, a 12-element T array, a 12-element
            // non-decreasing int array, two int arrays of equal length and a boolean. The braces
            // scope each local sig, so the name can be reused.
            Signature sig = Signature.CmajorS;
            mSigMap.put(sig, new KeySignature(sig, "C",
                    "A",
                    new KeySignature.T[]{L, S, L, S, L, L, S, L, S, L, S, L},
                    new int[]{0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6}, new int[]{}, new int[]{}, true));
        }
        {
            // From here to Csmajor the two trailing arrays grow by one value per key, each
            // repeating the previous key's values as a prefix. Every value in the second array is
            // the first array's value minus 24, e.g. 77 and 53.
            Signature sig = Signature.Gmajor;
            mSigMap.put(sig, new KeySignature(sig, "G",
                    "E",
                    new KeySignature.T[]{L, S, L, S, L, N, L, L, S, L, S, L},
                    new int[]{0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6}, new int[]{77}, new int[]{53}, true));
        }
        {
            Signature sig = Signature.Dmajor;
            mSigMap.put(sig, new KeySignature(sig, "D",
                    "B",
                    new KeySignature.T[]{N, L, L, S, L, N, L, L, S, L, S, L},
                    new int[]{0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6}, new int[]{77, 72}, new int[]{53, 48}, true));
        }
        {
            Signature sig = Signature.Amajor;
            mSigMap.put(sig, new KeySignature(sig, "A",
                    "F♯",
                    new KeySignature.T[]{N, L, L, S, L, N, L, N, L, L, S, L},
                    new int[]{0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6},
                    new int[]{77, 72, 79}, new int[]{53, 48, 55}, true));
        }
        {
            Signature sig = Signature.Emajor;
            mSigMap.put(sig, new KeySignature(sig, "E",
                    "C♯",
                    new KeySignature.T[]{N, L, N, L, L, N, L, N, L, L, S, L},
                    new int[]{0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6},
                    new int[]{77, 72, 79, 74}, new int[]{53, 48, 55, 50}, true));
        }
        {
            Signature sig = Signature.Bmajor;
            mSigMap.put(sig, new KeySignature(sig, "B",
                    "G♯",
                    new KeySignature.T[]{N, L, N, L, L, N, L, N, L, N, L, L},
                    new int[]{0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6},
                    new int[]{77, 72, 79, 74, 69}, new int[]{53, 48, 55, 50, 45}, true));
        }
        {
            // Differs from the keys above at the sixth int position, which holds 2 instead of 3.
            Signature sig = Signature.Fsmajor;
            mSigMap.put(sig, new KeySignature(sig, "F♯",
                    "D♯",
                    new KeySignature.T[]{N, L, N, L, N, L, L, N, L, N, L, L},
                    new int[]{0, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6},
                    new int[]{77, 72, 79, 74, 69, 76}, new int[]{53, 48, 55, 50, 45, 52}, true));
        }

        {
            // The only int array that starts at -1, so code reading these values must accept a
            // negative entry.
            Signature sig = Signature.Csmajor;
            mSigMap.put(sig, new KeySignature(sig, "C♯",
                    "A♯",
                    new KeySignature.T[]{L, L, N, L, N, L, L, N, L, N, L, N},
                    new int[]{-1, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6},
                    new int[]{77, 72, 79, 74, 69, 76, 71}, new int[]{53, 48, 55, 50, 45, 52, 47}, true));
        }
        {
            // Shares its names and empty arrays with CmajorS but differs in the T pattern, the int
            // pattern and the flag.
            Signature sig = Signature.CmajorF;
            mSigMap.put(sig, new KeySignature(sig, "C",
                    "A",
                    new KeySignature.T[]{L, F, L, F, L, L, F, L, F, L, F, L},
                    new int[]{0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6}, new int[]{}, new int[]{}, false));
        }
        {
            // Follows the same growth rule as the true-flag keys, starting from 71 and 47.
            Signature sig = Signature.Fmajor;
            mSigMap.put(sig, new KeySignature(sig, "F",
                    "D",
                    new KeySignature.T[]{L, F, L, F, L, L, F, L, F, L, L, N},
                    new int[]{0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6},
                    new int[]{71}, new int[]{47}, false));
        }
        {
            Signature sig = Signature.Bbmajor;
            mSigMap.put(sig, new KeySignature(sig, "B♭",
                    "G",
                    new KeySignature.T[]{L, F, L, L, N, L, F, L, F, L, L, N},
                    new int[]{0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6},
                    new int[]{71, 76}, new int[]{47, 52}, false));
        }
        {
            Signature sig = Signature.Ebmajor;
            mSigMap.put(sig, new KeySignature(sig, "E♭",
                    "C",
                    new KeySignature.T[]{L, F, L, L, N, L, F, L, L, N, L, N},
                    new int[]{0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6},
                    new int[]{71, 76, 69}, new int[]{47, 52, 45}, false));
        }
        {
            Signature sig = Signature.Abmajor;
            mSigMap.put(sig, new KeySignature(sig, "A♭",
                    "F",
                    new KeySignature.T[]{L, L, N, L, N, L, F, L, L, N, L, N},
                    new int[]{0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6},
                    new int[]{71, 76, 69, 74}, new int[]{47, 52, 45, 50}, false));
        }

        {
            Signature sig = Signature.Dbmajor;
            mSigMap.put(sig, new KeySignature(sig, "D♭",
                    "B♭",
                    new KeySignature.T[]{L, L, N, L, N, L, L, N, L, N, L, N},
                    new int[]{0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6},
                    new int[]{71, 76, 69, 74, 67}, new int[]{47, 52, 45, 50, 43}, false));
        }
        {
            Signature sig = Signature.Gbmajor;
            // Gbmajor and Cbmajor are the only int arrays ending in 7 rather than 6.
            mSigMap.put(sig, new KeySignature(sig, "G♭",
                    "E♭",
                    new KeySignature.T[]{N, L, N, L, N, L, L, N, L, N, L, L},
                    new int[]{0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 7}, new int[]{71, 76, 69, 74, 67, 72},
                    new int[]{47, 52, 45, 50, 43, 48}, false));
        }
        {
            Signature sig = Signature.Cbmajor;
            mSigMap.put(sig, new KeySignature(sig, "C♭",
                    "A♭",
                    new KeySignature.T[]{N, L, N, L, L, N, L, N, L, N, L, L},
                    new int[]{0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6, 7},
                    new int[]{71, 76, 69, 74, 67, 72, 65}, new int[]{47, 52, 45, 50, 43, 48, 41}, false));
        }
    }

    /**
     * Goes through get(), so each call returns a separate object.
     */
    public static KeySignature Default() {
        return get(Signature.Cmajor);
    }

    /**
     * Any other value returns its stored instance. A null argument fails the Cmajor test, and
     * HashMap.get(null) returns null.
     */
    public static KeySignature get(Signature sig) {

        // C major is handed out as a fresh instance on every call
        if (sig == Signature.Cmajor)
            return new CmajorKeySignature();

        return mSigMap.get(sig);
    }

    private KeySignatures() {
    }

    /**
     * Codes 1, 2 and 3 give "#", "b" and "♮". Any other value, including 0 or a negative, gives
     * the empty string.
     */
    static public String getSymbol(int specialLevel) {
        if (specialLevel == 1) return "#";
        else if (specialLevel == 2) return "b";
        else if (specialLevel == 3) return "♮";

        return "";
    }
}
