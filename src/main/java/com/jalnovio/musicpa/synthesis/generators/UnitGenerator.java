/*
 * Node of a pull-based signal graph: each generator owns per-channel output buffers, a list of
 * inputs and listeners to notify. Adding an input makes this node listen to it, so invalidation
 * climbs from inputs to dependents. validate then refreshes depth-first, inputs before this node's
 * UpdateBuffer. Callers should validate before reading buffers.
 */
package com.jalnovio.musicpa.synthesis.generators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class UnitGenerator implements InvalidListener
{
	protected ArrayList<UnitGenerator> Inputs = new ArrayList<UnitGenerator>();
	protected ArrayList<double[]> Channels = new ArrayList<double[]>();
	
	protected boolean mInvalid = true; 
	
	private ArrayList<InvalidListener> mListeners = new ArrayList<InvalidListener>();
	
	public UnitGenerator(int channels, int bufferSize)
	{
		for (int i = 0; i < channels; i++)
		{
			Channels.add(new double[bufferSize]);
		}
	}
	
	public UnitGenerator(double[] output)
	{
		// The array is kept by reference, so writes from either side are shared.
		Channels.add(output);
	}
	
	public int getBufferSize()
	{
		return Channels.get(0).length;
	}
	
	@Override
	public void onInputInvalidated()
	{
		invalidate();
	}
	
	public void invalidate()
	{
		// Only a valid node notifies its listeners, so repeated invalidations stop at nodes that
		// are already dirty.
		if (!mInvalid)
		{
			mInvalid = true;
			for (InvalidListener listener : mListeners)
				listener.onInputInvalidated();
		}
		
	}
	
	public void addInvalidListener(InvalidListener listener)
	{
		mListeners.add(listener);
	}
	
	public void removeInvalidListener(InvalidListener listener)
	{
		mListeners.remove(listener);
	}
	
	public void validate()
	{
		if (mInvalid)
		{
			for (UnitGenerator ug : Inputs)
			{
				ug.validate();
			}
			UpdateBuffer();
			mInvalid = false;
		}
	}
	
	
	public static <T extends Object & Comparable<? super T>> T max(Collection<? extends T> collection)
	{
		Iterator<? extends T> it = collection.iterator();
		// An empty collection makes it.next() throw NoSuchElementException. On ties, the earliest
		// element is kept.
		T max = it.next();
		
		while (it.hasNext())
		{
			T next = it.next();
			
			if (max.compareTo(next) < 0)
			{
				max = next;
			}
		}
		return max;
	}
	
	public <T extends UnitGenerator> ArrayList<T> FindInputs(Class<T> type)
	{
		ArrayList<T> retval = new ArrayList<T>();
		
		for (UnitGenerator ug : Inputs)
		{
			if (type.isInstance(ug))
				retval.add(type.cast(ug));
			// Depth-first: each match comes before its own inputs, and a node reachable by two
			// paths is listed twice.
			retval.addAll(ug.FindInputs(type));
		}
		
		return retval;
	}
	
	public void addInput(UnitGenerator input)
	{
		Inputs.add(input);
		input.addInvalidListener(this);
		invalidate();
	}
	
	public void removeInput(UnitGenerator input)
	{
		Inputs.remove(input);
		input.removeInvalidListener(this);
		invalidate();
	}
	
	public void removeInputs()
	{
		// iterate over a copy, removeInput modifies Inputs
		for (UnitGenerator input : new ArrayList<UnitGenerator>(Inputs))
			removeInput(input);
	}
	protected abstract void UpdateBuffer();
	
	public double GetValue(int channel, double pos)
	{
		double[] buffer = AccessOutputBuffer(channel);
		// With a buffer of length 4: pos 5 reads entry 1, and pos 5.5 blends entries 1 and 2. Pos
		// 3.5 returns entry 3, because Lerp clamps instead of wrapping to entry 0. A negative pos
		// such as -1 indexes -1 and throws.
		return (int)pos == pos ? buffer[(int)pos % buffer.length] : Lerp(buffer, pos % buffer.length);
	}
	
	public double GetValue(double pos)
	{
		return GetValue(0, pos);
	}
	public double[] AccessOutputBuffer()
	{
		return AccessOutputBuffer(0);
	}
	
	public double[] AccessOutputBuffer(int channel)
	{
		return Channels.get(channel);
	}
	
	public UnitGenerator AccessInput(int i)
	{
		if (i >= 0 && i < Inputs.size())
			return Inputs.get(i);
		else
			return null;
	}
	
	protected static double Lerp(double[] data, double index)
	{
		int i = (int)index;
		int j = Math.min(data.length-1, i+1);
		double factor = index-i;
		return data[i] + factor * (data[j] - data[i]);  
	}
}
