/*
 * Piecewise-linear curve over position, built from points that AddPoint keeps sorted by x, and
 * evaluated directly from those points. The base gets one channel of length zero, so GetValue is
 * overridden and UpdateBuffer has nothing to fill. The AR and ADSR factories chain AddPoint calls
 * to build common shapes, and Mult returns a scaled copy.
 */
package com.jalnovio.musicpa.synthesis.generators;

import com.jalnovio.base.PointD;

import java.util.Arrays;
import java.util.Comparator;

public class Envelope extends UnitGenerator
{
	public PointD[] Points = new PointD[0];
	
	private int mBufferSize = 1;
	
	public Envelope(int bufferSize)
	{
		super(1, 0);
		
		mBufferSize = bufferSize;
		
		// With only this point, GetValue returns 0 at every position.
		AddPoint(0.0, 0.0);
	}
	
	public Envelope(int bufferSize, double magStart, double magnitude)
	{
		super(1, 0);
		
		mBufferSize = bufferSize;
		
		Points = new PointD[] { new PointD(0.0, magStart), new PointD(bufferSize, magnitude) };
	}
	
	public Envelope(Envelope other)
	{
		super(1, 0);
		mBufferSize = other.mBufferSize;
		// Only the array is cloned, but Mult writes new PointD objects into the copy, so the
		// source keeps its own points.
		Points = other.Points.clone();
	}
	
	public Envelope Mult(final double scale)
	{
		Envelope copy = new Envelope(this);
		for (int i = 0; i < Points.length; i++)
		{
			copy.Points[i] = new PointD(Points[i].x, Points[i].y * scale);
		}
		return copy;
	}
	
	public void AddPoint(double sampleIdx, double magnitude)
	{
		// A point is skipped when it equals the current last element, which after sorting is the
		// point with the largest x.
		if (Points.length <= 0 || ! Points[Points.length-1].equals(new PointD(sampleIdx, magnitude)))
		{
			Points = Arrays.copyOf(Points, Points.length + 1);
			Points[Points.length - 1] = new PointD(sampleIdx, magnitude);
			// Sorting objects is stable here, so points with equal x keep the order they were
			// added in.
			Arrays.sort(Points, new Comparator<PointD>() {
		        @Override
		        public int compare(PointD lhs, PointD rhs) {
		            return Double.valueOf(lhs.x).compareTo(rhs.x);
		        }
		    });
		}
	}
	
	public PointD getPoint(int index)
	{
		return Points[index];
	}
	
	public static Envelope AR(double attackLevel, double releaseStart)
	{
		// For example, AR(1, 0.5) rises from 0 at x 0 to 1 at x 0.5 and falls back to 0 at x 1, so
		// GetValue(0.25) gives 0.5.
		return AR(0.0, attackLevel, releaseStart, 1.0);
	}
	
	public static Envelope AR(double attackStart, double attackLevel, double releaseStart, double releaseEnd)
	{	
		Envelope env = new Envelope(1); 
		env.AddPoint(0.0, 0.0);
		env.AddPoint(attackStart, 0.0);
		env.AddPoint(releaseStart, attackLevel);
		env.AddPoint(releaseEnd, 0.0);
		
		return env;
	}
	
	public static Envelope ADSR(double horScale, double attackLevel, double decayStart, double decayLevel, double sustainStart, double sustainLevel, double releaseStart)
	{
		return ADSR(horScale, 0.0, attackLevel, decayStart, decayLevel, sustainStart, sustainLevel, releaseStart, 1.0);
	}
	
	public static Envelope ADSR(double horScale, double attackStart, double attackLevel, double decayStart, double decayLevel, double sustainStart, double sustainLevel, double releaseStart, double releaseEnd)
	{	
		Envelope env = new Envelope(1);
		env.AddPoint(0.0, 0.0);
		env.AddPoint(horScale * attackStart, 0.0);
		env.AddPoint(horScale * decayStart, attackLevel);
		env.AddPoint(horScale * sustainStart, decayLevel);
		env.AddPoint(horScale * releaseStart, sustainLevel);
		env.AddPoint(horScale * releaseEnd, 0.0);
		
		return env;
	}
	@Override
	public double GetValue(int channel, double pos)
	{
		if (Points.length == 1)
		{
			return Points[0].y;
		}
		else
		{
			for (int i = 0; i < Points.length - 1; i++)
			{
				// The test is half-open, so a zero-width segment from two points sharing an x
				// never matches, and Lerp never divides by zero.
				if (pos >= Points[i].x && pos < Points[i+1].x)
					return Lerp(Points[i], pos, Points[i + 1]);
			}
			// Positions before the first point, or at or past the last x, give 0. A ramp from the
			// second constructor therefore reads 0 at bufferSize, not magnitude.
			return 0;
		}
	}
	
	private double Lerp(PointD point1, double pos, PointD point2)
	{
		return point1.y + ((pos - point1.x) / (point2.x - point1.x)) * (point2.y - point1.y);
	}

	@Override
	protected void UpdateBuffer() { }
}
