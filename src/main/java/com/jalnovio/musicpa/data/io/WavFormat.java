/*
 * Holds the fields of a WAV format block and derives the dependent ones from rate, bit depth and
 * channel count. Every constructor chains to the three-argument one. That constructor sets the tag
 * to Pcm and the extra size to zero, computes block align as channels times whole bytes per
 * sample, and derives the byte rate from it. The nested class lists format tag codes that can fill
 * waveFormatTag, though the constructors assign only Pcm. Apart from the channel count no argument
 * is checked, and nothing here reads or writes a file.
 */
package com.jalnovio.musicpa.data.io;

/* *
    Describes the format block of WAV data.
 * */
public class WavFormat {
    /**
     * Stored as short; the int constructor argument is narrowed by a cast, so values above 32767
     * wrap.
     */
    protected short channels;
    protected int sampleRate;
    /**
     * Derived as sampleRate * blockAlign in int arithmetic, so it stays consistent only if neither
     * is changed afterwards.
     */
    protected int averageBytesPerSecond;
    /**
     * Bytes per frame across all channels, not per single sample.
     */
    protected short blockAlign;
    /**
     * Narrowed from the int argument by a cast, like channels.
     */
    protected short bitsPerSample;
    /// <summary>
    /// Number of bytes of extra data appended to this chunk
    /// </summary>
    protected short extraSize;
    /// <summary>
    /// The integer identifier of this format (e.g. 1 for PCM)
    /// </summary>
    protected int waveFormatTag;

    /**
     * Defaults to 44100 Hz, 16 bits and 2 channels, giving a blockAlign of 4 and 176400 bytes per
     * second.
     */
    public WavFormat() {
        this(44100, 16, 2);
    }

    /**
     * Fixes the bits at 16. Note the argument order: this form takes (rate, channels), while the
     * three-argument form takes (rate, bits, channels).
     */
    public WavFormat(int rate, int channels) {
        this(rate, 16, channels);
    }

    /**
     * The rate and bits are taken as given; a zero or negative rate or bit depth passes through
     * unchecked.
     */
    public WavFormat(int rate, int bits, int channels) throws IndexOutOfBoundsException {
        // IndexOutOfBoundsException is unchecked, so callers are not forced to catch it despite
        // the throws clause.
        if (channels < 1) {
            throw new IndexOutOfBoundsException("Channels must be 1 or greater");
        }
        // The tag is Pcm whatever the bit depth. Any other tag needs a subclass or package code to
        // assign the protected field.
        this.waveFormatTag = WaveFormatEncoding.Pcm;
        this.channels = (short) channels;
        this.sampleRate = rate;
        this.bitsPerSample = (short) bits;
        // Zero extra bytes, matching the Pcm tag set above.
        this.extraSize = 0;
        // The bits are divided with integer division, so depths that are not multiples of 8 round
        // down. For example, 12 bits in stereo gives 2 * 1 = 2, and any depth below 8 gives 0.
        this.blockAlign = (short) (channels * (bits / 8));
        // Example: 48000 Hz mono at 16 bits gives a blockAlign of 2 and 96000 bytes per second.
        this.averageBytesPerSecond = this.sampleRate * this.blockAlign;
    }

    /**
     * An inner class holding only compile-time constants, so the members are read as
     * WavFormat.WaveFormatEncoding.Pcm without any instance. They have package access only.
     */
    public class WaveFormatEncoding {
        /**
         * Every value fits in 16 unsigned bits, though each is held in an int here, as is
         * waveFormatTag.
         */
        static final int Unknown =
                0x0000;
        /**
         * The only constant the constructors of WavFormat assign.
         */
        static final int Pcm =
                0x0001;
        /**
         * The values from Unknown to WmaVoice9 run consecutively from 0x0000 to 0x000A; after that
         * the codes jump to 0x0010.
         */
        static final int Adpcm =
                0x0002;
        static final int IeeeFloat =
                0x0003;
        static final int Vselp =
                0x0004;
        static final int IbmCvsd =
                0x0005;
        static final int ALaw =
                0x0006;
        static final int MuLaw =
                0x0007;
        static final int Dts =
                0x0008;
        static final int Drm =
                0x0009;
        static final int WmaVoice9 =
                0x000A;
        static final int OkiAdpcm =
                0x0010;
        static final int DviAdpcm =
                0x0011;
        /**
         * Aliases DviAdpcm, so a tag of 0x0011 matches both names; a switch over these constants
         * cannot use both as case labels.
         */
        static final int ImaAdpcm =
                (DviAdpcm); // Duplicate
        static final int MediaspaceAdpcm =
                0x0012;
        static final int SierraAdpcm =
                0x0013;
        static final int G723Adpcm =
                0x0014;
        static final int DigiStd =
                0x0015;
        static final int DigiFix =
                0x0016;
        static final int DialogicOkiAdpcm =
                0x0017;
        static final int MediaVisionAdpcm =
                0x0018;
        static final int CUCodec =
                0x0019;
        static final int YamahaAdpcm =
                0x0020;
        static final int SonarC =
                0x0021;
        static final int DspGroupTrueSpeech =
                0x0022;
        static final int EchoSpeechCorporation1 =
                0x0023;
        static final int AudioFileAf36 =
                0x0024;
        static final int Aptx =
                0x0025;
        static final int AudioFileAf10 =
                0x0026;
        static final int Prosody1612 =
                0x0027;
        static final int Lrc =
                0x0028;
        static final int DolbyAc2 =
                0x0030;
        static final int Gsm610 =
                0x0031;
        static final int MsnAudio =
                0x0032;
        static final int AntexAdpcme =
                0x0033;
        static final int ControlResVqlpc =
                0x0034;
        static final int DigiReal =
                0x0035;
        static final int DigiAdpcm =
                0x0036;
        static final int ControlResCr10 =
                0x0037;
        /**
         * From here on the names mix styles, some with a WAVE_FORMAT_ prefix and some without. The
         * prefix makes no difference in type or access.
         */
        static final int WAVE_FORMAT_NMS_VBXADPCM =
                0x0038;
        static final int WAVE_FORMAT_CS_IMAADPCM =
                0x0039;
        static final int WAVE_FORMAT_ECHOSC3 =
                0x003A;
        static final int WAVE_FORMAT_ROCKWELL_ADPCM =
                0x003B;
        static final int WAVE_FORMAT_ROCKWELL_DIGITALK =
                0x003C;
        static final int WAVE_FORMAT_XEBEC =
                0x003D;
        static final int WAVE_FORMAT_G721_ADPCM =
                0x0040;
        static final int WAVE_FORMAT_G728_CELP =
                0x0041;
        static final int WAVE_FORMAT_MSG723 =
                0x0042;
        static final int Mpeg =
                0x0050;
        static final int WAVE_FORMAT_RT24 =
                0x0052;
        static final int WAVE_FORMAT_PAC =
                0x0053;
        static final int MpegLayer3 =
                0x0055;
        static final int WAVE_FORMAT_LUCENT_G723 =
                0x0059;
        static final int WAVE_FORMAT_CIRRUS =
                0x0060;
        static final int WAVE_FORMAT_ESPCM =
                0x0061;
        static final int WAVE_FORMAT_VOXWARE =
                0x0062;
        static final int WAVE_FORMAT_CANOPUS_ATRAC =
                0x0063;
        static final int WAVE_FORMAT_G726_ADPCM =
                0x0064;
        static final int WAVE_FORMAT_G722_ADPCM =
                0x0065;
        static final int WAVE_FORMAT_DSAT_DISPLAY =
                0x0067;
        static final int WAVE_FORMAT_VOXWARE_BYTE_ALIGNED =
                0x0069;
        static final int WAVE_FORMAT_VOXWARE_AC8 =
                0x0070;
        static final int WAVE_FORMAT_VOXWARE_AC10 =
                0x0071;
        static final int WAVE_FORMAT_VOXWARE_AC16 =
                0x0072;
        static final int WAVE_FORMAT_VOXWARE_AC20 =
                0x0073;
        static final int WAVE_FORMAT_VOXWARE_RT24 =
                0x0074;
        static final int WAVE_FORMAT_VOXWARE_RT29 =
                0x0075;
        static final int WAVE_FORMAT_VOXWARE_RT29HW =
                0x0076;
        static final int WAVE_FORMAT_VOXWARE_VR12 =
                0x0077;
        static final int WAVE_FORMAT_VOXWARE_VR18 =
                0x0078;
        static final int WAVE_FORMAT_VOXWARE_TQ40 =
                0x0079;
        static final int WAVE_FORMAT_SOFTSOUND =
                0x0080;
        static final int WAVE_FORMAT_VOXWARE_TQ60 =
                0x0081;
        static final int WAVE_FORMAT_MSRT24 =
                0x0082;
        static final int WAVE_FORMAT_G729A =
                0x0083;
        static final int WAVE_FORMAT_MVI_MVI2 =
                0x0084;
        static final int WAVE_FORMAT_DF_G726 =
                0x0085;
        static final int WAVE_FORMAT_DF_GSM610 =
                0x0086;
        static final int WAVE_FORMAT_ISIAUDIO =
                0x0088;
        static final int WAVE_FORMAT_ONLIVE =
                0x0089;
        static final int WAVE_FORMAT_SBC24 =
                0x0091;
        static final int WAVE_FORMAT_DOLBY_AC3_SPDIF =
                0x0092;
        static final int WAVE_FORMAT_MEDIASONIC_G723 =
                0x0093;
        static final int WAVE_FORMAT_PROSODY_8KBPS =
                0x0094;
        static final int WAVE_FORMAT_ZYXEL_ADPCM =
                0x0097;
        static final int WAVE_FORMAT_PHILIPS_LPCBB =
                0x0098;
        static final int WAVE_FORMAT_PACKED =
                0x0099;
        static final int WAVE_FORMAT_MALDEN_PHONYTALK =
                0x00A0;
        static final int Gsm =
                0x00A1;
        static final int G729 =
                0x00A2;
        static final int G723 =
                0x00A3;
        static final int Acelp =
                0x00A4;
        /**
         * The codes are not contiguous, and gaps between values have no name here, so membership
         * cannot be tested by range.
         */
        static final int RawAac =
                0x00FF;
        static final int WAVE_FORMAT_RHETOREX_ADPCM =
                0x0100;
        static final int WAVE_FORMAT_IRAT =
                0x0101;
        static final int WAVE_FORMAT_VIVO_G723 =
                0x0111;
        static final int WAVE_FORMAT_VIVO_SIREN =
                0x0112;
        static final int WAVE_FORMAT_DIGITAL_G723 =
                0x0123;
        static final int WAVE_FORMAT_SANYO_LD_ADPCM =
                0x0125;
        static final int WAVE_FORMAT_SIPROLAB_ACEPLNET =
                0x0130;
        static final int WAVE_FORMAT_SIPROLAB_ACELP4800 =
                0x0131;
        static final int WAVE_FORMAT_SIPROLAB_ACELP8V3 =
                0x0132;
        static final int WAVE_FORMAT_SIPROLAB_G729 =
                0x0133;
        static final int WAVE_FORMAT_SIPROLAB_G729A =
                0x0134;
        static final int WAVE_FORMAT_SIPROLAB_KELVIN =
                0x0135;
        static final int WAVE_FORMAT_G726ADPCM =
                0x0140;
        static final int WAVE_FORMAT_QUALCOMM_PUREVOICE =
                0x0150;
        static final int WAVE_FORMAT_QUALCOMM_HALFRATE =
                0x0151;
        static final int WAVE_FORMAT_TUBGSM =
                0x0155;
        static final int WAVE_FORMAT_MSAUDIO1 =
                0x0160;
        static final int WindowsMediaAudio =
                0x0161;
        static final int WindowsMediaAudioProfessional =
                0x0162;
        static final int WindowsMediaAudioLosseless =
                0x0163;
        static final int WindowsMediaAudioSpdif =
                0x0164;
        static final int WAVE_FORMAT_UNISYS_NAP_ADPCM =
                0x0170;
        static final int WAVE_FORMAT_UNISYS_NAP_ULAW =
                0x0171;
        static final int WAVE_FORMAT_UNISYS_NAP_ALAW =
                0x0172;
        static final int WAVE_FORMAT_UNISYS_NAP_16K =
                0x0173;
        static final int WAVE_FORMAT_CREATIVE_ADPCM =
                0x0200;
        static final int WAVE_FORMAT_CREATIVE_FASTSPEECH8 =
                0x0202;
        static final int WAVE_FORMAT_CREATIVE_FASTSPEECH10 =
                0x0203;
        static final int WAVE_FORMAT_UHER_ADPCM =
                0x0210;
        static final int WAVE_FORMAT_QUARTERDECK =
                0x0220;
        static final int WAVE_FORMAT_ILINK_VC =
                0x0230;
        static final int WAVE_FORMAT_RAW_SPORT =
                0x0240;
        static final int WAVE_FORMAT_ESST_AC3 =
                0x0241;
        static final int WAVE_FORMAT_IPI_HSX =
                0x0250;
        static final int WAVE_FORMAT_IPI_RPELP =
                0x0251;
        static final int WAVE_FORMAT_CS2 =
                0x0260;
        static final int WAVE_FORMAT_SONY_SCX =
                0x0270;
        static final int WAVE_FORMAT_FM_TOWNS_SND =
                0x0300;
        static final int WAVE_FORMAT_BTV_DIGITAL =
                0x0400;
        static final int WAVE_FORMAT_QDESIGN_MUSIC =
                0x0450;
        static final int WAVE_FORMAT_VME_VMPCM =
                0x0680;
        static final int WAVE_FORMAT_TPC =
                0x0681;
        static final int WAVE_FORMAT_OLIGSM =
                0x1000;
        static final int WAVE_FORMAT_OLIADPCM =
                0x1001;
        static final int WAVE_FORMAT_OLICELP =
                0x1002;
        static final int WAVE_FORMAT_OLISBC =
                0x1003;
        static final int WAVE_FORMAT_OLIOPR =
                0x1004;
        static final int WAVE_FORMAT_LH_CODEC =
                0x1100;
        static final int WAVE_FORMAT_NORRIS =
                0x1400;
        static final int WAVE_FORMAT_SOUNDSPACE_MUSICOMPRESS =
                0x1500;
        static final int MPEG_ADTS_AAC =
                0x1600;
        static final int MPEG_RAW_AAC =
                0x1601;
        static final int MPEG_LOAS =
                0x1602;
        static final int NOKIA_MPEG_ADTS_AAC =
                0x1608;
        static final int NOKIA_MPEG_RAW_AAC =
                0x1609;
        static final int VODAFONE_MPEG_ADTS_AAC =
                0x160A;
        static final int VODAFONE_MPEG_RAW_AAC =
                0x160B;
        static final int MPEG_HEAAC =
                0x1610;
        static final int WAVE_FORMAT_DVM =
                0x2000;
        /**
         * The Vorbis entries form two runs of three consecutive codes, 0x674F to 0x6751 and 0x676F
         * to 0x6771.
         */
        static final int Vorbis1 =
                0x674F;
        static final int Vorbis2 =
                0x6750;
        static final int Vorbis3 =
                0x6751;
        static final int Vorbis1P =
                0x676F;
        static final int Vorbis2P =
                0x6770;
        static final int Vorbis3P =
                0x6771;
        /**
         * Its own comment marks it as the extended format. The constructors here always set
         * extraSize to 0 and the tag to Pcm, so this value appears only if a caller assigns the
         * protected field directly.
         */
        static final int Extensible =
                0xFFFE; /*Extended format */
        /**
         * The largest 16-bit value, 0xFFFF; no constant here is larger.
         */
        static final int WAVE_FORMAT_DEVELOPMENT =
                0xFFFF;

    }
}
