/*
 * Lists MIDI programs as readable labels for an ArrayAdapter. Each enum name is split on
 * underscores into capitalized words, and a percussion entry is optionally appended last, so its
 * index equals programs.length.
 */
package com.jalnovio.musicpa.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.leff.midi.event.ProgramChange;
import com.britevio.musicpa.R;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class MidiProgramAdapter extends ArrayAdapter<CharSequence> {

	public MidiProgramAdapter(Context context, int textViewResourceId,
			ProgramChange.MidiProgram[] programs, boolean addDrums) {
		// Labels must be built in a static helper because they are needed before the super call.
		super(context, textViewResourceId, convertValues(context, programs, addDrums));
	}

	private static CharSequence[] convertValues(Context context, ProgramChange.MidiProgram[] programs, boolean addDrums) {
		ArrayList<CharSequence> values = new ArrayList<CharSequence>();
		
		for (ProgramChange.MidiProgram prog : programs) {
			values.add(toPascalCase(prog.toString()));
		}
		
		if (addDrums) values.add(context.getString(R.string.percussion_channel));
		
		CharSequence[] retval = new CharSequence[values.size()];
		
		values.toArray(retval);
		
		return retval;
	}
	
    /**
     * Example: "ACOUSTIC_GRAND_PIANO" becomes "Acoustic Grand Piano". Every underscore-separated
     * piece must be non-empty, since substring(0, 1) throws on an empty piece such as one from a
     * leading or double underscore.
     */
    public static String toPascalCase(CharSequence text) {
        String[] elems = text.toString().split("_");
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < elems.length; ++i) {
            String elem = elems[i];
            
            if (i != 0) sb.append(" ");
            // Locale.ENGLISH keeps casing the same on every device locale.
            sb.append(elem.substring(0, 1).toUpperCase(Locale.ENGLISH));
            sb.append(elem.substring(1).toLowerCase(Locale.ENGLISH));
        }
        
        return sb.toString();
    }
}
