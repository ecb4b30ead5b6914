/*
 * Reads fixed-size blocks from an AudioRecord on a background thread until stop is set. For each
 * block it takes a peak (BaseUtils.Max) and a level (Dsp.meanAbs). When a storage array is given,
 * it starts copying audio into it the first time the level crosses the threshold. It also tracks
 * onsets: a block over the threshold and 20% louder than the previous one starts filling a note
 * buffer, which is analysed with NoteFinder and published once full. Other blocks publish a plot
 * every fifth time, or null. The run reads the listeners and ResponsePackageType, so they are set
 * before execute.
 */
package com.jalnovio.musicpa.analysis;

import android.media.AudioRecord;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.PointD;
import com.jalnovio.musicpa.data.SetOfKeys;

public class LiveAnalysisWorker extends AsyncTask<Boolean, ResponsePackage, Boolean> {

    /**
     * Chooses the plot createResponse builds; any value other than the three handled cases leaves
     * the package's fields at their defaults.
     */
    public ResponsePackage.Type ResponsePackageType = ResponsePackage.Type.None;
    /**
     * Volatile so a stop set from another thread is seen by the loop in doInBackground, which
     * writeToStorageSink can also end.
     */
    public volatile boolean stop = false;
    int lastUpdate;

    private WaveAnalysisListener mCallback;
    private AudioRecord recorder;
    private short[] mBuffer;
    /**
     * Level a block needs to count as sound, 2^(level/3); the default 28 gives about 645.
     */
    private double mThreshold = Math.pow(2, 28/3d);
    private boolean mAutoStop;
    FinishedListener mFinishedListener;
    /**
     * Next free index in mNoteBuffer; non-zero only while a note capture is in progress.
     */
    private int mNoteBufferOffset = 0;
    private short[] mNoteBuffer;
    /**
     * Samples stored in mStorageSink so far; 0 means capture has not begun.
     */
    private int mStorageSinkOffset;
    private short[] mStorageSink;
    /**
     * Previous block's level, used for the 20% rise test.
     */
    double lastLevel = 0.0;
    /**
     * Blocks reported so far, used to throttle plots.
     */
    int count = 0;
    static double Log10Of2 = Math.log10(2);


    public LiveAnalysisWorker(AudioRecord audioRecord, int bufferSize,
                              short[] storageBuffer, boolean autoStop) {
        mBuffer = new short[bufferSize];
        // The note window is sampleRate / 8 (5512 at 44100 Hz) passed through NearestPow2, so its
        // length can differ from mBuffer's.
        int noteWindow = BaseUtils.NearestPow2(audioRecord.getSampleRate() / 8);
        mNoteBuffer = new short[noteWindow];
        mStorageSink = storageBuffer;
        mAutoStop = autoStop;
        recorder = audioRecord;
    }

    public void setFinishedListener(FinishedListener scoreAnalysisFragment) {
        mFinishedListener = scoreAnalysisFragment;
    }

    public void setProgressListener(WaveAnalysisListener callback) {
        mCallback = callback;
    }

    @Override
    public Boolean doInBackground(Boolean... dummy) {
        // Reset so each run starts storage afresh, beginning only at the next loud block.
        mStorageSinkOffset = 0;

        // Returns false without recording when the recorder is not initialized.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) return false;

        recorder.startRecording();

        try {

            while(!stop) {
                int bufferRead = 0;
                int bytesToRead = mBuffer.length;
                // Fills the whole block. A zero-length read ends the task with true, and an error
                // code with false, or with true once stop is set.
                while (bufferRead < mBuffer.length) {
                    int bytesRead = recorder.read(mBuffer, bufferRead, bytesToRead);
                    if (bytesRead <= 0) return bytesRead == 0 || stop;
                    bufferRead += bytesRead;
                    bytesToRead -= bytesRead;
                }

                // maxData.x is passed on as a sample position for where storage capture begins.
                PointD maxData = BaseUtils.Max(mBuffer);
                double volume = Dsp.meanAbs(mBuffer);

                if(mStorageSink != null) {
                    // With autoStop, a full sink sets stop; this block is still analysed below and
                    // the outer loop exits afterwards.
                    stop = writeToStorageSink(maxData.x, volume);
                }

                // A pending capture takes every block. Otherwise a block over the threshold and
                // more than 20% above the last level starts one; e.g. levels 500 then 700 at the
                // default threshold give 700 > 645 and 700 > 600.
                if(mNoteBufferOffset > 0) {
                    if(!writeToNoteBuffer()) {
                        // Each block appended without filling the note buffer is also published as
                        // a plot flagged IsNote.
                        reportRawData(true);
                    }
                }
                else if (volume > mThreshold && volume > lastLevel * 1.2) {
                    // The onset block itself is not copied: the capture starts with one zero
                    // sample and continues with the blocks that follow.
                    mNoteBuffer[0] = 0;
                    mNoteBufferOffset = 1;
                    reportRawData(false);
                }
                else {
                    reportRawData(false);
                }

                // Stored after the checks, so the rise test always compares with the block just
                // before.
                lastLevel = volume;
            }

        } catch (Exception e) {
            // Any exception during reading or analysis is logged and ends the task with false.
            Log.d("LiveAnalysisWorker", e.toString());
            return false;
        }

        return true;
    }

    /**
     * Builds an analysed package only for flagged blocks or every fifth block (count 0, 5, 10,
     * ...). Other blocks publish null, so listeners still get one update per block.
     */
    private void reportRawData(boolean plot) {
        ResponsePackage rp;
        if(plot || count % 5 == 0) {
            rp = createResponse(mBuffer);
            if(rp != null) rp.IsNote = plot;
            publishProgress(rp);
        }
        else {
            publishProgress((ResponsePackage) null);
        }

        count++;
    }

    /**
     * Both spectral views use a Hann-windowed transform at the recorder's sample rate.
     */
    private ResponsePackage createResponse(short[] data) {
        ResponsePackage rp = new ResponsePackage();

        switch(ResponsePackageType){
            case Scope:
                rp.Data = createAmplitudePlot(data, 1);
                // Fixes the scope's vertical range at about half of full scale, ±16383.
                rp.ForcedMax = Short.MAX_VALUE / 2;
                rp.ForcedMin = -Short.MAX_VALUE / 2;
                break;
            case XCorr:
                rp.Frequencies = Dsp.GetFrequencies(data, recorder.getSampleRate(), false, new HannWindow());
                rp.Data = createXCorrPlot(rp.Frequencies);
                break;
            case Frequency:
                rp.Frequencies = Dsp.GetFrequencies(data, recorder.getSampleRate(), false, new HannWindow());
                rp.Data = createFreqPlot(rp.Frequencies);
                break;
        }

        return rp;
    }

    /**
     * Keeps every sampleRate-th sample with its original index as x and drops any remainder; the
     * call above passes 1, which keeps all samples.
     */
    private PointD[] createAmplitudePlot(short[] data, int sampleRate) {
        int len = data.length / sampleRate;
        PointD[] retval = new PointD[len];

        for(int i = 0; i < retval.length; i++) {
            retval[i] = new PointD(i * sampleRate, data[i * sampleRate]);
        }

        return retval;
    }

    private PointD[] createXCorrPlot(FrequencyResponse frequencies) {
        // Resamples the spectrum onto 168 notes at Dsp.Interpolation points per note and
        // normalises it, then correlates it with the stored spectrum nearest note 60.
        double[] responseMidiScale = frequencies.toMidiScale(168, Dsp.Interpolation);
        Dsp.normalize(responseMidiScale);

        Integer referenceKey = Dsp.NearestSpectrumReference(60d);
        double[] ref = Dsp.getMidiSpectra().get(referenceKey);
        // Without a reference spectrum the plot is empty.
        if(ref == null) return new PointD[0];
        double[] xcorr = Dsp.xcorr(responseMidiScale, ref);
        PointD[] retval = new PointD[xcorr.length];

        for(int i = 0; i < retval.length; i++) {
            // Shifts x so the middle of the correlation is lag 0, then divides by points per note
            // to give the lag in notes.
            retval[i] = new PointD((i - xcorr.length / 2) / Dsp.Interpolation, xcorr[i]);
        }

        return retval;
    }

    private PointD[] createFreqPlot(FrequencyResponse frequencies) {
        double maxFreq = SetOfKeys.ToFrequency(84);
        int maxIdx = 0;
        // maxIdx ends at the first bin above note 84's frequency, and that bin is excluded by the
        // array length. If no bin exceeds it, maxIdx is the last index, so size - 1 bins are kept.
        for(int i = 0; i < frequencies.size(); i++)
        {
            maxIdx = i;
            if(frequencies.get(i).x > maxFreq) break;
        }

        PointD[] retval = new PointD[maxIdx];
        for(int i = 0; i < retval.length; i++) {
            PointD p = frequencies.get(i);
            // Converts magnitude to log2 as log10(y) / log10(2); e.g. y = 1024 gives 10, and y = 0
            // gives negative infinity.
            retval[i] = new PointD(p.x, Math.log10(p.y) / Log10Of2);
        }

        return retval;
    }

    /**
     * Appends the block to the note capture, dropping any part past the buffer's end. Once the
     * buffer is full, one package is published with the whole capture's plot and NoteFinder's
     * notes over all of it. The offset is then reset so onset detection resumes. Returns true only
     * on the call that fills the buffer.
     */
    private boolean writeToNoteBuffer() {
        boolean retval = false;

        int bytesToCopy = Math.min(mBuffer.length, mNoteBuffer.length - mNoteBufferOffset);
        System.arraycopy(mBuffer, 0, mNoteBuffer, mNoteBufferOffset, bytesToCopy);
        mNoteBufferOffset += bytesToCopy;

        if(mNoteBufferOffset == mNoteBuffer.length) {

            ResponsePackage response = createResponse(mNoteBuffer);
            if(response != null){
                response.DetectedNotes = NoteFinder.findNotes(mNoteBuffer, recorder.getSampleRate(), 0, mNoteBuffer.length);
                response.IsNote = true;
            }
            publishProgress(response);
            mNoteBufferOffset = 0;
            retval = true;
        }
        return retval;
    }

    /**
     * Capture starts on the first block over the threshold and copies from 100 samples before its
     * peak (clamped at 0) to the block's end. E.g. a peak at 250 in a 1024-sample block copies 874
     * samples starting at index 150. Later blocks append until the sink is full. Returns true only
     * in autoStop mode once the sink is full.
     */
    private boolean writeToStorageSink(double max, double volume) {
        boolean endCondition = false;

        if(mStorageSinkOffset > 0) {
            int bytesToCopy = Math.min(mBuffer.length, mStorageSink.length - mStorageSinkOffset);
            // Zero once the sink is full, so later blocks are not copied.
            if(bytesToCopy > 0) System.arraycopy(mBuffer, 0, mStorageSink, mStorageSinkOffset, bytesToCopy);
            mStorageSinkOffset += bytesToCopy;
        }
        else {
            if(volume > mThreshold){
                int start = (int) Math.max(0, max - 100);
                int len = mBuffer.length - start;
                System.arraycopy(mBuffer, start, mStorageSink, 0, len);
                mStorageSinkOffset = len;
            }
        }
        if (mAutoStop && mStorageSinkOffset >= mStorageSink.length) endCondition = true;

        return endCondition;
    }

    /**
     * Returns a new response sharing the points from the first bin at or above minFreq through the
     * first bin above maxFreq, or through the last bin if none is above it. E.g. bins at 0, 10,
     * 20, 30 and 40 with limits 15 to 25 keep 20 and 30.
     */
    public static FrequencyResponse Truncate(FrequencyResponse frequencies, float minFreq, float maxFreq) {
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for(int i = 0; i < frequencies.size(); i++) {
            double freq = frequencies.get(i).x;
            if(freq >= minFreq && start == Integer.MAX_VALUE) start = i;
            if(freq > maxFreq && end == Integer.MIN_VALUE) end = i;
        }
        if(end == Integer.MIN_VALUE) end = frequencies.size() - 1;

        FrequencyResponse frequenciesTrunc = new FrequencyResponse(end - start + 1);

        for(int i = 0; i < frequenciesTrunc.size(); i++) {
            frequenciesTrunc.set(i, frequencies.get(i + start));
        }

        return frequenciesTrunc;
    }

    @Override
    protected void onProgressUpdate(ResponsePackage... values) {
        // Runs on the UI thread and forwards the single published value, which is null on
        // throttled blocks.
        if(mCallback != null) mCallback.OnWorkerProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(mFinishedListener != null) mFinishedListener.onFinished(aBoolean);
    }

    /**
     * Every 3 units of level double the threshold; e.g. 27 gives 2^9 = 512.
     */
    public void setThreshold(int mMinDb) {
        mThreshold = Math.pow(2, mMinDb / 3d);
    }

    public int getStorageSinkOffset() {
        return mStorageSinkOffset;
    }

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this call is what tells
     * the finished listener, passing true.
     */
    public void stop() {
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
            recorder.stop();
        stop = true;
        if(mFinishedListener != null) mFinishedListener.onFinished(true);
        cancel(true);
    }

    public int getSampleRate() {
        return recorder.getSampleRate();
    }

    public interface WaveAnalysisListener {
        void OnWorkerProgress(ResponsePackage rp);
    }

    public interface FinishedListener {
        void onFinished(boolean success);
    }
}
