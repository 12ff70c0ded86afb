/*
 * Describes a PCM audio format as a sample rate, a channel count and a sample width, and accepts
 * only 8000 or 16000 Hz, 1 or 2 channels and 8 or 16 bits. The constructor passes each value
 * through a private validating setter, so an instance holds only accepted values and cannot change
 * afterwards. The eight public constants cover every accepted combination.
 */
package com.ixnotec.vb.audio;

/**
 * <p>
 * Speech audio format definition.
 * <p>
 * We provide several pre-defined audio format for:
 * <li>Mono, 8Khz, PCM 8bits - AudioFormat.Mono8KPCM8
 * <li>Mono, 8Khz, PCM 16bits - AudioFormat.Mono8KPCM16
 * <li>Mono, 16Khz, PCM 8bits - AudioFormat.Mono16KPCM8
 * <li>Mono, 16Khz, PCM 16bits - AudioFormat.Mono16KPCM16
 * <li>Stereo, 8Khz, PCM 8bits - AudioFormat.Stereo8KPCM8
 * <li>Stereo, 8Khz, PCM 16bits - AudioFormat.Stereo8KPCM16
 * <li>Stereo, 16Khz, PCM 8bits - AudioFormat.Stereo16KPCM8
 * <li>Stereo, 16Khz, PCM 16bits - AudioFormat.Stereo16KPCM16
 * 
 * You can also create new audio format for:
 * <li>Audio frequency - only support 8Khz or 16Khz.
 * <li>Number of audio channels - 1 mono channel or 2 stereo channels.
 * <li>Bits per sample - 8 or 16.
 * 
 */
public class AudioFormat {

    public static final AudioFormat Mono8KPCM16 = new AudioFormat(8000, 1, 16);

    public static final AudioFormat Mono8KPCM8 = new AudioFormat(8000, 1, 8);

    public static final AudioFormat Mono16KPCM16 = new AudioFormat(16000, 1, 16);

    public static final AudioFormat Mono16KPCM8 = new AudioFormat(16000, 1, 8);

    public static final AudioFormat Stereo8KPCM16 = new AudioFormat(8000, 2, 16);

    public static final AudioFormat Stereo8KPCM8 = new AudioFormat(8000, 2, 8);

    public static final AudioFormat Stereo16KPCM16 = new AudioFormat(16000, 2, 16);

    public static final AudioFormat Stereo16KPCM8 = new AudioFormat(16000, 2, 8);

    /**
     * These initial values are always overwritten, because the constructor runs every setter and
     * each setter either assigns or throws.
     */
    private int frequency = 8000;

    private int channel = 1;

    private int bitsPerSample = 16;

    /**
     * Validation runs in the order frequency, channel, bits, so the first bad value decides the
     * exception; for example new AudioFormat(44100, 3, 16) fails on the frequency before the
     * channel is checked.
     */
    public AudioFormat(int frequency, int channel, int bitsPerSample) {
        this.setFrequency(frequency);
        this.setChannel(channel);
        this.setBitsPerSample(bitsPerSample);
    }

    /**
     * Frequency, in Hz.
     */
    public int getFrequency() {
        return frequency;
    }

    /**
     * Number of channels, 1 is mono. 2 is stereo.
     */
    public int getChannel() {
        return channel;
    }

    /**
     * Bit per sample, 8 or 16
     */
    public int getBitsPerSample() {
        return bitsPerSample;
    }

    private void setFrequency(int frequency) {
        // Only the two exact values pass, so 11025 or 8001 both throw.
        if (frequency == 8000 || frequency == 16000) {
            this.frequency = frequency;
        } else {
            throw new IllegalArgumentException("Only support frequency 8000 kHz or 16000 kHz");
        }
    }

    private void setChannel(int channel) {
        // Anything other than 1 or 2, including 0 or a negative count, throws before the field is
        // touched.
        if (channel != 1 && channel != 2) {
            throw new IllegalArgumentException("Invalid channel value, it should be 1 (mono) or 2 (stereo)");
        }
        this.channel = channel;
    }

    private void setBitsPerSample(int bitsPerSample) {
        if (bitsPerSample != 8 && bitsPerSample != 16) {
            throw new IllegalArgumentException("Only support 8 or 16 bits per sample");
        }
        this.bitsPerSample = bitsPerSample;
    }
}
