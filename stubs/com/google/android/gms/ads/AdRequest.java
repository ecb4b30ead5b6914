// Stand-in for Google Mobile Ads (com.google.android.gms.ads): an ad banner that shows and loads nothing.
package com.google.android.gms.ads;

/**
 * A request for an ad.
 */
public class AdRequest {
    /** Builds an AdRequest. */
    public static class Builder {
        /** The stand-in requests no ad, so keywords are not kept. */
        public Builder addKeyword(String keyword) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
