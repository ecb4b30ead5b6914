package com.jalnovio.musicpa.data.io;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.jalnovio.musicpa.data.NoteTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Handles reading and writing of audio files. Provides functions for retrieving audio
 * data, decompressing it, etc.
 * <p>
 * This version does the encoding using API offered in Lollipop.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AudioFileLollipop extends AudioFile {

	public AudioFileLollipop(File pFile) throws IOException {
		super(pFile);
	}

    public AudioFileLollipop(AssetFileDescriptor pAsset) throws IOException {
        super(pAsset);
    }

    /**
     * Creates an AudioFile object, copying the given PCM samples.
     * @param pSamples A list of PCM samples.
     * @param pNumChannels The number of channels represented by pSamples.
     * @param pSampleRate The sample rate of pSamples.
     */
    public AudioFileLollipop(short[] pSamples, int pNumChannels, int pSampleRate) {
        super(pSamples, pNumChannels, pSampleRate);
    }

	/**
	 * Encode the raw PCM data of this object to the given file.
	 * @param pOutputFile The file to write the encoded audio to.
	 * @param pFormat The MIME type of the encoder to use.
	 * @param pProgressListener Notified with the number of bytes submitted so far; may be null.
	 */
	@Override
	public void encodeToFile(File pOutputFile, String pFormat, NoteTrack.TrackProcessingListener pProgressListener) {
		// The encoder calls below need API 21, so on older versions this method returns without
		// creating or writing the output file.
		if (Build.VERSION.SDK_INT >= 21) {
			// Cleared at the start of every call. Setting CancelEncode to true ends the loop
			// before end of stream; the muxer, if started, is then stopped with whatever had been written.
			CancelEncode = false;

			MediaMuxer mux = null;
			MediaCodec codec = null;
			try {
				mux = new MediaMuxer(pOutputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

				int audioTrackIdx = -1;

				codec = MediaCodec.createEncoderByType(pFormat);
				MediaFormat format = new MediaFormat();
				format.setString(MediaFormat.KEY_MIME, pFormat);
				format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
				format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mNumChannels);
				format.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

				codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				codec.start();

				// mData holds 16-bit samples, so the byte copy is twice its length. The bytes are
				// laid out in the platform's native order.
				ByteBuffer sampleData = ByteBuffer.allocate(mData.length * 2);
				sampleData.order(ByteOrder.nativeOrder());
				sampleData.asShortBuffer().put(mData);
				byte[] byteData = sampleData.array();

				int numBytesSubmitted = 0;
				boolean doneSubmittingInput = false;

				int kNumInputBytes = mData.length * 2;

				while (CancelEncode == false) {
					if (!doneSubmittingInput) {
						int ix = codec.dequeueInputBuffer(5000);
						if (ix == MediaCodec.INFO_TRY_AGAIN_LATER) {
							// No op
						}
						else {
							if (numBytesSubmitted >= kNumInputBytes) {
								// The end-of-stream buffer carries no data. Its timestamp is the
								// total length: bytes / (2 * channels) gives frames, times 1,000,000 / rate
								// gives microseconds. For example, 88200 mono bytes at 44100 Hz gives
								// 1,000,000 µs.
								codec.queueInputBuffer(ix, 0, 0, kNumInputBytes/(2 * mNumChannels) * 1000000L / mSampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								doneSubmittingInput = true;
							}
							else {
								ByteBuffer inputBuffer = codec.getInputBuffer(ix);
								inputBuffer.clear();

								int sampleSize = inputBuffer.limit();
								// The last chunk is cut down to the bytes still left, so put()
								// never reads past the end of byteData.
								if (numBytesSubmitted + sampleSize >= kNumInputBytes) {
									sampleSize = kNumInputBytes - numBytesSubmitted;
								}

								inputBuffer.put(byteData, numBytesSubmitted, sampleSize);
								// The 1000000L literal makes the product a long. In int it would
								// overflow past about 2147 samples. For example, 8820 bytes at
								// 44100 Hz gives 100,000 µs.
								long presentationTimeUs = numBytesSubmitted/(2 * mNumChannels) * 1000000L / mSampleRate;
								codec.queueInputBuffer(ix, 0, sampleSize, presentationTimeUs, 0);

								numBytesSubmitted += sampleSize;

								// Notify the client what the encoded progress was.
								if (pProgressListener != null) {
									// Progress is reported in bytes, up to mData.length * 2, not
									// in samples.
									pProgressListener.onProgress(numBytesSubmitted);
								}
							}
						}
					}

					MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
					int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 5000);

					if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						// Do nothing
					}
					else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// The muxer track can only be added once the encoder reports its output
						// format. The muxer must be started before any writeSampleData call.
						MediaFormat newFormat = codec.getOutputFormat();
						audioTrackIdx = mux.addTrack(newFormat);
						mux.start();
					}
					else {
						ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);

						// The codec config data was pulled out and fed to the muxer when we got
						// the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
							mux.writeSampleData(audioTrackIdx, outputBuffer, bufferInfo);
						}

						// Every dequeued output buffer must be handed back, or the encoder runs
						// out of output buffers and stalls.
						codec.releaseOutputBuffer(outputBufferIndex, false);

						// The END_OF_STREAM flag queued with the last input comes back here, which
						// is the normal way out of the loop.
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							break;
						}
					}
				}

				// stop() writes the finished MP4 container; release() then frees the muxer.
				if (audioTrackIdx >= 0) {
					mux.stop();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (mux != null) {
					mux.release();
				}
				if (codec != null) {
					codec.release();
				}
			}
		}
	}

	/**
	 * Decodes track 0 only and keeps the first channel of each frame. As a side effect it sets
	 * mSampleRate from that track's format, and mNumChannels to 1 for the one channel kept.
	 */
	@Override
	protected short[] decodeToMemory(MediaExtractor extractor) throws IllegalStateException, IOException {
		short[] decodedSamples = new short[0];
		MediaFormat format;
		String mime;
		int sampleIndex = 0;

		// The actual decoder we're going to use
		MediaCodec decoder;

		// Take the channel count and sample rate from the first track's format.
		format = extractor.getTrackFormat(0);
		mime = format.getString(MediaFormat.KEY_MIME);

		mNumChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int bytesPerSample = 2;

		decoder = MediaCodec.createDecoderByType(mime);
		try {
		decoder.configure(format, null, null, 0);
		decoder.start();
		extractor.selectTrack(0);
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		boolean sawInputEOS = false;
		boolean sawOutputEOS = false;
		// Counts loop passes with no non-empty output. Each pass can wait up to 5 ms on input and
		// 5 ms on output.
		int noOutputCounter = 0;
		final int kTimeOutUs = 5000;
		int outputBufIndex;

		// After 50 passes without output, decoding stops and returns whatever was collected, even
		// without end of stream.
		while (!sawOutputEOS && (noOutputCounter < 50)) {
			noOutputCounter++;
			// read a buffer before feeding it to the decoder
			if (!sawInputEOS) {
				int inputBufIndex = decoder.dequeueInputBuffer(kTimeOutUs);
				if (inputBufIndex >= 0) {
					long presentationTimeUs;
					ByteBuffer dstBuf = decoder.getInputBuffer(inputBufIndex);
					int sampleSize = extractor.readSampleData(dstBuf, 0);
					// readSampleData returns a negative value once the track is exhausted. An
					// empty buffer flagged END_OF_STREAM is then queued so the decoder flushes its
					// remaining output.
					if (sampleSize < 0) {
						sawInputEOS = true;
						sampleSize = 0;
						presentationTimeUs = 0;
					} else {
						presentationTimeUs = extractor.getSampleTime();
					}
					decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs,
							sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
					if (!sawInputEOS) {
						extractor.advance();
					}
				}
			}
			/**
			 * Get the bytes from the output buffer and keep the first channel's PCM samples.
			 */
			outputBufIndex = decoder.dequeueOutputBuffer(info, 5000);
			if (outputBufIndex >= 0) {
				if (info.size > 0) {
					noOutputCounter = 0;
				}

				ByteBuffer buf = decoder.getOutputBuffer(outputBufIndex);
				// Grows the array to sampleIndex + info.size / 2, so the loop below never writes
				// past its end.
				if (info.size/2 + sampleIndex >= decodedSamples.length) {
					decodedSamples = Arrays.copyOf(decodedSamples, info.size/2 + sampleIndex);
				}

				// Steps one frame at a time (2 bytes × channels) and reads that frame's first
				// 16-bit value. For example, stereo output advances 4 bytes per kept sample.
				for (int i = 0; i < info.size; i += bytesPerSample * mNumChannels) {
					short val = buf.getShort(i);
					decodedSamples[sampleIndex++] = val;
				}

				decoder.releaseOutputBuffer(outputBufIndex, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					sawOutputEOS = true;
				}
			}
		}

		/**
		 * Clean everything up.
		 */
		decoder.stop();
		mNumChannels = 1;
		} finally {
			decoder.release();
		}

		return Arrays.copyOf(decodedSamples, sampleIndex);
	}
}
