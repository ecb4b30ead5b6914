package com.britevio.musicpa;

import android.view.View;

import com.jalnovio.musicpa.data.InstrumentKey;

/**
 * Interface to signal caller that a key was pressed.
 */
public interface KeyPressedCallback {

    /**
     * Key pressed: 'pressed' is true for press action and false for release.
     */
    void OnPressed(View view, InstrumentKey key, boolean pressed);
}
