/*
 * Holds decoded 16-bit samples with a channel count and sample rate and exposes them through
 * IReadAudio. The create factories pick a class by Android SDK level: AudioFileLollipop from
 * Lollipop on, AudioFileApi18 from API 18 on, or this base class below that. The file and asset
 * constructors hand a MediaExtractor to decodeToMemory, which subclasses override; the base
 * version returns null, so only subclasses fill mData from a file or asset.
 */
package com.jalnovio.musicpa.data.io;

import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.os.Build;

import com.jalnovio.musicpa.data.NoteTrack;
import com.jalnovio.musicpa.interfaces.IReadAudio;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioFile implements IReadAudio
{
	public static String MimeTypeMp4A_LATM = "audio/mp4a-latm";

	public static String MimeTypeWave = "audio/wave";

	/**
	 * This flag is static, so setting it stops an encode running in AudioFileApi18, and the reset
	 * at the start of each encode affects every instance.
	 */
	public static boolean CancelEncode = false;

    /**
     * Decoding runs inside this constructor, so a subclass override of decodeToMemory is called
     * before any subclass constructor body; the asset is closed even when decoding throws.
     */
    public AudioFile(AssetFileDescriptor asset) throws IOException {
        MediaExtractor mex = new MediaExtractor();
        try {
            mex.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());

            // decode it completely
            mData = decodeToMemory(mex);
        } finally {
            asset.close();
        }
    }

    public AudioFile(File file) throws IOException {
        MediaExtractor mex = new MediaExtractor();

        // The stream is closed in finally whether or not decoding succeeds.
        FileInputStream fis = new FileInputStream(file);
        try {
            FileDescriptor fd = fis.getFD();
            mex.setDataSource(fd, 0, file.length());

            // decode it completely
            mData = decodeToMemory(mex);
        } finally {
            fis.close();
        }
    }

    public AudioFile(short[] data, int channels, int sampleRate)
	{
        mData = data;
        mNumChannels = channels;
        mSampleRate = sampleRate;
    }

    public static AudioFile create(AssetFileDescriptor asset) throws IOException {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  ? new AudioFileLollipop(asset) :
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? new AudioFileApi18(asset) :
                        new AudioFile(asset);
    }

    public static AudioFile create(short[] data, int channels, int sampleRate) {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  ? new AudioFileLollipop(data, channels, sampleRate) :
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? new AudioFileApi18(data, channels, sampleRate) :
                        new AudioFile(data, channels, sampleRate);
    }

    public static AudioFile create(File file) throws IOException {
        return         Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  ? new AudioFileLollipop(file) :
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? new AudioFileApi18(file) :
                        new AudioFile(file);
    }

	public void encodeToFile(File file, String mimeType, NoteTrack.TrackProcessingListener listener)
    {
        // encoding is only supported by the API-specific subclasses
    }


    short[] mData;

    /**
     * The argument order here is sample rate, then channels, the reverse of the array constructor.
     */
    public void setData( short[] data, int sampleRate, int channels )
    {
        mData = data;
        mSampleRate = sampleRate;
        mNumChannels = channels;
    }

    /**
     * Defaults to one channel at 22050 Hz until a decoder, a constructor or setData replaces these
     * values.
     */
    int mNumChannels = 1;

    public int getNumChannels() {
        return mNumChannels;
    }
    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    int mSampleRate = 22050;

    /**
     * The channel argument is ignored; the same array comes back for any channel.
     */
    @Override
    public short[] getSamples(int channel) {
        return mData;
    }

    protected short[] decodeToMemory(MediaExtractor ex) throws IllegalStateException, IOException
    {
        /* do nothing, override */
        return null;
    }
}
