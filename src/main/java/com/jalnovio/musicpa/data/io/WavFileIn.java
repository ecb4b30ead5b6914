package com.jalnovio.musicpa.data.io;

import android.content.res.AssetFileDescriptor;

import com.jalnovio.musicpa.interfaces.IReadAudio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Class: WavFileIn
 *  This class provides read functionality for Microsoft WAV-format
 *  audio files.
 *
 *   Major Functions:
 *			Open - Reads the header of the given stream and prepares the object
 *				 to extract audio data from it. Returns an empty string on
 *				 success, otherwise an error description.
 *			Close - Closes the internal file input stream, if it's open.
 *			GetNextSample_ByteArray - Retrieves the bytes of the next audio sample.
 *			GetNextSampleAs8Bit / GetNextSampleAs16Bit - Retrieve the next audio
 *				 sample, scaled to 8 or 16 bits.
 *			getAllSamplesByte / getSamples - Return all remaining audio data of
 *				 the requested channel as bytes or 16-bit values.
 *			SeekToAudioDataStart / SeekToAudioSample - Reposition the stream on
 *				 the audio data.
 *			FormatMatches - Compares channel count, sample rate and bit depth
 *				 with another WavFileIn object.
 *			GetAudioFormat / getAudioFormat - Return the format info fields.
 *
 * Notes:
 *		o This code is not thread-safe. If multiple threads require access to
 *		  this code simultaneously, then the using code must protect this
 *		  object using a mutex or semaphore.
 *		o The header is expected to be the standard 44-byte PCM header.
 */
public class WavFileIn implements IReadAudio {
	// Start of audio data.
	private static short mDataStartPos = 44;
	// Number of bytes per audio sample.
	private short mBytesPerSample;
	// Number of bits per audio sample.
	private short mBitsPerSample;
	// Audio sample rate, in hertz.
	private int mSampleRateHz;
	// Number of channels (1 - mono, 2 - stereo, etc.) in the audio data.
	private byte mNumChannels;
	// Number of bytes per second of audio at the current settings.
	private int mBytesPerSec;
	// Input stream being used to read the audio data.
	private InputStream mFileStream;
	// First 4 bytes of the audio file's header as a string.
	private String mWAVHeader;
	// Third 4 bytes of the audio file's header as a string.
	private String mRIFFType;
	// Number of bytes in the audio file's data.
	private int mDataSizeBytes;
	// Number of samples not yet read.
	private int mNumSamplesRemaining;
	// Audio file length in bytes.
	private long mSizeInBytes;

	/**
	 * Creates a WavFileIn object from the specified asset. If the asset cannot be read,
	 * throws an IOException.
	 *
	 * @param  file Asset to be read as an audio source.
	 * @throws IOException If the asset cannot be opened or read, an exception is thrown.
	 */
	public WavFileIn(AssetFileDescriptor file) throws IOException {
		// Initialize the object.
		InitMembers();

		// Save file length.
		mSizeInBytes = file.getLength();

		// An empty string is the success value returned by Open.
		String errorMsg = "";
		// Attempt to open the file for read access.
		errorMsg = Open(file.createInputStream());

		// Open reports failure as a message instead of throwing; it is turned into an IOException
		// here.
		if (!errorMsg.equals("")) {
			Close();
			throw new IOException(errorMsg);
		}
	}

	/**
	 * Creates a WavFileIn object from the specified file, if the input file is a WAV formatted
	 * audio file. If the file cannot be opened for reading or if it is not
	 * formatted correctly,  throws an IOException.
	 *
	 * @param  pFilename File to be read as an audio source.
	 * @throws IOException If the file cannot be opened or read, or is not a WAV formatted audio file, an exception is thrown.
	 */
	public WavFileIn(File pFilename) throws IOException {
		String errorMsg;

		// Initialize the object.
		InitMembers();

		// Taken before the existence check. It is used later to derive the data size.
		mSizeInBytes = pFilename.length();

		// Check to make sure the file exists.
		if (!pFilename.exists()) {
			throw new IOException("File does not exist: " + pFilename.toString());
		}

		// verify that this file is a WAV file.
		if (!IsWaveFile(pFilename)) {
			throw new IOException("File is not a WAV file: " + pFilename.toString());
		}

		// Attempt to open the file for read access.
		errorMsg = Open(new FileInputStream(pFilename));
		// The stream opened above stays assigned to mFileStream on success. Close() releases it.
		if (!errorMsg.equals("")) {
			Close();
			throw new IOException(errorMsg);
		}
	}

	//===================
	// PUBLIC METHODS
	//===================

	/**
	 * Opens the specified stream as the current file for reading and reads the WAV header.
	 * If successful, the method returns an empty string. If reading the header fails, the
	 * message of that error is returned.
	 *
	 * If the method succeeded, then the WAV file's audio data is ready to be read.
	 * @param  newStream  File to read from.
	 * @return Error message if an error occurred or an empty string if no error occurred.
	 */
	public String Open(InputStream newStream) throws IOException {
		// Close the existing file stream, if it is currently open.
		if (mFileStream != null) {
			// Close the file stream.
			mFileStream.close();
			// Re-opening discards the previous stream before InitMembers resets every header
			// field.
			mFileStream = null;
		}

		// Initialize the object.
		InitMembers();

		// Set the file stream to be the specified object.
		mFileStream = newStream;

		// Create buffer for reading data.
		byte[] buffer;
		// Create a ByteBuffer that wraps the buffer and will be used to convert the data to short objects.
		ByteBuffer byteBuffer;
		String errorMsg = "";


		try {
			// Initialize buffer to the size of an integer.
			buffer = new byte[4];
			// Create a ByteBuffer that wraps the buffer and will be used to convert the data to short objects.
			byteBuffer = ByteBuffer.wrap(buffer);
			// WAV header fields are stored little-endian.
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			// Header fields are read in the fixed order of the 44-byte PCM header. Each read
			// advances the stream, so these calls must stay in this order.
			mFileStream.read(buffer, 0, buffer.length);		// Get "RIFF"
			mWAVHeader = new String(buffer);
			// The RIFF size is read only to skip past it.
			mFileStream.read(buffer, 0, buffer.length);		// Get file size

			mFileStream.read(buffer, 0, buffer.length);		// Get RIFF type
			mRIFFType = new String(buffer);

			// The "fmt " chunk ID and size are skipped. The format fields are assumed to follow
			// immediately.
			mFileStream.read(buffer, 0, buffer.length);		// Get "fmt "
			mFileStream.read(buffer, 0, buffer.length);		// Get size of "fmt "

			// Get Channels
			mFileStream.read(buffer, 0, 2);					// Get audio format
			// The channel count goes into bytes 2–3, while the audio format code sits in bytes
			// 0–1.
			mFileStream.read(buffer, 2, 2);					// Get channel count
			// Only the low byte of the little-endian 16-bit field is kept, and mNumChannels is a byte.
			mNumChannels = buffer[2];    // 1 (mono) or 2 (stereo)

			// Get sample rate.
			mFileStream.read(buffer, 0, buffer.length);		// Get sample rate
			// byteBuffer wraps buffer, so getInt sees the bytes just read.
			mSampleRateHz = byteBuffer.getInt(0);

			// Get bytes per second.
			mFileStream.read(buffer, 0, buffer.length);		// Get bytes per second
			mBytesPerSec = byteBuffer.getInt(0);

			// Two-byte fields are read into bytes 2–3 so that getShort(2) decodes them.
			mFileStream.read(buffer, 2, 2);					// Get word representing bytes per sample
			mBytesPerSample = byteBuffer.getShort(2);

			mFileStream.read(buffer, 2, 2);					// Get word representing bits per sample
			mBitsPerSample = byteBuffer.getShort(2);

			mFileStream.read(buffer, 0, buffer.length);		// Get "data" chunk header
			mFileStream.read(buffer, 0, buffer.length);		// Get size of data chunk
			mDataSizeBytes = byteBuffer.getInt(0);
			// Any mismatch is settled by the file length: the data size becomes length − 44. For
			// example, a 1080-byte file gives 1036.
			if (mDataSizeBytes != (getFileSizeBytes() - mDataStartPos)) {
				// Trust the file length rather than the header's data size.
				mDataSizeBytes = (int)(getFileSizeBytes() - mDataStartPos);
			}

			// getNumSamples divides by mBitsPerSample / 8. A header declaring fewer than 8 bits
			// throws ArithmeticException, which the catch below turns into the returned message.
			mNumSamplesRemaining = getNumSamples();
		} catch(Exception exc) {
			// Every failure, including runtime ones, is reported through the return value instead
			// of propagating.
			errorMsg = exc.getMessage();
		}
		return errorMsg;
	}

	/**
	 * Closes the file stream.
	 *
	 * @throws IOException If file closing throws an IOException, throw the same exception.
	 */
	public void Close() throws IOException {
		// Close the existing file stream, if it is currently open.
		if (mFileStream != null) {
			// Close the file stream.
			mFileStream.close();
			// Nulled so that a second Close() does nothing.
			mFileStream = null;
		}
	}

	/**
	 * Retrieves all of the audio sample data from the current file position
	 * to the end of the file. If the method fails, null is returned. If the method
	 * is successful, then the return value will be an array of bytes containing audio sample
	 * values. The samples are interleaved, if the audio data is stereo.
	 *
	 * @return If successful, the bytes have the audio samples in them, if successful, or null, if unsuccessful.
	 */
	private byte[] getAllSampleData() {
		// Reads mDataSizeBytes in one call from the current position. Any exception yields null
		// instead.
		byte[] audioSample;

		// Attempt to read the number of audio bytes specified by the file's header.
		try {
			// Create a buffer large enough to hold all of the audio bytes.
			audioSample = new byte[mDataSizeBytes];
			// Read all of the audio data from the file, at once.
			mFileStream.read(audioSample, 0, mDataSizeBytes);
			// Set the samples remaining to zero.
			mNumSamplesRemaining   = 0;
		}
		catch(Exception exc) {
			// Some type of exception occurred - return null.
			audioSample = null;
		}

		// The remaining count is already 0 here, whatever read() actually delivered.
		return audioSample;
	}

	/**
	 * Returns all the audio bytes left in the file that belong to the given channel,
	 * taking every mNumChannels-th byte starting at pChannel.
	 *
	 * @param  pChannel  Audio file channel to be read from.
	 * @return An array of audio bytes, or null if pChannel is not a valid channel or reading fails.
	 */
	public byte[] getAllSamplesByte(int pChannel) {
		byte[] sampleValues = null;
		byte[] allData;
		// Is pChannel a valid value?
		if (pChannel >= mNumChannels) {
			// No. Return null to indicate that reading samples failed.
			sampleValues = null;
		} else {
			// Yes. Read all sample values byte at time, it may have multiple channel data.
			allData = getAllSampleData();
			if (allData == null) {
				return null;
			}
			// Determine how much memory is needed to hold the requested samples.
			sampleValues = new byte[allData.length / mNumChannels];
			// Read the requested samples from the audio byte data.
			for (int i = 0; i < sampleValues.length; i++) {
				// Takes every mNumChannels-th byte. For example, stereo channel 1 gives bytes 1,
				// 3, 5 and so on. The step is in bytes, not in whole samples.
				sampleValues[i] = allData[i * mNumChannels + pChannel];
			}
		}

		return sampleValues;
	}

	/**
	 * Returns all the audio samples left in the file for the given channel as an array
	 * of 16-bit values. The data is interpreted as interleaved 16-bit samples.
	 *
	 * @param  pChannel  Audio file channel to be read from.
	 * @return An array of audio samples, or null if pChannel is not a valid channel or reading fails.
	 */
	@Override
	public short[] getSamples(int pChannel) {
		short[] sampleValues = null;

		// Is pChannel a valid value?
		if (pChannel >= mNumChannels) {
			// No. Return null to indicate that reading samples failed.
			sampleValues = null;
		} else {
			// Consumes the rest of the stream, leaving it at its end.
			byte[] sampleData = getAllSampleData();
			if (sampleData == null) {
				return null;
			}

			// Wrap new data array in a ByteBuffer.
			ByteBuffer bb = ByteBuffer.wrap(sampleData);
			// WAV samples are stored little-endian.
			bb.order(ByteOrder.LITTLE_ENDIAN);

			// Use ShortBuffer to read audio data 2 at a time.
			ShortBuffer sb = bb.asShortBuffer();

			// Create array to return.
			sampleValues = new short[sampleData.length / mNumChannels / 2];        // Sixteen bits per sample

			// Read the sample values from the byte array.
			for (int i = 0; i < sampleValues.length; i++) {
				// The index is in 16-bit units. For example, stereo channel 0 reads shorts 0, 2,
				// 4. Length example: 8000 bytes of stereo data gives 8000 / 2 / 2 = 2000 samples.
				sampleValues[i] = sb.get(i * mNumChannels + pChannel);
			}
		}

		return sampleValues;
	}

	/**
	 * Retrieves the bytes of the next audio sample in the WAV file, starting at
	 * the file's current read cursor position.
	 * @return Byte array of the sample's bytes.
	 * @throws IOException If the stream is not open or reading fails.
	 */
	public byte[] GetNextSample_ByteArray() throws IOException {
		byte[] audioSample;
		int numBytes;

		// Is the input stream open?
		if (mFileStream != null) {
			// Yes. Attempt to read the next sample from the WAV file.
			try {
				// Determine how many bytes are in a single sample for this file,
				// and allocate a buffer of this size.
				numBytes = mBitsPerSample / 8;
				// The size comes from bits per sample alone. With several channels, one call
				// returns one channel's value, not a full frame. The remaining count drops by one
				// per call.
				audioSample = new byte[numBytes];
				// Get the sample's audio value(s).
				mFileStream.read(audioSample, 0, numBytes);
				// Decrement the samples remaining memeber.
				mNumSamplesRemaining--;
			}
			catch(Exception exc) {
				// Some type of exception occurred - rethrow it as an IOException.
				throw new IOException(exc.getMessage());
			}
		} else {
			// No stream means Open never succeeded or Close was already called.
			throw new IOException("Read attempted with null internal file stream.");
		}
		// Return the new sample.
		return audioSample;
	}

	/**
	 * Retrieves the next audio sample of an 8-bit WAV file, starting at the
	 * file's current read cursor position.
	 * @return The sample value.
	 * @throws IOException If the audio is not 8-bit or reading fails.
	 */
	public byte GetNextSample_8bit() throws IOException {
		byte[] sampleArray;
		byte sample8bit;

		// Is the audio file an 8-bit format?
		if (mBitsPerSample == 8) {
			// Yes. Attempt to get the next sample in 8-bit format.
			sampleArray = GetNextSample_ByteArray();
			// Were the next sample's values read?
			if (sampleArray != null) {
				// Yes. Use the first channel's sample.
				sample8bit = sampleArray[0];
			} else {
				// No. Return 0 to indicate that the sample could not be read.
				sample8bit = 0;
			}
		} else {
			// No. The audio format did not match.
			throw new IOException("Attempted to retrieve an 8-bit sample when audio is not 8-bit.");
		}

		// Return the 8-bit sample that was read.
		return sample8bit;
	}

	/**
	 * Retrieves the next audio sample of a 16-bit WAV file, starting at the
	 * file's current read cursor position.
	 *
	 * @return The sample value.
	 * @throws IOException If the audio is not 16-bit or reading fails.
	 */
	public short GetNextSample_16bit() throws IOException {
		byte[] sampleArray;
		short sample16bit;
		ByteBuffer buffer;

		// Is the audio file an 16-bit format?
		if (mBitsPerSample == 16) {
			// Yes. Attempt to get the next sample in 16-bit format.
			sampleArray = GetNextSample_ByteArray();
			// Were the next sample's values read?
			if (sampleArray != null) {
				// Yes. Create a byte buffer from the sample array and retrieve
				// the first channel's sample.
				buffer = ByteBuffer.wrap(sampleArray);
				// WAV samples are stored little-endian.
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				sample16bit = buffer.getShort();
			} else {
				// No. Return 0 to indicate that the sample could not be read.
				sample16bit = 0;
			}
		} else {
			// No. The audio format did not match.
			throw new IOException("Attempted to retrieve a 16-bit sample when audio is not 16-bit.");
		}

		// Return the 16-bit sample that was read.
		return sample16bit;
	}

	/**
	 * Retrieves the next audio sample of a 24-bit WAV file, starting at the
	 * file's current read cursor position.
	 *
	 * @return The sample value.
	 * @throws IOException If the audio is not 24-bit or reading fails.
	 */
	private int GetNextSample_24bit() throws IOException {
		byte[] sampleArray;
		int sample24bit;
		ByteBuffer buffer;
		byte[] sampleArray32;

		// Is the audio file an 24-bit format?
		if (mBitsPerSample == 24) {
			// Yes. Attempt to get the next sample in 24-bit format.
			sampleArray = GetNextSample_ByteArray();

			// Create a 32-bit byte-array from the 24-bit byte array, since
			// ByteBuffers can only retrieve as integers from 32-bit arrays.
			sampleArray32 = new byte[4];
			// The three bytes fill the low end of a little-endian int and leave the top byte 0. For
			// example, bytes 56 34 12 become 0x00123456.
			System.arraycopy(sampleArray, 0, sampleArray32, 0, 3);

			// Create a byte buffer from the 32-bit sample array and retrieve
			// the sample as an integer.
			buffer = ByteBuffer.wrap(sampleArray32);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			sample24bit = buffer.getInt();
		} else {
			// No. The audio format did not match.
			throw new IOException("Attempted to retrieve a 24-bit sample when audio is not 24-bit.");
		}

		// Return the 24-bit sample that was read.
		return sample24bit;
	}

	/**
	 * Retrieves the next audio sample in the WAV file, of 8, 16 or 24 bit
	 * depth, as a 16-bit value. For other bit depths, 0 is returned.
	 *
	 * @return Returns removed audio value.
	 */
	public short GetNextSampleAs16Bit() throws IOException {
		// For bit depths other than 8, 16 or 24, nothing is read and 0 is returned.
		short sample_16bit = 0;

		// Handle the WAV file's audio format based on its bit depth.
		if (mBitsPerSample == 8) {
			// The audio is 8-bit - attempt to get the next sample and convert it to
			// a 16-bit format.
			// 8-bit WAV samples are unsigned; flipping the top bit centres them on zero.
			sample_16bit = ScaleByteToShort((byte)(GetNextSample_8bit() ^ 0x80));
		}
		else if (mBitsPerSample == 16) {
			// The audio is 16-bit - attempt to get the next sample in 16-bit format.
			sample_16bit = GetNextSample_16bit();
		}
		else if (mBitsPerSample == 24) {
			// The audio is 24-bit - attempt to get the next sample and convert it to
			// a 16-bit format.
			sample_16bit = Scale24ToShort(GetNextSample_24bit());
		}

		// Return the 16-bit sample that was read.
		return sample_16bit;
	}

	/**
	 * Retrieves the next audio sample in the WAV file, of 8 or 16 bit
	 * depth, as an 8-bit value. For other bit depths, 0 is returned.
	 *
	 * @return The sample value.
	 */
	public byte GetNextSampleAs8Bit() throws IOException {
		byte sample_8bit = 0;

		// Handle the WAV file's audio format based on its bit depth.
		if (mBitsPerSample == 8) {
			// The audio is 8-bit - attempt to get the next sample in 8-bit format.
			sample_8bit = GetNextSample_8bit();
		}
		else if (mBitsPerSample == 16) {
			// The audio is 16-bit - attempt to get the next sample and convert it to
			// an 8-bit format.
			sample_8bit = ScaleShortToByte(GetNextSample_16bit());
		}

		return sample_8bit;
	}

	/**
	 * Determines whether the format of the audio data in the specified
	 * WavFile object is the same as the format of the audio data in this
	 * WavFile object.
	 *
	 * For example, if pWavFile is an 8-bit WAV file stereo WAV file at
	 * 44.1 kHz sample rate and this WavFile object is an 8-kHz WAV file,
	 * then the result would be false.
	 *
	 * The in-memory data of the WavFile objects is compared.
	 *
	 * @param  pWavFile  WavFile object to be compared.
	 * @return Returns boolean indicating if the specified WavFile's format is the same as mine.
	 */
	public boolean FormatMatches(WavFileIn pWavFile) {
		// A null argument gives false.
		boolean retval = false;
		// Is the WavFile object to be compared non-null?
		if (pWavFile != null) {
			// Yes. Are both WavFile's audio data formats the same?
			if
			   (
	   			   (mNumChannels == pWavFile.mNumChannels)
				   &&
	   			   (mSampleRateHz == pWavFile.mSampleRateHz)
				   &&
	   			   (mBitsPerSample == pWavFile.mBitsPerSample)
			   ) {
				// Yes. Set the return value to TRUE.
				retval = true;
			} else {
				// No. Simply return the default (FALSE) retval value.
				retval = false;
			}
		}

		// Return the result of the format comparison.
		return retval;
	}

	/**
	 * Returns the audio format information for the specified audio file.
	 *
	 * @param  pFilename File to check audio format for.
	 * @return AudioFormatInfo that has wav file's format in it.
	 * @throws IOException if the file cannot be read.
	 */
	public static WavFormat GetAudioFormat(File pFilename)
			throws IndexOutOfBoundsException, IOException {
		// Opens the file, copies its rate, depth and channel count, then closes it again.
		WavFileIn audioFile;
		WavFormat  audioFormat = null;

		// Create a temporary file object for use.
		audioFile = new WavFileIn(pFilename);

		// Create the object to return the WAV file's audio data format to the caller.
		audioFormat = new WavFormat(
				audioFile.mSampleRateHz, audioFile.mBitsPerSample, audioFile.mNumChannels);

		// Close the audio file stream.
		audioFile.Close();

		// Return the result to the caller, in their object.
		return audioFormat;
	}

	/**
	 * Determines whether the given file starts with a RIFF/WAVE header.
	 *
	 * @param file File to check.
	 * @return True if the file exists and has a RIFF/WAVE header.
	 * @throws IOException If reading the file fails.
	 */
	public static boolean IsWaveFile(File file)
					throws IOException {
		// A missing file returns false rather than throwing.
		boolean retval = false;
		// Check to make sure the file exists.
		if (!file.exists()) {
			return retval;
		}

		// Attempt to read the WAV file.
		try {
			String fileID;
			String riffType;
			byte[] buffer;
			FileInputStream fileStream;

			// Open the specified file for binary input.
			fileStream = new FileInputStream(file);

			// Read the start of the header.
			buffer = new byte[4];
			// Bytes are turned into text with the platform default charset. The check is for
			// "RIFF" in bytes 0–3 and "WAVE" in bytes 8–11.
			fileStream.read(buffer, 0, 4);		// Read WAV file header - first 4 bytes
			fileID = new String(buffer);

			// Skips the RIFF size field.
			fileStream.read(buffer, 0, 4);		// Skip next 4 bytes
			fileStream.read(buffer, 0, 4);		// Read WAV file type.
			riffType = new String(buffer);

			fileStream.close ();

			// Does the WAV file header match what we expect to see?
			if	(
					fileID.equals("RIFF")
					&&
					riffType.equals("WAVE")
				)
			{
				// Yes. Set the return value to TRUE.
				retval = true;
			} else {
				// No. Set the return value to FALSE.
				retval = false;
			}
		} catch (Exception exc) {
			// Any read failure is rethrown as an IOException carrying the original message.
			throw new IOException(exc.getMessage());
		}

		// Return the result to the caller, in their object.
		return retval;
	}

	/**
	 * Determines whether a given audio configuration is supported or not.
	 *
	 * @param pSampleRateHz  WAV file sample rate in Hz.
	 * @return Boolean indicating if sample rate matches one of those supported.
	 */
	public static boolean SupportedSampleRate(int pSampleRateHz) {
		// Exact matches only. Any rate not listed, such as 96000, returns false.
		if	((pSampleRateHz == 8000)		// Standard format for telephony.
				||
			  (pSampleRateHz == 11025)		// Standard WAV format. Approx. 1/4 of 44.1KHz (44100).
				||
			  (pSampleRateHz == 16000)		// Standard Codec format for telephony (wideband).
				||
			  (pSampleRateHz == 18900)		// 18.9 kHz sample rate.
				||
			  (pSampleRateHz == 22050)		// Standard WAV format. Approx. 1/2 of 44.1KHz (44100), also half of Compact Disc quality.
				||
			  (pSampleRateHz == 32000)		// Standard Codec format for telephony (super-wideband).
				||
			  (pSampleRateHz == 37800)		// 37.8 kHz sample rate.
				||
			  (pSampleRateHz == 44056)		// 44.056 kHz sample rate.
				||
			  (pSampleRateHz == 44100)		// Compact Disc quality.
				||
			  (pSampleRateHz == 48000)		// Standard DAT quality.
			) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determines whether a given number of bits per audio sample is supported
	 * or not.
	 *
	 * @param  pBitsPerSample  Bits per sample for wav file.
	 * @return Boolean indicating whether the bit depth is one of those supported.
	 */
	public static boolean SupportedBitsPerSample(short pBitsPerSample) {
		// Only 8 and 16 count as supported, although GetNextSampleAs16Bit also reads 24-bit data.
		if	(
			  (pBitsPerSample == 8)	// 8-bit audio samples. Very poor quality.
				||
			  (pBitsPerSample == 16)	// 16-bit audio samples. Standard quality.
			){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Positions the WAV file's stream so that the next audio sample
	 * to be read is the very first audio sample in the file.
	 * @throws IOException If repositioning the stream fails.
	 */
	public void SeekToAudioDataStart()
					throws IOException {
		// Go to the first audio sample in the file.
		SeekToAudioSample(0);
		// SeekToAudioSample leaves the remaining count unchanged, so it is reset here.
		mNumSamplesRemaining = getNumSamples();
	}

	/**
	 * Positions the WAV file's stream cursor so that the next audio sample to be read is
	 * the one indicated by pSampleNum.
	 *
	 * NOTE: this method does not read the requested sample into memory -
	 * the next data to be read is still on the input stream's queue.
	 * Call one of the GetNextSample methods if you want to retrieve the
	 * sample value that's at the requested position.
	 * @param pSampleNum Index of the sample to move to.
	 * @throws IOException If the stream cannot be reset or read.
	 */
	public void SeekToAudioSample(long pSampleNum) throws IOException {
		// Is the input stream open?
		if (mFileStream != null) {
			// Yes. Attempt to skip to the requested audio sample.
			try {
				int sampleBytes;
				long sampleOffset;

				// Determine how many bytes are in a single sample for this file.
				sampleBytes = mBitsPerSample / 8;
				sampleOffset = pSampleNum;
				// A plain file stream is repositioned to its start through its channel. Other
				// streams use reset(), which returns the stream to its last mark. A failure is
				// rethrown below as an IOException.
				if (mFileStream.getClass() == FileInputStream.class) {
					((FileInputStream) mFileStream).getChannel().position(0);
				} else {
					mFileStream.reset();
				}

				// Offset = sample number × bytes per sample + 44. For example, sample 100 of
				// 16-bit data skips 244 bytes. The sample number counts single-channel values, not
				// frames.
				sampleOffset *= sampleBytes;
				sampleOffset += mDataStartPos;
				// Read past the header and the preceding samples.
				for(int i = 0; i < sampleOffset; i++){
					// Skips one byte per read() call.
					mFileStream.read();
				}

			}
			catch(Exception exc) {
				throw new IOException(exc.getMessage());
			}
		}
	}

	//===================
	// PUBLIC ACCESSORS
	//===================
	// First 4 bytes of the audio file's header.
	public String getWAVHeader() {
		return mWAVHeader;
	}
	// Third 4 bytes of the audio file's header.
	public String getRIFFType() {
		return mRIFFType;
	}
	/**
	 * Number of channels in the audio file indicated in the header.
	 *
	 * @return 1 for mono, 2 for stereo.
	 */
	public byte getNumChannels() {
		return mNumChannels;
	}
	/**
	 * Returns true if the WAV File is stereo, false if it is mono.
	 *
	 * @return True for stereo, False otherwise.
	 */
	public boolean IsStereo() {
		return mNumChannels == 2;
	}
	/**
	 * Returns the audio sample rate for this file, in hertz.
	 * @return Sample rate in Hertz.
	 */
	@Override
	public int getSampleRate() {
		return mSampleRateHz;

	}
	/**
	 * Returns the byte rate (i.e., audio bytes per second) for this file.
	 * @return Bytes per second.
	 */
	public int getBytesPerSec() {
		return mBytesPerSec;
	}
	/**
	 * Returns the number of bytes per audio sample, for this file.
	 * @return Bytes per sample
	 */
	public short getBytesPerSample() {
		return mBytesPerSample;
	}
	/**
	 * Returns the number of bits per audio sample, for this file.
	 * @return Number of bits per sample in WAV file.
	 */
	public short getBitsPerSample() {
		return mBitsPerSample;
	}
	/**
	 * Returns size of wav file data in bytes, derived from the file length.
	 * @return Size of audio data in bytes.
	 */
	public int getDataSizeBytes() {
		return mDataSizeBytes;
	}
	/**
	 * Returns length of wav file in bytes.
	 * @return Actual length of file in bytes, based on file system.
	 */
	public long getFileSizeBytes() {
		return mSizeInBytes;
	}
	/**
	 * Returns number of audio samples in the .WAV file.
	 * @return Number of samples based on the data size and bits per sample.
	 */
	public int getNumSamples() {
		// Counts values across all channels. For example, 8000 bytes of 16-bit data gives 4000.
		// Fewer than 8 bits per sample divides by zero.
		return (mDataSizeBytes / (mBitsPerSample / 8));
	}
	/**
	 * Returns the number of audio samples left in this audio file that have not yet been read.
	 * When the whole data is read into memory at once, this is set to 0.
	 * @return Number of samples left.
	 */
	public int getNumSamplesRemaining() {
		return mNumSamplesRemaining;
	}
	/**
	 * Returns the WAV format of this file.
	 * @return WavFormat object encapsulating the audio metadata.
	 */
	public WavFormat getAudioFormat() {
		return new WavFormat(mNumChannels, mSampleRateHz, mBitsPerSample);
	}
	//====================
	// PRIVATE METHODS
	//====================
	/**
	 * Subroutine: InitMembers
	 *
	 * Initializes the object's internal members.
	 *
	 *
	 */
	private void InitMembers() {
		//...Initialize the WAV header values.
		mFileStream = null;
		// Defaults describe 16-bit stereo at 44100 Hz until a header overwrites them.
		mWAVHeader = "";
		mDataSizeBytes = 0;
		mBytesPerSample = 0;
		mRIFFType = "";
		mNumChannels = 2;
		mSampleRateHz  = 44100;
		// 44100 × 2 channels × 2 bytes = 176400.
		mBytesPerSec = mSampleRateHz * mNumChannels * 2;
		mBitsPerSample = 16;
		mNumSamplesRemaining = 0;
	}
	//================
	// Helper Methods
	//================
	/**
	 * Scale byte value to short value range.
	 * @param pByteVal Byte value to be scaled.
	 * @return Scaled short value.
	 */
	private static short ScaleByteToShort(byte pByteVal) {
		// Positive values scale by 32767/127 and negative values by 32768/128. For example, 127 →
		// 32767, −128 → −32768, 64 → 16512. Zero stays 0.
		short val_16bit = 0;
		double scaleMultiplier;

		// Is the 8-bit sample value positive?
		if (pByteVal > 0) {
			// Yes. Scale the 8-bit sample into a 0-1 range value.
			scaleMultiplier = (double)pByteVal / (double)Byte.MAX_VALUE;
			// Multiply the scaled 8-bit sample value by the maximum positive range
			// for a 16-bit sample.
			val_16bit = (short)(scaleMultiplier * (double)Short.MAX_VALUE);
		} else if (pByteVal < 0) {
			// Negative. Scale the 8-bit sample into a 0-1 range value.
			scaleMultiplier = (double)pByteVal / (double)Byte.MIN_VALUE;
			// Multiply the scaled 8-bit sample value by the minimum range magnitude
			// for a 16-bit sample.
			val_16bit = (short)(scaleMultiplier * (double)Short.MIN_VALUE);
		}

		return val_16bit;
	}

	/**
	 * Scales a 24-bit audio sample value, in an integer, to a 16-bit audio
	 * sample vaule. NOTE: in Java, an integer is always a signed 32-bit value.
	 *
	 * @param pIntVal The 24-bit sample value.
	 * @return Scaled value as a short.
	 */
	private static short Scale24ToShort(int pIntVal) {
		// Arithmetic shift by 8, after which the cast keeps the low 16 bits. For example,
		// 0x00123400 becomes 0x1234.
		return (short)(pIntVal >> 8);
	}

	/**
	 * Scale short value to byte value range.
	 * @param pShortVal Short value to be scaled.
	 * @return Scaled byte value.
	 */
	private static byte ScaleShortToByte(short pShortVal) {
		// Positive values scale by 127/32767 and negative values by 128/32768, truncating toward
		// zero. For example, 32767 → 127, −32768 → −128, 16384 → 63.
		byte val_8bit = 0;
		double scaleMultiplier;

		// Is the 16-bit sample value positive?
		if (pShortVal > 0) {
			// Yes. Scale the 16-bit sample into a 0-1 range value.
			scaleMultiplier = (double) pShortVal / (double)Short.MAX_VALUE;
			// Multiply the scaled 16-bit sample value by the maximum positive range
			// for an 8-bit sample.
			val_8bit = (byte)(scaleMultiplier * (double)Byte.MAX_VALUE);
		} else if (pShortVal < 0) {
			// Negative. Scale the 16-bit sample into a 0-1 range value.
			scaleMultiplier = (double)pShortVal / (double)Short.MIN_VALUE;
			// Multiply the scaled 16-bit sample value by the minimum range magnitude
			// for an 8-bit sample.
			val_8bit = (byte)(scaleMultiplier * (double)Byte.MIN_VALUE);
		}

		return val_8bit;
	}
}
