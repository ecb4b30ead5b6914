/*
 * Describes a repeating rhythm as a list of note durations and maps any beat position to the entry
 * in force there, using the cumulative ends from getPatternDuration. Entries whose Duration is
 * zero still take up DurationForPositioning beats.
 */
package com.jalnovio.musicpa.data;

import java.util.ArrayList;

public class NoteDurationPattern extends ArrayList<NoteDuration> {
	private String mTitle;
	/**
	 * Tolerance in beats for floating positions, so a position a hair before an entry boundary
	 * counts as the next entry.
	 */
	static final double epsilon = 1 / 64.0;
	
	public NoteDurationPattern(String title, NoteDuration... pattern) {
		mTitle = title;
		for (NoteDuration dur : pattern) {
			this.add(dur);
		}
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * Wraps pos into one cycle and returns the Duration of the first entry whose cumulative end
	 * lies beyond it. For entries 1, 0.5 and 0.5 (total 2), pos 3.2 gives local 1.2, which falls
	 * before the end at 1.5, so the result is 0.5. Needs at least one entry.
	 */
	public double getDuration(double pos) {

		if (size() > 1) {
			double patternDuration = getPatternDuration();
			double localPos = pos % patternDuration;
			
			// A remainder within epsilon of the cycle length counts as the start of the next
			// cycle.
			if (patternDuration - localPos < epsilon) {
				localPos = 0;
			}

			for (int i = 0; i < size(); i++) {
				if (localPos + epsilon < getPatternDuration(i + 1)) {
					return get(i).Duration;
				}
			}
		}

		return get(0).Duration;
	}

	/**
	 * Returns the positioning length of a zero-Duration entry at pos, and 0 when the entry there
	 * has a real Duration or the pattern has a single entry.
	 */
	public double getSkipDuration(double pos) {
		if (size() > 1) {
			if (size() > 1) {
				double patternDuration = getPatternDuration();
				double localPos = pos % patternDuration;
				
				if (patternDuration - localPos <= epsilon) {
					localPos = 0;
				}

				for (int i = 0; i < size(); i++) {
					if (localPos + epsilon < getPatternDuration(i + 1)) {
						if (get(i).Duration == 0) {
							return get(i).DurationForPositioning;
						}
						
						return 0;
					}
				}
			}

			return get(0).Duration;
		}
		
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		
		if (!(o instanceof NoteDurationPattern)) {
			return false;
		}
		
		NoteDurationPattern other = (NoteDurationPattern)o;
		
		if (other.size() != this.size()) {
			return false;
		}
		
		for (int i = 0; i < this.size(); i++) {
			if (!this.get(i).equals(other.get(i))) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Sums the first until entries, counting DurationForPositioning for zero-Duration entries; an
	 * until beyond size sums them all.
	 */
	public double getPatternDuration(int until) {
		double totalDur = 0;
		for (int i = 0; i < until && i < this.size(); i++) {
			NoteDuration dur = get(i);

			if (dur.Duration == 0) {
				totalDur += dur.DurationForPositioning;
			} else {
				totalDur += dur.Duration;
			}
		}
		
		return totalDur;
	}
	
	public double getPatternDuration() {
		return getPatternDuration(Integer.MAX_VALUE);
	}
}
