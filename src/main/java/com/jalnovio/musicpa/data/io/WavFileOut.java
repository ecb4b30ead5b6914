/*
 * Writes 16-bit PCM samples to a WAV file as a 44-byte RIFF header followed by the raw
 * little-endian sample bytes. Each write path opens one FileOutputStream through the private File
 * constructor. It then calls the checking writeHeader, which derives block align, byte rate and
 * data size and passes them to the second writeHeader to emit the fields. Next writeAllSamples
 * writes the samples, and a finally block closes the stream. The header must go out first because
 * every write lands at the stream's current position.
 */
package com.jalnovio.musicpa.data.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 16 bit PCM sample data to a WAV file.
 */
public class WavFileOut {

    /**
     * Used only by the instance write(File). mNumSamples counts shorts, not frames: the data size
     * is numSamples * 2 bytes whether or not isStereo is set.
     */
    private boolean isStereo;
    private int mSampleRate, mNumSamples;
    /**
     * Package-visible buffer sized by the public constructor. A new array holds zeros, so
     * write(File) writes silence unless code in the package fills it.
     */
    short[] dataToWrite;

    private FileOutputStream mFileStream;

    byte[] dataToWriteBytes;

    final int HeaderSize = 31 + 25;

    /**
     * Opens the target file. Each write call builds one of these, so each call owns exactly one
     * stream and closes it itself.
     */
    private WavFileOut(File pFile) throws FileNotFoundException {
        mFileStream = new FileOutputStream(pFile);
    }

    public WavFileOut(boolean isStereo, int sampleRate, int numSamples) {
        this.isStereo = isStereo;
        this.mSampleRate = sampleRate;
        this.mNumSamples = numSamples;
        dataToWrite = new short[numSamples];

    }


    /**
     * Uses a temporary instance to own the stream, so this object never holds an open file between
     * calls.
     */
    public void write(File file) throws Exception {
        WavFileOut wfo = new WavFileOut(file);
        try {
            wfo.writeHeader(isStereo, mSampleRate, (short) 16, mNumSamples);
            wfo.writeAllSamples(dataToWrite, dataToWrite.length);
        } finally {
            wfo.close();
        }
    }

    public static void write(File pFile,
                             boolean pStereo,
                             int pSampleRate,
                             short[] pData) throws Exception {
        write(pFile, pStereo, pSampleRate, pData, pData.length);

    }

    /**
     * numElements must not exceed pData.length, or putting the samples throws after the header is
     * already written; the finally still closes the file.
     */
    public static void write(File pFile,
                             boolean pStereo,
                             int pSampleRate,
                             short[] pData,
                             int numElements) throws Exception {
        WavFileOut wfo = new WavFileOut(pFile);
        try {
            wfo.writeHeader(pStereo, pSampleRate, (short) 16, numElements);
            wfo.writeAllSamples(pData, numElements);
        } finally {
            wfo.close();
        }
    }

    private void writeHeader(boolean pStereo,
                             int pSampleRateHz,
                             short pBitsPerSample,
                             int pNumberOfSamples) throws Exception {
        if (!SupportedSampleRate(pSampleRateHz))
            throw new Exception("Sample rate not supported");

        if (!SupportedBitsPerSample(pBitsPerSample))
            throw new Exception("Bit depth not supported");

        // Example: stereo at 16 bits gives 2 channels and a block align of 32 / 8 = 4 bytes; mono
        // gives 2.
        byte lNumChannels = ((byte) (pStereo ? 2 : 1));
        short lBytesPerSample = (short) (pStereo ? (pBitsPerSample * 2) / 8 : pBitsPerSample / 8);
        // Byte rate is the rate times the block align, e.g. 44100 * 4 = 176400 for 16-bit stereo.
        int lAverageDataRate = pSampleRateHz * lBytesPerSample;
        // This is int arithmetic, so counts above Integer.MAX_VALUE / 2 overflow.
        int lDataSizeBytes = pNumberOfSamples * (pBitsPerSample / 8);


        String lErrMsg = writeHeader(lDataSizeBytes,
                lNumChannels,
                pSampleRateHz,
                lAverageDataRate,
                lBytesPerSample,
                pBitsPerSample);
        // The helper returns "" on success. It returns null when a caught exception had no
        // message, and both null and any text become an IOException.
        if (lErrMsg == null || !lErrMsg.isEmpty())
            throw new IOException(lErrMsg);


    }

    // Returns an empty string on success, otherwise the error message.
    private String writeHeader(int totalAudioLen,
                               short numChannels,
                               int sampleRate,
                               int avgDataRate,
                               short byteAlignment,
                               short bitsPerSample) throws IOException {
        String
                errMsg =
                "";
        // IO failures are caught here and reported through the returned string instead of
        // propagating.
        try {


            // A single 4-byte scratch buffer is reused for every field. Shorts put at index 0 use
            // its first two bytes, and shorts put at index 2 use its last two. Byte order is
            // little-endian, as WAV requires.
            byte[] lSlotBuffer = new byte[4];
            ByteBuffer lSlotWrapper = ByteBuffer.wrap(lSlotBuffer);
            // The order must be set before any put, or the values would be stored big-endian.
            lSlotWrapper.order(ByteOrder.LITTLE_ENDIAN);


            mFileStream.write("RIFF".getBytes(), 0, 4); // chunk id
            // This size counts everything after the field: 4 bytes of "WAVE", 24 bytes of fmt
            // chunk with its id and size, and 8 bytes of data chunk header, hence 36 plus the
            // audio bytes.
            lSlotWrapper.putInt(0, totalAudioLen + 36); // chunk size
            mFileStream.write(lSlotBuffer, 0, 4);
            mFileStream.write("WAVE".getBytes(), 0, 4); // format
            mFileStream.write("fmt ".getBytes(), 0, 4); // subchunkid
            lSlotWrapper.putInt(0, 16); // subchunksize
            mFileStream.write(lSlotBuffer, 0, 4);
            lSlotWrapper.putShort(0, (short) 1); // 1 = PCM
            mFileStream.write(lSlotBuffer, 0, 2);
            lSlotWrapper.putShort(0, numChannels); // channels
            mFileStream.write(lSlotBuffer, 0, 2);
            lSlotWrapper.putInt(0, sampleRate); // samplerate
            mFileStream.write(lSlotBuffer, 0, 4);
            lSlotWrapper.putInt(0, avgDataRate); // avgRate
            mFileStream.write(lSlotBuffer, 0, 4);
            // Putting at index 2 and writing from offset 2 gives the same two little-endian bytes
            // as using index 0.
            lSlotWrapper.putShort(2, byteAlignment); // blockalign
            mFileStream.write(lSlotBuffer, 2, 2);
            lSlotWrapper.putShort(2, bitsPerSample); // bitspersample
            mFileStream.write(lSlotBuffer, 2, 2);
            mFileStream.write("data".getBytes(), 0, 4); // subchunkid2
            // For 1000 16-bit samples this is 2000, and the RIFF size above is 2036.
            lSlotWrapper.putInt(0, totalAudioLen); // subchunksize2
            mFileStream.write(lSlotBuffer, 0, 4);
        } catch (Exception e) {
            errMsg = e.getMessage();
        }

        return errMsg;
    }


    private void writeAllSamples(short[] srcData, int numToWrite) throws IOException {

        // Each short takes two bytes, in little-endian order.
        byte[] loByteBuffer = new byte[numToWrite * 2];
        ByteBuffer wrapper = ByteBuffer.wrap(loByteBuffer);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);
        // The short view takes the wrapper's byte order when it is created, which is why the order
        // is set first. put throws IndexOutOfBoundsException if numToWrite exceeds srcData.length.
        wrapper.asShortBuffer().put(srcData, 0, numToWrite);
        writeData(loByteBuffer);

    }

    private void writeData(byte[] buff) throws IOException {

        mFileStream.write(buff, 0, buff.length);

    }

    public void mergeAllSamples(short[] srcData, int numToWrite) throws IOException {

    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    public void close() throws IOException {
        if (mFileStream != null) {
            mFileStream.close();
            mFileStream = null;
        }
    }

    /**
     * Only these exact rates pass writeHeader; any other value makes it throw before anything is
     * written.
     */
    public static boolean SupportedSampleRate(int pSampleRateHz) {

        return ((pSampleRateHz == 8000) ||
                (pSampleRateHz == 11025) ||
                (pSampleRateHz == 16000) ||
                (pSampleRateHz == 18900) ||
                (pSampleRateHz == 22050) ||
                (pSampleRateHz == 32000) ||
                (pSampleRateHz == 37800) ||
                (pSampleRateHz == 44056) ||
                (pSampleRateHz == 44100) ||
                (pSampleRateHz == 48000));
    }

    /**
     * Callers in this class always pass 16, so the 8-bit case is reached only by outside use of
     * this check.
     */
    public static boolean SupportedBitsPerSample(short pBitsPerSample) {

        return ((pBitsPerSample == 8) ||
                (pBitsPerSample == 16));
    }
}
