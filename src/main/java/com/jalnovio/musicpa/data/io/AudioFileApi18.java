/*
 * Decodes compressed audio into memory and encodes the held samples into an MPEG-4 file through
 * MediaCodec, for API level 18 and above. Decoding reads track 0 of a MediaExtractor, keeps only
 * the first channel of each interleaved frame, and sets the instance to one channel at the track's
 * sample rate. Encoding turns the samples into native-order bytes, feeds them to an encoder in
 * chunks the size of its input buffers, and writes each encoded buffer to a MediaMuxer once the
 * encoder reports its output format. Both loops alternate between feeding input and draining
 * output, with 5 ms timeouts.
 */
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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

@TargetApi(18)
public class AudioFileApi18 extends AudioFile
{
    public AudioFileApi18(AssetFileDescriptor asset) throws IOException {
        super(asset);
    }

    public AudioFileApi18(File file) throws IOException {
        super(file);
    }

    public AudioFileApi18(short[] data, int channels, int sampleRate) {
        super(data, channels, sampleRate);
    }

    @Override
    @TargetApi(18)
    public void encodeToFile(File file, String mimeType, NoteTrack.TrackProcessingListener listener) {
        if (Build.VERSION.SDK_INT >= 18)
        {
            // Cleared first so that a cancel from an earlier encode does not stop this one;
            // setting it to true during the loop ends encoding.
            CancelEncode = false;

            MediaMuxer muxer = null;
            MediaCodec codec = null;
            try {
                muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 );



                int audioTrackIdx = -1;

                // The encoder is created for the given MIME type, while the format always carries
                // the AAC profile key.
                codec = MediaCodec.createEncoderByType(mimeType);

                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, mimeType);
                // The bit rate is fixed at 128 kbit/s with the AAC LC profile, using the held
                // channel count and sample rate.
                format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mNumChannels);
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);

                // Asks for input buffers of 16384 bytes; the chunk size actually used is each
                // buffer's limit.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

                codec.configure(format,
                        null /* surface */,
                        null /* crypto */,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);

                codec.start();

                // Uses two bytes per 16-bit sample in the platform's native byte order, as
                // MediaCodec expects for raw PCM.
                ByteBuffer byteBuffer = ByteBuffer.allocate(mData.length*2);
                byteBuffer.order(ByteOrder.nativeOrder());
                ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
                shortBuffer.put(mData);

                byte[] byteData = byteBuffer.array();

                ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
                ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

                int numBytesSubmitted = 0;
                boolean doneSubmittingInput = false;

                int kNumInputBytes = mData.length*2;

                // Each pass submits at most one input chunk and drains at most one output buffer,
                // so the loop runs until the encoder signals end of stream or CancelEncode is set.
                while (!CancelEncode) {
                    if (!doneSubmittingInput) {
                        int inputBufIndex = codec.dequeueInputBuffer(5000);
                        if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // Once all bytes are in, an empty buffer flagged end of stream closes
                            // the input. Its timestamp is the total duration, so 88200 mono bytes
                            // at 22050 Hz give 2,000,000 microseconds.
                            if (numBytesSubmitted >= kNumInputBytes) {
                                codec.queueInputBuffer(
                                        inputBufIndex,
                                        0,
                                        0,
                                        kNumInputBytes / (2 * mNumChannels) * 1000000L / mSampleRate,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                doneSubmittingInput = true;
                            } else {
                                ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                                ((Buffer) dstBuf).clear();
                                // clear sets the limit to the capacity, so a full chunk is the
                                // whole buffer; the last chunk is cut to the bytes that remain.
                                int inputBufSize = dstBuf.limit();

                                int lenToCopy =
                                        inputBufSize;

                                if (numBytesSubmitted + lenToCopy >= kNumInputBytes) {
                                    lenToCopy = kNumInputBytes - numBytesSubmitted;
                                }

                                dstBuf.put(byteData, numBytesSubmitted, lenToCopy );

                                // Timestamp is bytes / (2 * channels) frames converted to microseconds.
                                // For example, 44100 mono bytes at 22050 Hz give 1,000,000.
                                codec.queueInputBuffer(
                                        inputBufIndex,
                                        0,
                                        lenToCopy,
                                        (long) (numBytesSubmitted / (2 * mNumChannels)) * 1000000L / mSampleRate,
                                        0);

                                numBytesSubmitted += lenToCopy;

                                // Progress is reported in bytes submitted, not samples; the total
                                // is twice the sample count.
                                if ( listener != null )
                                    listener.onProgress(numBytesSubmitted);
                            }
                        }
                    }

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    int res = codec.dequeueOutputBuffer(info, 5000);

                    if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no encoded output is available yet
                    } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // the output format is known now, so the muxer can be started
                        MediaFormat newFormat = codec.getOutputFormat();


                        // addTrack and start must come before writeSampleData, so the track index
                        // stays -1 until this event.
                        audioTrackIdx = muxer.addTrack(newFormat);
                        muxer.start();

                    } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // older API levels hand out a new output buffer array on this event
                        codecOutputBuffers = codec.getOutputBuffers();
                    } else {

                        ByteBuffer dstBuf = codecOutputBuffers[res];

                        // skip the csd-0 config frame
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
                            muxer.writeSampleData(audioTrackIdx, dstBuf, info);


                        // Each dequeued buffer is released whether or not it was written, so the
                        // encoder can reuse it.
                        codec.releaseOutputBuffer(res, false);

                        // End of stream leaves the loop only after its last buffer has been
                        // written and released.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                }

                // stop is called only if the muxer was started, which happens together with adding
                // the track.
                if (audioTrackIdx >= 0)
                    muxer.stop();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both are released on every exit, including exceptions other than the caught
                // IOExceptions.
                if (muxer != null)
                    muxer.release();
                if (codec != null)
                    codec.release();
            }
        }
    }

    @Override
    protected short[] decodeToMemory(MediaExtractor ex) throws IllegalStateException, IOException
    {
        // Starts empty and grows as output arrives; the final copy trims it to the samples
        // actually written.
        short[] retval = new short[0];

        int idx = 0;

        MediaFormat format = ex.getTrackFormat(0);

        String mime = format.getString(MediaFormat.KEY_MIME);
        mNumChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // Bytes to skip per interleaved frame: 16-bit stereo gives 4, so the loop reads the first
        // channel's sample from each frame.
        int inc = mNumChannels*2;
        // The stored result is mono, so the channel count is reset after the stride is computed
        // from the track's real count.
        mNumChannels = 1;

        MediaCodec codec = MediaCodec.createDecoderByType(mime);
        try {
        codec.configure(format, null, null, 0);
        codec.start();
        ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

        // configure extractor
        ex.selectTrack(0);

        // start decoding
        final long kTimeOutUs = 5000;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;

        // Counts passes since the last non-empty output buffer; 50 such passes in a row end
        // decoding even without an end-of-stream flag, which keeps a stalled decoder from looping
        // forever.
        int noOutputCounter = 0;
        int noOutputCounterLimit = 50;

        while (!sawOutputEOS && noOutputCounter < noOutputCounterLimit)
        {
            noOutputCounter++;
            // read a buffer before feeding it to the decoder
            if (!sawInputEOS)
            {
                int inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);
                if (inputBufIndex >= 0)
                {
                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                    // A negative size means the extractor has no more samples; the buffer is then
                    // queued empty with the end-of-stream flag.
                    int sampleSize = ex.readSampleData(dstBuf, 0);
                    long presentationTimeUs = 0;

                    if (sampleSize < 0) {
                        sawInputEOS = true;
                        sampleSize = 0;
                    }
                    else
                        presentationTimeUs = ex.getSampleTime();


                    // Input timestamps come from the extractor; the end-of-stream buffer carries
                    // 0.
                    codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    if (!sawInputEOS) {
                        ex.advance();
                    }
                }
            }

            // collect the decoded PCM samples, keeping only the first channel
            int res = codec.dequeueOutputBuffer(info, kTimeOutUs);

            if (res >= 0) {
                if (info.size > 0)  noOutputCounter = 0;

                int outputBufIndex = res;
                ByteBuffer buf = codecOutputBuffers[outputBufIndex];

                // Grows to idx plus half the output bytes, which holds every sample in the buffer
                // even in mono; for stereo, 4096 bytes add room for 2048 samples but only 1024 are
                // stored.
                if ( (idx + info.size/2) >= retval.length )
                    retval = Arrays.copyOf( retval, idx + info.size/2);

                // getShort reads at an absolute byte offset, so the buffer's position does not
                // move.
                for (int i = 0; i < info.size; i+=inc)
                    retval[idx++] = buf.getShort(i);

                codec.releaseOutputBuffer(outputBufIndex, false);

                if ( (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 )
                    sawOutputEOS = true;

            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Older API levels may replace the output buffer array, and later indices refer to
                // the new array.
                codecOutputBuffers = codec.getOutputBuffers();
            }
        }

        } finally {
            // stop can throw if the codec never started or has failed, so it is guarded to make
            // sure release still runs.
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                // not started, or already in an error state
            }
            codec.release();
        }

        return Arrays.copyOf(retval, idx);
    }
}
