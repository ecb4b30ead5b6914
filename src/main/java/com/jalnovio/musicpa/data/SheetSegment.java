/*
 * Stores an int span and a beam count; StartPos, StopPos and NoteLength are left unset by the
 * constructor.
 */
package com.jalnovio.musicpa.data;

import android.graphics.PointF;

public class SheetSegment {
	public int		Start;
	public int		Stop;
	public int		NumBeams;
	public PointF	StartPos;
	public PointF	StopPos;
	public double	NoteLength;

	public SheetSegment(int start, int stop, int beams) {
		this.Start = start;
		this.Stop = stop;
		this.NumBeams = beams;
	}
}
