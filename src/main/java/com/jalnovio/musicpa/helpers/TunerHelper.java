/*
 * Runs live pitch detection for guitar or bass while the helper is active. Activation starts a
 * background audio worker, and its progress callbacks arrive in OnWorkerProgress. That method
 * marks the detected note on the instrument, updates the frequency readout and redraws the
 * spectrum graph. The constructor registers two pages whose views are captured only once each
 * layout is inflated; until then the matching update step is skipped. isEnabled limits use to
 * editable songs whose active channels are all lead guitar or bass channels.
 */
package com.jalnovio.musicpa.helpers;

import android.os.AsyncTask;
import android.view.View;

import com.jalnovio.base.PointD;
import com.jalnovio.base.controls.LayoutPage;
import com.jalnovio.musicpa.analysis.FrequencyResponse;
import com.jalnovio.musicpa.analysis.MovingBufferAnalysisWorker;
import com.jalnovio.musicpa.controls.DetectedFrequencyView;
import com.jalnovio.musicpa.data.InstrumentKey;
import com.jalnovio.musicpa.data.SetOfKeys;
import com.jalnovio.musicpa.data.SongChannel;
import com.jalnovio.musicpa.instruments.GuitarString;
import com.jalnovio.musicpa.instruments.StringInstrument;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.britevio.musicpa.R;
import com.britevio.musicpa.Settings;

import java.util.ArrayList;

/**
 * Provides functionality to detect the note being played.
 */
public class TunerHelper extends HelperBase implements MovingBufferAnalysisWorker.WaveAnalysisListener {

    GraphView graphView = null;
    DetectedFrequencyView mFrequencyView = null;
    MovingBufferAnalysisWorker mWorker = null;
    ArrayList<LayoutPage> mPages = new ArrayList<LayoutPage>();


    public TunerHelper() {
        // The advanced spectrum page is added before the tuner page, and this order sets the order
        // of mPages.
        LayoutPage detailsPage = new LayoutPage(R.string.advanced, R.layout.fragment_activity_tuner_fft, new LayoutPage.LayoutInstantiated() {
            @Override
            public void OnLayoutInstantiated(View root) {
                setGraphView(root);
            }
        });
        mPages.add(detailsPage);

        LayoutPage tunerPage = new LayoutPage(R.string.activity_tuner, R.layout.fragment_activity_tuner_tuner, new LayoutPage.LayoutInstantiated() {
            @Override
            public void OnLayoutInstantiated(View root) {
                setTunerView(root);
            }
        });
        mPages.add(tunerPage);
    }

    @Override
    protected void onActiveChanged(boolean isActive) {
        super.onActiveChanged(isActive);
        if (isActive) {
            // Recording rate in Hz passed to getAudioRecord; the worker then runs on the shared
            // thread pool instead of the serial AsyncTask executor.
            int frequency = 22050;
            mWorker = new MovingBufferAnalysisWorker(mSound.getAudioRecord(frequency), this, 16384, 2);
            mWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (mWorker != null) {
            // Stopping and dropping the worker means the next activation starts a fresh one.
            mWorker.stop();
            mWorker = null;
        }
    }


    @Override
    public void setView(View view) {
        super.setView(view);
    }

    protected void setTunerView(View view) {

        mFrequencyView = (DetectedFrequencyView)view.findViewById(R.id.tuner_detail_detectedfrequency);

        // The cast throws for instruments that are not string instruments, so this depends on the
        // checks in isEnabled.
        StringInstrument guitar = (StringInstrument)getInstrument();
        float[] frequencies = new float[guitar.getStrings().size()];
        for(int i=0; i<guitar.getStrings().size(); i++) {
            GuitarString s = guitar.getStrings().get(i);
            // Each string's open key offset becomes a reference frequency for the readout to
            // compare against.
            frequencies[i] = (float) SetOfKeys.ToFrequency(s.getStringKeyOffset());
        }
        mFrequencyView.setPossibleFrequencies(frequencies);
    }

    protected void setGraphView(View view) {
        graphView = ((GraphView)view.findViewById(R.id.tuner_detail_fftgraph));
        graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                String result = null;
                if (isValueX) {
                    // Hide X values
                } else {
                    // Y labels are rounded to whole numbers, while X labels get null.
                    Integer myInt = (Integer.valueOf((int) Math.round(value)));
                    result = myInt.toString();
                }
                return result;
            }
        });
    }


    @Override
    public boolean isEnabled() {
        // Starts from the song's editable state and ANDs in each active channel's check, so with
        // no active channels the result is the editable flag alone.
        boolean result = getLibrary().getActiveSong().isEditable();
        // Only lead channels with a guitar or bass guitar are supported.
        for(int i : getLibrary().getActiveSong().getActiveChannelIndices()) {
            SongChannel s = getLibrary().getActiveSong().getChannels().get(i);
            Settings.Instrument type = s.getInstrument().getType();

            result &= s.getChannelType() == SongChannel.ChannelType.Lead;
            result &= type.equals(Settings.Instrument.Guitar) || type.equals(Settings.Instrument.BassGuitar);
        }
        return result;
    }

    @Override
    public HelperType getHelperType() {
        return HelperType.Tools;
    }

    @Override
    public void OnWorkerProgress(FrequencyResponse frequencies) {
        updateResults(frequencies);
        updateGraph(frequencies);
    }

    private void updateGraph(FrequencyResponse frequencies) {

        // Either page may not be inflated yet, and the worker may report no data.
        if (graphView == null || frequencies == null) return;
        graphView.removeAllSeries();

        // Define the total range that we want to see.
        double min = Math.log10(2);
        // Points above the highest note the instrument can play are not plotted.
        double max = SetOfKeys.ToFrequency(getInstrument().getNoteMax());

        // Only convert the relevant data points.
        int count = frequencies.size();
        // Cuts off at the first point whose x exceeds max, which assumes x values are ascending.
        for (int i = 0; i < frequencies.size(); i++) {
            if (frequencies.get(i).x > max) {
                count = i;
                break;
            }
        }
        GraphView.GraphViewData[] values = new GraphView.GraphViewData[count];
        for (int i = 0; i < values.length; i++) {
            double x = frequencies.get(i).x;
            // Dividing by log10(2) gives log base 2, so an amplitude of 8 plots as 3.
            double y = Math.log10(frequencies.get(i).y) / min;
            if (!Double.isInfinite(y)) {
                values[i] = new GraphView.GraphViewData(x, y);
            } else {
                // An amplitude of 0 gives negative infinity and is plotted as 0 instead.
                values[i] = new GraphView.GraphViewData(x, 0);
            }
        }
        GraphViewSeries seriesFFT = new GraphViewSeries(values);
        graphView.addSeries(seriesFFT);
    }

    private void updateResults(FrequencyResponse frequencies) {
        double min = Math.log10(2);

        if (frequencies != null && frequencies.size() > 0 && mFrequencyView != null) {

            // Detect the maximum peak, then try and make it as low an octave as possible.
            PointD maxPeak = frequencies.max();
            maxPeak = lowestOctavePeak(maxPeak, frequencies);
            int note = SetOfKeys.FromFreq(maxPeak.x);

            // Only the single detected note stays highlighted.
            getInstrument().clearHighlightedKeys();
            getInstrument().HighlightKey(new InstrumentKey(note, null, "Detected"));

            mFrequencyView.setFrequency((float)maxPeak.x);
            // Uses the same base-2 log scale as the graph.
            mFrequencyView.setExtra((float)(Math.log10(maxPeak.y) / min));

        }
    }

    private PointD lowestOctavePeak(PointD max, FrequencyResponse frequencies) {
        // Only peaks above a tenth of the strongest amplitude count; a maximum of 500 gives a
        // threshold of 50.
        ArrayList<PointD> peaks = frequencies.getPeaks((float) (max.y/10));
        int maxNote = SetOfKeys.FromFreq(max.x);
        for(PointD p : peaks) {
            int curNote = SetOfKeys.FromFreq(p.x);
            // The first peak with the same pitch class wins. For example, a maximum on note 52 and
            // a peak on note 40 differ by one octave, so max.x is halved once, such as 220 to 110.
            if (curNote % 12 == maxNote % 12) {
                // Try and find a lesser peak which is also an octave.
                int octavesOfDifference = ((maxNote - curNote) / 12);
                // For a matching peak above the maximum, the difference is not positive and no
                // halving happens, but the loop still stops there.
                while(octavesOfDifference > 0) {
                    octavesOfDifference--;
                    max.x /= 2.0;
                }
                break;
            }
        }
        // Returns the same object that was passed in, with its x changed in place.
        return max;
    }
}
