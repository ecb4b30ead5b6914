/*
 * Callback through which a generator learns that one of its inputs changed.
 */
package com.jalnovio.musicpa.synthesis.generators;

public interface InvalidListener
{
	void onInputInvalidated();
}
