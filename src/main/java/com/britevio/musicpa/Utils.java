/*
 * Static helpers for timing and note-placement math, plus word casing. Beats and milliseconds
 * convert at a tempo given in beats per minute. Scale, FixDuration and ClampPositions edit
 * TimedInstrumentKey start and stop values in place, snapping durations to allowed lengths and
 * starts to a grid within each bar that generatePositions builds. titleCase capitalises words
 * separated by spaces or underscores through toProperCase.
 */
package com.britevio.musicpa;

import android.annotation.SuppressLint;
import android.graphics.PointF;

import com.jalnovio.base.BaseUtils;
import com.jalnovio.musicpa.data.TimedInstrumentKey;

import java.util.ArrayList;
import java.util.Locale;

public class Utils {
	
	/**
	 * At 120 bpm a beat lasts 500 ms, so beat 2 gives 1000 ms; msToBeat is the inverse.
	 */
	public static double beatToMs(double beat, float tempo){
        return 1000.0D * beat * (60.0F / tempo);
    }
    
	public static double msToBeat(double ms, float tempo){
        return ms / (60.0 / tempo) / 1000.0;
	}
	
	public static ArrayList<PointF> Intersect(PointF start, PointF end, float[] verticalLines){
		// y = ax + b
		ArrayList<PointF> result = new ArrayList<PointF>();
		
		// Slope and intercept of the segment's line; equal x values give an infinite or NaN slope.
		float a = (end.y - start.y) / (end.x - start.x);
		float b = start.y - (start.x * a);
		
		for(int i = 0; i < verticalLines.length; i++){
			// Keeps a line that lies between the two x values in either direction, endpoints
			// included; for example, from (0,0) to (10,20) with lines {5, 12}, only (5,10) is
			// returned.
			if((start.x <= verticalLines[i]) && (end.x >= verticalLines[i])
			|| (end.x <= verticalLines[i]) && (start.x >= verticalLines[i])){
				float y = a * verticalLines[i] + b;
				result.add(new PointF(verticalLines[i], y));
			}
		}
		
		return result;
	}
    
    /**
     * Multiplying both ends scales start times and durations by the same factor.
     */
    public static void Scale(ArrayList<TimedInstrumentKey> timedInstrumentKeys, double multiplier){
        for(TimedInstrumentKey timedInstrumentKey: timedInstrumentKeys){
            timedInstrumentKey.start *= multiplier;
            timedInstrumentKey.stop *= multiplier;
        }
    }

    /**
     * Keeps each start and moves stop so the duration becomes an allowed value, chosen by
     * nearestDurationUp when fixToUp is set and by BaseUtils.nearest otherwise.
     */
    public static void FixDuration(ArrayList<TimedInstrumentKey> timedInstrumentKeys, double[] durations, boolean fixToUp){
        for(TimedInstrumentKey timedInstrumentKey: timedInstrumentKeys){
            double start = timedInstrumentKey.start;
            double newStop = start + (fixToUp ? nearestDurationUp(timedInstrumentKey.getDuration(), durations) : BaseUtils.nearest(timedInstrumentKey.getDuration(), durations));

            timedInstrumentKey.stop = newStop;
        }
    }

    /**
     * Takes the first allowed value strictly longer than duration, but moves on to the next one
     * when the gap exceeds twice the duration. Duration 0.2 with {0.25, 1, 2} gives 0.25, while
     * 0.3 with {1, 2} gives 2 because 0.7 > 0.6. An exact match is not longer, so duration 1 with
     * {0.5, 1, 2} gives 2. The array must be non-empty.
     */
    private static double nearestDurationUp(double duration, double[] allowedDurations){
        double result;

        for(int i = 0; i < allowedDurations.length; i++){
            if(allowedDurations[i] > duration){

                if((allowedDurations[i] - duration) > (duration * 2.0) && (i < (allowedDurations.length - 1))){
                    // nearest is the next one
                    result = allowedDurations[i + 1];
                }
                else{
                    result = allowedDurations[i];
                }
                return result;
            }
        }

        // none is longer: use the longest allowed duration
        result = allowedDurations[allowedDurations.length - 1];
        return result;
    }

    public static void ClampPositions(ArrayList<TimedInstrumentKey> timedInstrumentKeys, double[] durations, double[] positionSteps, double barLength){
        for(TimedInstrumentKey timedInstrumentKey: timedInstrumentKeys){
            // Truncates to a whole bar: barLength 4 and start 9.5 give barStart 8 and
            // positionInBar 1.5.
            double barStart = ((int) (timedInstrumentKey.start / barLength)) * barLength;
            double positionInBar = timedInstrumentKey.start % barLength;
            // The index matched in durations selects the grid step, so positionSteps must be at
            // least as long as durations and line up with it.
            int durationIndex = BaseUtils.indexOfNearest(timedInstrumentKey.getDuration(), durations);
            double[] allowedPosition = generatePositions(positionSteps[durationIndex], barLength, true);

            double duration = timedInstrumentKey.getDuration();
            // The start snaps to the grid, and stop moves with it so the original duration is
            // kept.
            timedInstrumentKey.start = barStart + BaseUtils.nearest(positionInBar, allowedPosition);
            timedInstrumentKey.stop = timedInstrumentKey.start + duration;
        }
    }

    public static double[] generatePositions(double positionSteps, double maxValue, boolean roundUp){
        double[] result;
        // With roundUp the grid includes maxValue itself: step 1 and max 4 give {0,1,2,3,4},
        // versus {0,1,2,3} when roundUp is false.
        int numberOfPosition = roundUp ? (int)(maxValue / positionSteps) + 1 : (int)Math.ceil(maxValue / positionSteps);
        result = new double[numberOfPosition];
        for(int i  = 0; i < result.length; i++){
            result[i] = i * positionSteps;
        }

        return result;
    }
    
    @SuppressLint("DefaultLocale")
	static String toProperCase(String s) {
    	String temp = s.trim();
    	// Anything needs to be preserved?
    	String prefix = "";
    	if(temp.length() != s.length()){
    		prefix = s.substring(0, s.indexOf(temp));
    	}
    	
        return temp.substring(0, 1).toUpperCase(Locale.UK) +
        		prefix +
                temp.substring(1).toLowerCase(Locale.UK) + " ";
    }

    public static String titleCase(String text){
    	String result = "";
        // Splitting on single spaces yields empty strings for runs of spaces, and each is
        // re-emitted as one space so the spacing survives; non-empty results end with a trailing
        // space.
        String[] words = text.replace('_', ' ').split(" ");
        for (String word : words){               
            if (word != null && word.trim().length() > 0){
                result += toProperCase(word);
            }
            else{
            	result += word + " "; // preserve the spaces
            }
        }
        return result;
    }
}
