/*
 * Holds app-wide preferences in static fields and mirrors them into a private SharedPreferences
 * file named "Settings". setContext stores a context and loads every saved value, falling back to
 * built-in defaults for keys that are absent. Until it is called, getters return the field
 * initialisers and setters change memory only, because both reading and writing are skipped while
 * the context is null. Each setter writes only when its value actually changes, and then rewrites
 * the whole set of keys at once. The static converters turn instrument scale factors into dp sizes
 * for keyboard keys and guitar frets.
 */
package com.britevio.musicpa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.jalnovio.base.BaseUtils;

public class Settings{
    
    /**
     * Linear in the scale: 1.0 gives a 50 dp white key, 0.8 gives 40 dp.
     */
    public static float InstrumentScaleToWhiteKeyWidthInDp(float instrumentScaleX)
    {
        return 50.0F * instrumentScaleX;
    }
    public static float InstrumentScaleToWhiteKeyHeightInDp(float instrumentScaleY)
    {
        return 180.0F * instrumentScaleY;
    }
    /**
     * Frets follow the same pattern: scale 1.0 gives 70 dp by 32 dp, and 1.5 gives 105 dp by 48
     * dp.
     */
    public static float InstrumentScaleToFretWidthInDp(float instrumentScaleX)
    {
        return 70.0F * instrumentScaleX;
    }
    public static float InstrumentScaleToFretHeightInDp(float instrumentScaleY)
    {
        return 32.0F * instrumentScaleY;
    }
	private static final boolean mDeveloperMode = false;  

    /**
     * Its ordinal, read from the KeyboardSize key, serves only as a fallback X scale through
     * LegacySizeToScaleX; nothing writes it back.
     */
    public static enum KeyboardSize{
        Smallest, Small, Medium, Large, Largest
    }
	
	/**
	 * Stored by ordinal, so reordering or inserting constants changes what saved values mean.
	 */
	public static enum SoundEngine{
		AudioTrack, SoundPool
	}
	
	/**
	 * Instrument is not persisted by this class.
	 */
	public static enum Instrument{
		Keyboard, Guitar, BassGuitar, Drums, Custom1, Text
	}

	private static float mInstrumentScaleX = 1.0F;
	private static float mInstrumentScaleY = 1.0F;
	private static boolean mUseFlats = false;	
	private static boolean mIsLeftHandedInstrument = false;
	private static boolean mAutoCorrectFreePlay = false;
	private static boolean mGlissando = true;
	private static int mMicrophoneThreshold = 29;
	/**
	 * Stays null until setContext runs; while null, preferences are neither read nor written and
	 * the no-argument isFreeVersion returns false.
	 */
	private static Context mPersistencyContext = null;
	private static int mSheetMusicScale = 4;
	private static boolean mMidiHasNoNoteOff = false;
	private static String mDefaultComposer = null;
	private static SoundEngine mSoundEngine = SoundEngine.AudioTrack;
	
	private static void ReadPersistency(){
		if(mPersistencyContext != null){
			SharedPreferences prefs = mPersistencyContext.getSharedPreferences(
	      	 	      "Settings", Context.MODE_PRIVATE);
			// old legacy
			KeyboardSize keyboardSize =  KeyboardSize.values()[prefs.getInt("KeyboardSize", 2)];
     	   	// The KeyboardSize value (default 2, Medium) only matters when no InstrumentScaleX is
     	   	// stored; for example, a stored KeyboardSize of 0 with no scale yields 0.6. That
     	   	// stored int must be a valid ordinal from 0 to 4.
     	   	mInstrumentScaleX = prefs.getFloat("InstrumentScaleX", LegacySizeToScaleX(keyboardSize));
			mInstrumentScaleY = prefs.getFloat("InstrumentScaleY", 1.0F);
     	   	mUseFlats = prefs.getBoolean("UseFlats", false);
     	   	mIsLeftHandedInstrument = prefs.getBoolean("LeftHanded", false);
     	   	mGlissando = prefs.getBoolean("Glissando", true);
     	   	mAutoCorrectFreePlay = prefs.getBoolean("AutoCorrectFreePlay", false);
     	   	mMicrophoneThreshold = prefs.getInt("MicrophoneThreshold", 29);
     	   	mSheetMusicScale = prefs.getInt("SheetMusicScale", 4);
     	   	// Ordinal lookup: 0 is AudioTrack and 1 is SoundPool, so the stored value must stay in
     	   	// that range.
     	   	mSoundEngine = SoundEngine.values()[prefs.getInt("SoundEngine", 0)];
     	   	mDefaultComposer = prefs.getString("Composer", null);
     	   	mMidiHasNoNoteOff = prefs.getBoolean("MidiHasNoNoteOff", false);
		}
	}
	
    /**
     * Maps the five sizes linearly from 0.6 to 1.4 in steps of 0.2, with Medium at 1.0.
     */
    private static float LegacySizeToScaleX(KeyboardSize keyboardSize){
    	float result = 1.0f;
    	
    	switch (keyboardSize){
    		case Smallest:
        	{
        		result = 0.6f;
    		}
    		break;
			case Small:
        	{
        		result = 0.8f;
    		}
    		break;
			case Medium:
        	{
        		result = 1.0f;
    		}
    		break;
			case Large:
        	{
        		result = 1.2f;
    		}
    		break;
			case Largest:
        	{
        		result = 1.4f;
    		}
    		break;
    	}
    	
    	return result;
    }
	/**
	 * Rewrites every key from the current fields, not just the one that changed, and commit()
	 * writes synchronously on the calling thread. KeyboardSize is never written, so once a save
	 * has happened the stored InstrumentScaleX takes precedence on the next read.
	 */
	private static void writePersistency(){
		if(mPersistencyContext != null){
		    SharedPreferences prefs = mPersistencyContext.getSharedPreferences(
		      	      "Settings", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = prefs.edit();
		   	editor.putFloat("InstrumentScaleX", getInstrumentScaleX());
		   	editor.putFloat("InstrumentScaleY", getInstrumentScaleY());
			editor.putBoolean("UseFlats", mUseFlats);
			editor.putBoolean("LeftHanded", mIsLeftHandedInstrument);
			editor.putBoolean("Glissando", mGlissando);
			editor.putBoolean("AutoCorrectFreePlay", mAutoCorrectFreePlay);
			editor.putInt("MicrophoneThreshold", mMicrophoneThreshold);
			editor.putInt("SheetMusicScale", mSheetMusicScale);
			// Putting a null string removes the Composer key, so a null composer reads back as the
			// null default.
			editor.putString("Composer", mDefaultComposer);
			editor.putInt("SoundEngine", mSoundEngine.ordinal());
			editor.putBoolean("MidiHasNoNoteOff", mMidiHasNoNoteOff);
		    editor.commit();
		}
	}
	
	public static float getInstrumentScaleX(){
		return mInstrumentScaleX;
	}
	
	public static void setInstrumentScaleX(float scale){
		// Exact float comparison: any difference, however small, triggers a full write.
		if(scale != mInstrumentScaleX){
			mInstrumentScaleX = scale;
			writePersistency();
		}
	}
	
	public static void setInstrumentScaleY(float scale){
		if(scale != mInstrumentScaleY){
			mInstrumentScaleY = scale;
			writePersistency();
		}
	}
	
	public static float getInstrumentScaleY(){
		return mInstrumentScaleY;		
	}

	/**
	 * Overwrites all persisted fields from storage or defaults, which discards any values set
	 * before a context existed.
	 */
	public static void setContext(Context ctx){
		mPersistencyContext = ctx;
		ReadPersistency();
	}
	
	public static boolean IsLeftHandedInstrument(){
		return mIsLeftHandedInstrument;		
	}
	
	public static void setIsLeftHandedInstrument(boolean leftHanded){
		if(mIsLeftHandedInstrument != leftHanded){		
			mIsLeftHandedInstrument = leftHanded;
			writePersistency();
		}
	}

	public static boolean IsGlissando(){
		return mGlissando;		
	}
	
	public static void setGlissando(boolean glissando){
		if(mGlissando != glissando){		
			mGlissando = glissando;
			writePersistency();
		}
	}
	
	public static SoundEngine getSoundEngine(){
		return mSoundEngine;
	}
	
	public static void setSoundEngine(SoundEngine soundEngine){
		if(mSoundEngine != soundEngine){		
			mSoundEngine = soundEngine;
			writePersistency();
		}
	}

	public static int getMicrophoneThreshold(){
		return mMicrophoneThreshold;
	}
	
	public static void setMicrophoneThreshold(int threshold){
		if(mMicrophoneThreshold != threshold){		
			mMicrophoneThreshold = threshold;
			writePersistency();
		}
	}
	
	public static boolean getAutoCorrectFreePlay(){
		return mAutoCorrectFreePlay;
	}
	
	public static void setAutoCorrectFreePlay(boolean autoCorrect){
		if(mAutoCorrectFreePlay != autoCorrect){
			mAutoCorrectFreePlay = autoCorrect;
			writePersistency();
		}
	}
	
	public static int getSheetMusicScale(){
		return mSheetMusicScale;
	}
	
	public static void setSheetMusicScale(int scale){
		if(mSheetMusicScale != scale){
			mSheetMusicScale = scale;
			writePersistency();
		}
	}
		
	/**
	 * Fixed at four and not stored in preferences.
	 */
	public static int getNumberOfOctaves(){
		return 4;
	}

	public static boolean UseFlats(){
		return mUseFlats;
	}
	
	public static void setUseFlats(boolean useFlats){
		if(mUseFlats != useFlats){
			mUseFlats = useFlats;
			writePersistency();
		}
	}
	
	public static String getDefaultComposer(){
		return mDefaultComposer;
	}
	
	public static void setDefaultComposer(String composer){
		if(!BaseUtils.StringEquals(mDefaultComposer, composer)){
			mDefaultComposer = composer;
			writePersistency();
		}
	}

	/**
	 * Without a context this reports false, i.e. the full version; with one, it delegates to the
	 * package-name check.
	 */
	public static boolean isFreeVersion(){
    	return  (mPersistencyContext == null) ? false : isFreeVersion(mPersistencyContext); 
	}
    
    /**
     * Any package name other than com.britevio.musicpa counts as the free build; the PackageInfo
     * overload applies the same test.
     */
    public static boolean isFreeVersion(Context context){
    	return !context.getPackageName().equals("com.britevio.musicpa");
    }
    
	public static boolean isFreeVersion(PackageInfo packageInfo){
		return  !packageInfo.packageName.equals("com.britevio.musicpa");
	}

	public static boolean isDeveloperMode(){
		return mDeveloperMode;
	}

    /**
     * Read and written under the MidiHasNoNoteOff key.
     */
    public static boolean MidiInputHasNoNoteoff(){
		return mMidiHasNoNoteOff;
    }

    public static void SetMidiHasNoNoteOff(boolean midiHasNoNoteOff){
    	if(mMidiHasNoNoteOff != midiHasNoNoteOff){    		    	
	  		mMidiHasNoNoteOff = midiHasNoNoteOff;
	  		writePersistency();
    	}
    }
}
