/*
 * Analyses a sliding window of audio on a background thread. Each loop reads one slot of a ring of
 * sub-buffers, rebuilds the full buffer from the slots oldest-first, and publishes a Hann-windowed
 * spectrum when maxData.y exceeds the threshold, or null otherwise. The window therefore advances
 * by bufferSize / movingBuffers samples per update. Until every slot has been read once, the
 * unread slots are zero, so early windows include silence.
 */
package com.jalnovio.musicpa.analysis;

import android.media.AudioRecord;
import android.os.AsyncTask;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.base.PointD;

public class MovingBufferAnalysisWorker extends AsyncTask<Boolean, FrequencyResponse, Boolean> {

    public volatile boolean stop = false;
    int lastUpdate;

    private WaveAnalysisListener mCallback;
    private AudioRecord recorder;
    private short[] mBuffer;
    private short[][] mSubBuffers = null;
    /**
     * Ring slot that the next read fills; advanced after each assembly.
     */
    private int mSubBufferIdx = 0;
    /**
     * The default 2^9 = 512 equals setThreshold(27).
     */
    private double mThreshold = Math.pow(2, 9);

    public MovingBufferAnalysisWorker(AudioRecord audioRecord,
                      WaveAnalysisListener callback,
                      int bufferSize, int movingBuffers) {
        mCallback = callback;
        mBuffer = new short[bufferSize];
        mSubBuffers = new short[movingBuffers][];
        for(int i = 0; i < mSubBuffers.length; i++) {
            // E.g. bufferSize 4096 with 4 slots gives four 1024-sample slots; any remainder leaves
            // mBuffer's tail at zero.
            mSubBuffers[i] = new short[bufferSize / movingBuffers];
        }
        recorder = audioRecord;
    }

    @Override
    public Boolean doInBackground(Boolean... dummy) {
        recorder.startRecording();

        try {

            while(!stop) {
                int bufferRead = 0;
                short[] buf = mSubBuffers[mSubBufferIdx];
                int bytesToRead = buf.length;
                while (bufferRead < buf.length) {
                    int bytesRead = recorder.read(buf, bufferRead, bytesToRead);
                    // A zero-length read ends the task with true, and an error code ends it with
                    // false.
                    if (bytesRead == 0) return true;
                    if (bytesRead < 0) return false;
                    bufferRead += bytesRead;
                    bytesToRead -= bytesRead;
                }

                // Assemble the sub-buffers from oldest to newest
                int subBufferIdx = next(mSubBufferIdx, mSubBuffers.length);
                int idx = 0;
                // Starting just after the slot filled this round, copies each slot in ring order
                // until it wraps back there, so the newest slot lands last; e.g. with 3 slots and
                // slot 1 just read, the order is 2, 0, 1.
                do {
                    short[] sub = mSubBuffers[subBufferIdx];
                    System.arraycopy(sub, 0, mBuffer, idx * sub.length, sub.length);
                    subBufferIdx = next(subBufferIdx, mSubBuffers.length);
                    idx++;
                } while(subBufferIdx != next(mSubBufferIdx, mSubBuffers.length));

                // Advanced only after assembly, since the loop above uses mSubBufferIdx to find
                // the oldest slot.
                mSubBufferIdx++;
                if(mSubBufferIdx >= mSubBuffers.length) mSubBufferIdx = 0;

                PointD maxData = BaseUtils.Max(mBuffer);

                if(maxData.y > mThreshold) {
                    FrequencyResponse frequencies = Dsp.GetFrequencies(mBuffer, recorder.getSampleRate(), false, new HannWindow());
                    publishProgress(frequencies);
                }
                else {
                    publishProgress((FrequencyResponse) null);
                }
            }

        }catch(Exception e){}
        return true;
    }

    /**
     * Ring successor: length - 1 wraps to 0.
     */
    private int next(int idx, int length) {
        return (idx + 1 == length) ? 0 : idx + 1;
    }

    /**
     * Keeps the same bins as LiveAnalysisWorker.Truncate: from the first bin at or above minFreq
     * through the first bin above maxFreq, or through the last bin.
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
    protected void onProgressUpdate(FrequencyResponse... values) {
        // Runs on the UI thread; mCallback comes from the constructor, and values[0] is null for
        // quiet windows.
        mCallback.OnWorkerProgress(values[0]);
    }

    /**
     * Every 3 units of level double the threshold.
     */
    public void setThreshold(int mMinDb) {
        mThreshold = Math.pow(2, mMinDb / 3d);
    }

    /**
     * Unlike LiveAnalysisWorker.stop, this calls recorder.stop without checking its state and
     * notifies no listener.
     */
    public void stop() {
        recorder.stop();
        stop = true;
        cancel(true);
    }

    public interface WaveAnalysisListener {
        void OnWorkerProgress(FrequencyResponse values);
    }
}
