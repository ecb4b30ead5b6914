/*
 * Static audio helpers that open wave or compressed audio from files or assets as IReadAudio, and
 * that mix, scale and resample 16-bit sample arrays. The shared Native flag chooses between
 * NativeAlgo calls and plain Java loops in each mixing and scaling helper. Native starts true, and
 * scaleSample switches it off when a native resample throws, which affects all later calls. The
 * readers choose the wave reader by a lowercase ".wav" suffix and use the AudioFile path for every
 * other name.
 */
package com.jalnovio.musicpa.data.io;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.jalnovio.musicpa.interfaces.IReadAudio;
import com.jalnovio.musicpa.nativealgo.NativeAlgo;

import java.io.File;
import java.io.IOException;

public class Audio {

    public static boolean Native = true;

    static boolean mInit = false;

    /**
     * Scales every sample in place by newAmplitude; a factor of exactly 1 returns without touching
     * the array. The Java path truncates toward zero through the short cast, so 3 * 0.5 gives 1.
     */
    public static void changeAmplitude(short[] sampleData, float newAmplitude)
    {
        if ( newAmplitude != 1f )
        {
            if ( Audio.Native )
            {
                NativeAlgo.changeAmplitude(newAmplitude, sampleData, sampleData.length);
            }
            else
            {
                for (int i = 0; i < sampleData.length; i++) {
                    sampleData[i] = (short) ((float)sampleData[i] * newAmplitude);
                }
            }
        }
    }

    /**
     * Decodes the given compressed audio asset.
     * @param file Name of the asset file.
     * @return the decoded audio, or null if it could not be read
     */
    public static IReadAudio readMp3Data(Context context, String file)
    {
        return readAudioAssetNative(context, file);
    }

    public static IReadAudio readMp3Data(File file) throws IOException
    {
        return AudioFile.create(file);
    }

    public static IReadAudio readAudio(File file) throws IOException
    {
        // Only a lowercase .wav suffix picks the wave reader; any other name, such as "a.WAV",
        // goes through AudioFile.
        if ( file.getName().endsWith(".wav") )
            return readWaveData(file);
        else
            return readMp3Data(file);
    }

    /**
     * Returns null when the asset cannot be opened or when decoding throws IOException or
     * IllegalStateException, because both are caught and printed.
     */
    private static IReadAudio readAudioAssetNative(Context context, String filePath)
    {
        IReadAudio retval = null;

        try {
            AssetFileDescriptor fileDesc = context.getAssets().openFd(filePath);

            retval = AudioFile.create(fileDesc);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return retval;
    }

    public static IReadAudio readWaveData(File file) throws IOException
    {
        return new WavFileIn(file);
    }


    public static IReadAudio readAssetData(Context context, String path)
    {
        if ( path.endsWith(".wav") )
            return readWaveData(context, path);
        else
            return readMp3Data(context,  path);
    }

    /**
     * Returns null if the asset cannot be opened or if WavFileIn throws IOException.
     */
    public static IReadAudio readWaveData(Context context, String assetName)
    {
        WavFileIn retval = null;

        try {
            AssetFileDescriptor fileDesc = context.getAssets().openFd(assetName);

            retval = new WavFileIn(fileDesc);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return retval;
    }

    /**
     * Adds sample, starting at offset, into dest, starting at start, scaled by amp and fading
     * linearly toward zero. The Java path covers whichever remainder is shorter; with a length of
     * 4, the gain factors are 1, 0.75, 0.5 and 0.25.
     */
    public static void addWavFormFade(short[] dest, int start, short[] sample, int offset, float amp)
    {
        if ( Native )
        {
            NativeAlgo.addWavFormFade(dest, start, sample, offset, amp);
        }
        else {
            int length = Math.min(sample.length - offset, dest.length - start);

            for (int i = 0; i < length; i++)
                dest[start + i] += (short) ((float) sample[offset + i] * amp * (1f - (float) i / (float) length));
        }
    }

    public static void addWavForm(short[] dest, int start, short[] sample, int offset, float amp)
    {
        if ( Native )
        {
            NativeAlgo.addWavForm(dest, start, sample, offset, amp);
        }
        else {
            // Stops at whichever array runs out first.
            for (int i = 0; offset + i < sample.length && start + i < dest.length; i++)
                dest[start + i] += (short) ((float) sample[offset + i] * amp);
        }
    }

    /**
     * Mixes sample into dest from index start and returns the amp actually used, which may have
     * been halved. end is an index: start 100 with end 199 covers 100 samples.
     */
    public static float addWavForm(short[] dest, short[] sample, int start, int end, float amp, float fade)
    {
        if ( Native )
        {
            amp = NativeAlgo.addWavFormAdv(dest, sample, start, end, amp, fade);
        }
        else
        {

            // end is inclusive, so the span is end - start + 1 samples; sample is read from its
            // own index 0.
            int l2 = end - start + 1;

            // fade is the fraction of the span played at full amp before the fade begins: a span
            // of 100 with fade 0.8 starts fading at 80.
            float fadeStart = l2 * fade;

            for (int i = 0; i < l2; i++) {
                if (i + start < dest.length && i < sample.length) {

                    float newVal = (float) dest[i + start] + ((float) sample[i] * amp);

                    // clipping safety buffer
                    if (newVal > Short.MAX_VALUE || newVal < Short.MIN_VALUE) {
                        // If adding this sample would leave the short range, all of dest is halved
                        // in place and amp is halved for this and every later sample, which is why
                        // the caller gets amp back.
                        changeAmplitude(dest, 0.5f);
                        amp *= 0.5f;
                        newVal *= 0.5f;
                    }

                    // Past fadeStart, the gain drops linearly to zero at the end of the span: with
                    // fadeStart 80 and a span of 100, i = 90 gets a factor of 1 - 10/20 = 0.5.
                    if (i >= fadeStart)
                        dest[i + start] += (short) ((float) sample[i] * amp * Math.max(0f, 1f - (float) (i - fadeStart) / (float) (l2 - fadeStart)));
                    else
                        dest[i + start] += (short) ((float) sample[i] * amp);
                }
            }
        }

        return amp;
    }

    public static short[] scaleSample(short[] sample, float offset)
    {
        // The output holds (int)(length * offset) samples, so offset 2 doubles the length and 0.5
        // halves it; a null sample gives null.
        short[] retval = sample== null ? null : new short[(int) ( sample.length * offset)];

        if ( sample != null )
        {
            if ( offset == 1)
            {
                System.arraycopy(sample, 0, retval, 0, sample.length);
            }
            else
            {
                if ( Audio.Native )
                {
                    try {
                        NativeAlgo.resample(offset, sample, retval, sample.length);
                    }
                    catch (Exception ex)
                    {
                        //
                        // turn off native lib
                        //
                        retval = null;
                        Audio.Native = false;
                        // Retries with Native now false, so this call and all later ones take the
                        // Java paths.
                        retval = scaleSample(sample, offset);
                    }

                }
                else {
                    for (int i = 0; i < retval.length; i++) {
                        // Output index i reads input position i / offset: with offset 2, index 3
                        // reads position 1.5, halfway between inputs 1 and 2.
                        retval[i] = lerp(sample, (float) i / offset);
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Interpolates linearly between the two neighbours of a fractional index. When the upper
     * neighbour is past the end, it returns the last element, so 2.5 in a 3-element array gives
     * array[2].
     */
    public static short lerp(short[] array, float i) {
        int a = (int)Math.floor(i);
        int b = (int)Math.ceil(i);

        float w = i - a;

        if ( b < array.length )
            return (short)((float)array[a] + (array[b] - array[a]) * w);
        else
            return array[array.length-1];
    }
}
