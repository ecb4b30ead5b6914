package com.jalnovio.musicpa.data.io;

import android.content.Context;

import com.jalnovio.musicpa.interfaces.IReadAudio;

import java.io.File;
import java.io.IOException;

/**
 * Encapsulates the internal storage of short data objects, which is nominally a short[].
 * The data is loaded from an asset or a file the first time it is requested.
 */

public class LazyLoadWavData {

    /**
     * A null value means "not loaded yet". After loadSamples runs it is never null; a failed read
     * leaves an empty array.
     */
    short mSamples[] = null;
    Float mVolume;
    String mSampleName;
    Context mContext;
    int mSampleRate;

    /**
     * Creates a LazyLoadWavData object that loads the given file as internal data
     * in the specified sample rate.
     * Changes the volume according to pVolume before saving the data.
     * @param pContext Context used to open assets; if null, pSampleName is opened as a file.
     * @param pSampleName Asset name or file path of the sample.
     * @param pVolume Amplitude factor applied to the samples.
     * @param pSampleRate Sample rate to convert the samples to.
     */
    public LazyLoadWavData(Context pContext, String pSampleName, Float pVolume, int pSampleRate) {
        mContext = pContext;
        mSampleName = pSampleName;
        mVolume = pVolume;
        mSampleRate = pSampleRate;
    }

    /**
     * Only the first call reads and converts the sample. Later calls return the same array.
     */
    public short[] getSamples() {
        if (mSamples == null) {
            loadSamples();
        }

        return mSamples;
    }

    void loadSamples() {
        // Load the WAV file.
        IReadAudio wavFileAudio = null;

        try {
            // If no context specified, try a file open.
            if (mContext == null) {
                // With no context, mSampleName is treated as a file path rather than an asset
                // name.
                wavFileAudio = Audio.readAudio(new File(mSampleName));
            } else {
                wavFileAudio = Audio.readAssetData(mContext, mSampleName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (wavFileAudio != null) {
            // Only channel 0 is kept.
            short channelDataValues[] = wavFileAudio.getSamples(0);

            // Convert the WAV file to the sample rate and amplitude specified.
            short[] scaledSampleValues = Audio.scaleSample(channelDataValues, (float) mSampleRate/wavFileAudio.getSampleRate());
            Audio.changeAmplitude(scaledSampleValues, mVolume);
            mSamples = scaledSampleValues;
        } else {
            // An empty array rather than null, so getSamples does not retry the load on every
            // call.
            mSamples = new short[0];
        }
    }
}
