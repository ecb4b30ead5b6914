package com.jalnovio.musicpa.data;

import android.util.Pair;

import com.jalnovio.musicpa.data.io.WavFileIn;
import com.jalnovio.musicpa.data.io.WavFileOut;
import com.britevio.musicpa.Settings;
import com.britevio.musicpa.Settings.Instrument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Each sample set lives in its own subfolder of Library.DbSamplesPath, named "<Instrument>_<n>".
 * Its description.txt holds "instrument=", "id=" and one "frequency=wav file name" line per
 * sample.
 */
public class SamplesDb {

	public class SamplesInfo {
		public Instrument			Type;
		public String				SoundId;
		public File					SamplesPath;
		public ArrayList<Pair<Float, String>>	WavFiles	= null;

		public SamplesInfo(Instrument type, String soundId) {
			super();
			this.Type = type;
			// Creates a fresh folder on disk right away. A null soundId falls back to that
			// folder's name.
			this.SamplesPath = nextAvailableFolder(this.Type);
			this.SamplesPath.mkdirs();
			this.SoundId = soundId == null ? this.SamplesPath.getName() : soundId;
			this.WavFiles = new ArrayList<Pair<Float, String>>();
		}

		public SamplesInfo(String instrumentId, String soundId, String description, File path,
		        ArrayList<Pair<Float, String>> waveFiles) {
			super();
			// Instrument.valueOf throws for an unknown name. readSamples catches this and treats
			// the folder as invalid.
			this.Type = Instrument.valueOf(instrumentId);
			this.SoundId = soundId;
			this.SamplesPath = path;
			this.WavFiles = waveFiles;
		}
	}

	private boolean					mWriteable	= false;
	public ArrayList<SamplesInfo>	Samples		= new ArrayList<SamplesInfo>();

	public boolean isWriteable() {
		return this.mWriteable;
	}

	/**
	 * Constructor
	 * 
	 * @param cleanUpIfNeeded
	 *            Indicates whether the database needs to be cleaned up
	 */
	public SamplesDb(boolean cleanUpIfNeeded) {
		// get available subfolders
		String[] subFolders = Library.DbSamplesPath.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return (new File(dir, filename).isDirectory());
			}
		});
		// list returns null when the path is not a readable directory. The db then stays empty and
		// not writeable.
		if (subFolders != null) {
			this.mWriteable = true;
			ArrayList<File> toDel = new ArrayList<File>();
			HashMap<Instrument, Integer> maxCount = new HashMap<Instrument, Integer>();
			for (Instrument instrType : Instrument.values()) {
				// The free version loads only the first readable folder per instrument. Further
				// valid folders are skipped but never deleted.
				maxCount.put(instrType, Settings.isFreeVersion() ? 1 : Integer.MAX_VALUE);
			}
			for (String folderName : subFolders) {
				File folder = new File(Library.DbSamplesPath, folderName);
				String[] specFiles = folder.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return (filename.equals("description.txt"));
					}
				});

				// A folder without exactly one description.txt, or one that fails to parse, is
				// queued for deletion. It is only removed when cleanUpIfNeeded is set.
				if ((specFiles == null) || (specFiles.length != 1)) {
					toDel.add(folder);
				} else {
					// read samples
					SamplesInfo samples = readSamples(folder);
					if (samples != null) {
						boolean validTypeCount = (maxCount.get(samples.Type) >= 1);
						if (validTypeCount == true) {
							maxCount.put(samples.Type, maxCount.get(samples.Type) - 1);
							this.Samples.add(samples);
						}
					} else {
						toDel.add(folder);
					}
				}
			}

			// make sure that we delete files from disk that were unreadable
			if (cleanUpIfNeeded == true) {
				for (File del : toDel) {
					deleteRecursively(del);
				}
			}
		}
	}

	/**
	 * Constructor
	 */
	public SamplesDb() {
		this(false);
	}

	/**
	 * Delete a file or folder including all its contents
	 * 
	 * @param path
	 *            The file or folder to delete
	 * @return
	 *         TRUE if deleting has succeeded, FALSE otherwise
	 */
	boolean deleteRecursively(File path) {
		// Contents are deleted first because File.delete fails on a non-empty folder. Deletion
		// goes on after a failure and returns false if any step failed.
		boolean success = true;
		if (path.isDirectory()) {
			for (File file : path.listFiles())
				success &= deleteRecursively(file);
		}
		success &= path.delete();
		return success;
	}

	/**
	 * Adds an empty samples folder to the database
	 * 
	 * @param instrument
	 *            Instrument to which the samples should belong
	 * @param id
	 *            Unique Id for the samples folder
	 * @return The new info that represents the added samples folder
	 */
	public SamplesInfo addEmptySamples(Instrument instrument, String id) {
		// The folder already exists once info is built. If the description write fails, null is
		// returned and the info is not added to Samples.
		SamplesInfo info = new SamplesInfo(instrument, id);

		// add the samples to the db
		try {
			// write description file
			writeDescription(info);

			// add samples info
			this.Samples.add(info);
		} catch (IOException e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}

	/**
	 * Adds one PCM buffer to the samples
	 * 
	 * @param instrument
	 *            The instrument to which the samples belong
	 * @param soundId
	 *            Unique ID for the samples
	 * @param freq
	 *            Frequency of pcm samples
	 * @param sampleRate
	 *            Sample rate of pcm samples
	 * @param pcmBuffer
	 *            PCM samples
	 * @param pcmUsedLength
	 *            Number of used samples in the PCM buffer
	 */
	public void addSamples(Instrument instrument, String soundId, float freq, int sampleRate, short[] pcmBuffer,
	        int pcmUsedLength) {
		// An unknown instrument and id pair gets a new folder. Otherwise the buffer is appended to
		// the existing set.
		SamplesInfo curInfo = findById(instrument, soundId);
		// add it to the db
		if (curInfo == null) {
			curInfo = new SamplesInfo(instrument, soundId);
			addNewSamples(curInfo, freq, sampleRate, pcmBuffer, pcmUsedLength);
			this.Samples.add(curInfo);
		} else
			addNewSamples(curInfo, freq, sampleRate, pcmBuffer, pcmUsedLength);
	}

	public SamplesInfo findById(Instrument instrument, String soundId) {
		for (SamplesInfo info : this.Samples) {
			if (info.Type.equals(instrument) && info.SoundId.equals(soundId)) {
				return info;
			}
		}
		return null;
	}

	public SamplesInfo findById(InstrumentSound sound) {
		return findById(sound.getType(), sound.getSoundID());
	}

	public boolean deleteSamples(SamplesInfo info, int index) {
		boolean retVal = false;
		try {
			// The index must be in range; IndexOutOfBoundsException is not caught. If the
			// description rewrite fails, the stale line is dropped on the next load because its
			// wav file no longer exists.
			File sample = new File(info.SamplesPath, info.WavFiles.get(index).second);
			if (sample.exists()) sample.delete();
			info.WavFiles.remove(index);
			writeDescription(info);
			retVal = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Add a PCM buffer to the samples db
	 * 
	 * @param info
	 *            The info in the db to which the pcm buffer needs to be added
	 * @param freq
	 *            The frequency of the PCM sample
	 * @param sampleRate
	 *            The sample rate of the PCM sample
	 * @param pcmBuffer
	 *            The PCM buffer
	 * @param pcmUsedLength
	 *            Number of used samples in the PCM buffer
	 * @return
	 *         TRUE if write in db of samples has succeeded, FALSE otherwise
	 */
	private boolean addNewSamples(SamplesInfo info, float freq, int sampleRate, short[] pcmBuffer, int pcmUsedLength) {
		boolean retval = false;

		// determine path
		if (info.SamplesPath == null) {
			// A folder is only assigned here when the info has none.
			info.SamplesPath = nextAvailableFolder(info.Type);
		}

		info.SamplesPath.mkdirs();

		// get file name
		File wavFile = new File(info.SamplesPath, nextAvailableWavFile(info.SamplesPath));

		// write wav to the file
		try {
			WavFileOut.write(wavFile,
			        false,
			        sampleRate,
			        pcmBuffer,
			        pcmUsedLength);

			// add to the info
			info.WavFiles.add(new Pair<Float, String>(freq, wavFile.getName()));

			// write description file
			writeDescription(info);
			retval = true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	private String nextAvailableWavFile(File path) {
		Integer idx = 0;
		String filename = idx.toString() + ".wav";
		while ((new File(path, filename)).exists()) {
			idx++;
			filename = idx.toString() + ".wav";
		}
		return filename;
	}

	/**
	 * Rewrites the whole file, so the in-memory list is the only source for its contents.
	 */
	private void writeDescription(SamplesInfo info) throws IOException {
		// write description file
		Writer output = new BufferedWriter(new FileWriter(new File(info.SamplesPath, "description.txt")));
		output.append("instrument=" + info.Type.toString() + "\n");
		output.append("id=" + info.SoundId + "\n");
		for (Pair<Float, String> file : info.WavFiles) {
			output.append(file.first + "=" + file.second + "\n");
		}
		output.close();
	}

	/**
	 * Gets the next available folder for an instrument
	 * 
	 * @param instr
	 *            The instrument
	 * @return The next available folder
	 */
	private File nextAvailableFolder(Instrument instr) {
		// Finds the lowest n for which no entry "<Instrument>_n" exists. Plain files count too, so
		// a file with that name also blocks n.
		String subpathName = instr.toString() + "_";
		File retPath = null;
		if (Library.DbSamplesPath.list() == null) {
			retPath = new File(Library.DbSamplesPath, subpathName + "0");
		} else {
			int i = 0;
			ArrayList<String> existingFiles = new ArrayList<String>(Arrays.asList(Library.DbSamplesPath.list()));
			while (existingFiles.contains(subpathName + i)) {
				i++;
			}
			retPath = new File(Library.DbSamplesPath, subpathName + i);
		}
		return retPath;
	}

	/**
	 * Read the samples that are stored in the subfolder of the database
	 * 
	 * @param samplesPath
	 *            The subfolder of the database
	 * @return New samples info, or NULL if invalid samples
	 */
	@SuppressWarnings("resource")
	private SamplesInfo readSamples(File samplesPath) {
		Scanner in = null;
		try {
			in = new Scanner(new FileReader(new File(samplesPath, "description.txt")));
			String instrumentId = null, soundId = null, description = null;
			ArrayList<Pair<Float, String>> waveFiles = new ArrayList<Pair<Float, String>>();
			while (in.hasNextLine()) {
				String line = in.nextLine();
				// The substring offsets 11, 3 and 12 equal the lengths of the matching prefixes.
				if (line.startsWith("instrument=")) {
					instrumentId = line.substring(11);
				} else if (line.startsWith("id=")) {
					soundId = line.substring(3);
				} else if (line.startsWith("description=")) {
					description = line.substring(12);
				} else if (line.contains("=")) {
					String[] elems = line.split("=");
					Float freq = Float.valueOf(elems[0]);
					// Entries whose wav file is missing are dropped silently.
					if ((new File(samplesPath, elems[1])).exists())
						waveFiles.add(new Pair<Float, String>(freq, elems[1]));
				}
			}

			// A set is valid only with an instrument, an id and at least one existing wav file.
			// Otherwise null is returned and the folder counts as unreadable.
			if ((instrumentId != null) && (soundId != null) && (waveFiles.size() > 0)) {
				try {
					in.close();
					return new SamplesInfo(instrumentId, soundId, description, samplesPath, waveFiles);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (RuntimeException e2) {
			e2.printStackTrace();
		} finally {
			if (in != null)
				in.close();
		}
		return null;
	}

	public void changeFrequency(SamplesInfo info, Integer index, float frequency) {
		// An out-of-range index leaves everything unchanged.
		if ((index >= 0) && (index < info.WavFiles.size())) {
			Pair<Float, String> pair = info.WavFiles.get(index);
			info.WavFiles.set(index, new Pair<Float, String>(frequency, pair.second));
			try {
				writeDescription(info);
			} catch (IOException e) {
				e.printStackTrace();
				info.WavFiles.set(index, pair);
			}
		}
	}

	public ArrayList<SamplesInfo> getSamples(Instrument instrumentType) {
		ArrayList<SamplesInfo> retval = new ArrayList<SamplesInfo>();
		for (SamplesInfo sample : this.Samples) {
			if (sample.Type.equals(instrumentType)) {
				retval.add(sample);
			}
		}
		return retval;
	}

	public boolean truncate(SamplesInfo samples, Integer index, int startPcmIndex, int stopPcmIndex) {
		boolean retval = false;
		File file = new File(samples.SamplesPath, samples.WavFiles.get(index).second);
		try {
			WavFileIn wavFile = new WavFileIn(file);
			short[] pcm;
			try {
				pcm = wavFile.getSamples(0);
			} finally {
				wavFile.Close();
			}

			// check boundaries
			if (startPcmIndex < 0)
				startPcmIndex = 0;
			// Both indices are clamped and the range is inclusive, so start 100 and stop 199 keep
			// 100 samples. Nothing is written when stop is not above start.
			if (stopPcmIndex >= pcm.length)
				stopPcmIndex = pcm.length - 1;

			// change file
			if (stopPcmIndex > startPcmIndex) {
				short[] newPcm = new short[stopPcmIndex - startPcmIndex + 1];
				System.arraycopy(pcm, startPcmIndex, newPcm, 0, newPcm.length);
				// Overwrites the original file and keeps its sample rate.
				WavFileOut.write(file, false, wavFile.getSampleRate(), newPcm, newPcm.length);
				retval = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retval;
	}
}
