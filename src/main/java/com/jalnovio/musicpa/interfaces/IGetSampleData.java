/*
 * Declares a single lookup that returns lazily loaded WAV data, keyed by float, for an instrument
 * sound.
 */
package com.jalnovio.musicpa.interfaces;

import com.jalnovio.musicpa.data.InstrumentSound;
import com.jalnovio.musicpa.data.io.LazyLoadWavData;

import java.util.HashMap;

public interface IGetSampleData {
    HashMap<Float, LazyLoadWavData> getSampleData(InstrumentSound i, int minimumPlayDuration);
}
