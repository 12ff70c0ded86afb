/*
 * Wraps a RecorderEngine behind a start and stop API and keeps the last recording, or audio loaded
 * from bytes or a file, in memory. The constructor builds one engine for the chosen format, and
 * later calls forward the live-data listener, the silence duration and the waveform view to it.
 * startAudio installs internalListener on the engine, which forwards callbacks to the caller's
 * listener and, on finish, copies the engine's recorded audio into this object before resetting
 * the engine. The audio field is shared by both setAudio overloads, storeAudio and the getters,
 * and getAudio Base64-decodes whatever it holds.
 */
package com.ixnotec.vb.audio;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * Audio Recorder is responsible for recording audio from MIC. The record is
 * initialized with a specific audio format. It cannot be changed during run
 * time. By default, the audio format is Mono, 8 Khz, 16 bits per sample.
 * <p>
 * We have built-in End of Speech detection that we can enable or disable when
 * start to record.
 * <p>
 * To get the waveform of audio recording, you have to set - <br>
 * 1. WaveformView to the AudioRecorder by calling
 * AudioRecorder.setWaveformView(WaveformView)<br>
 * 2. Get the WaveformView object from the layout xml.
 * <p>
 * {@link WaveformView} for more information to use this widget.
 * 
 */
public class AudioRecorder {

    /**
     * Carried by AudioException so callers can tell why a start or a stop failed.
     */
    public static enum AudioRecorderErrorType {
        /** Fail to start because audio is already running */
        AudioAlreadyRunning,
        /** Fail to stop audio because audio is not running */
        AudioNotRunning,
        /** Fail to start */
        AudioStartFailed
    }

    /**
     * Real time Audio data listener.
     */
    public interface LiveAudioUpdaterListener {

        /**
         * Receive audio data recording in real time.
         */
        public void onUpdateAudioData(byte[] audioBuffer, int bufferSize);
    }

    /**
     * Inner, non-static class, so each instance belongs to an AudioRecorder; its type stays
     * AudioStartFailed unless the two-argument constructor sets another.
     */
    public class AudioException extends Exception {

        private static final long serialVersionUID = 8835863294338045682L;

        private AudioRecorderErrorType type = AudioRecorderErrorType.AudioStartFailed;

        AudioException(String msg) {
            super(msg);
        }

        AudioException(String msg, AudioRecorderErrorType type) {
            super(msg);
            setType(type);
        }

        AudioException(Exception e) {
            super(e);
        }

        public AudioRecorderErrorType getType() {
            return type;
        }

        void setType(AudioRecorderErrorType type) {
            this.type = type;
        }
    }

    // audio data that we have from last recording. It could be from a file.
    private byte[] audio = null;

    /**
     * The caller's listener for the current recording; replaced on every startAudio and read by
     * internalListener.
     */
    private AudioRecorderListener listener = null;

    /**
     * Package-visible engine created once per recorder; most operations here delegate to it.
     */
    RecorderEngine recorder = null;

    private Context context;

    private AudioFormat audioFormat = AudioFormat.Mono8KPCM16;

    /**
     * Fallback used when setSilenceDurationInMs receives zero or less.
     */
    private final int initialSilenceMs = 1000;

    private int silenceDurationMs = 1000;

    /**
     * Construtor for AudioRecorder with default audio format (Mono 8 Khz, 16
     * bits per sample)
     */
    public AudioRecorder(Context context) {
        this(context, AudioFormat.Mono8KPCM16);
    }

    /**
     * Constructor for AudioRecorder with specific audio format.
     * 
     * @param context The application's Context
     * @param audioFormat audio format for recorder.
     */
    public AudioRecorder(Context context, AudioFormat audioFormat) {
        this.context = context;
        this.audioFormat = audioFormat;
        // silenceDurationMs still holds its initializer of 1000 here, so the engine starts with a
        // one-second silence window until setSilenceDurationInMs is called.
        recorder = new RecorderEngine(context, audioFormat, silenceDurationMs);

    }

    /**
     * Register "real time" Audio data listener.
     * 
     * @param listener LiveAudioUpdaterListener to receive the real time audio
     *            data while recording.
     * 
     */
    public void registerLiveAudioUpdaterListener(LiveAudioUpdaterListener listener) {
        recorder.setLiveAudioUpdaterListener(listener);
    }

    /**
     * Set silence duration before EPD (End of Speech detection) stop audio
     * recording. This is only take effect when we have set to enable epd on the
     * {@link AudioRecorder#startAudio(boolean, AudioRecorderListener)}
     * <p>
     * Default is 1s
     * 
     * @param silenceDurationMs silence duration in milliseconds
     */
    public void setSilenceDurationInMs(int silenceDurationMs) {
        // Zero or negative input falls back to the default instead of being rejected:
        // setSilenceDurationInMs(-5) stores 1000 and passes 1000 to the engine.
        if (silenceDurationMs > 0) {
            this.silenceDurationMs = silenceDurationMs;
        } else {
            this.silenceDurationMs = initialSilenceMs;
        }
        recorder.setSilenceDurationMs(this.silenceDurationMs);
    }

    /**
     * Gets the current audio data recorded buffer. This can be used to re-play
     * the last audio recorded.
     * <p>
     * <b>Note: if you want to re-play the audio, use
     * {@link AudioRecorder#getAudioFormat()} for audio format/rate of the audio
     * buffer.</b>
     */
    public byte[] getAudio() {
        // Null passes through as null; otherwise the stored bytes are decoded as Base64 text, the
        // form both setAudio overloads store.
        return (audio != null) ? Base64.decode(audio, Base64.DEFAULT) : audio;
    }

    /**
     * Gets the current audio data recorded buffer. This can be used to re-play
     * the last audio recorded.
     * <p>
     */
    public byte[] getAudioBase64() {
        // Returns the field's array itself without decoding, so the caller shares the recorder's
        // stored bytes.
        return audio;
    }

    /**
     * Set the audio data for the record. Usually this is paired with
     * {@link AudioRecorder#getAudio()}.
     * 
     * @param audioBytes audio data
     */
    public void setAudio(byte[] audioBytes) {
        if (audioBytes != null) {
            // Encoded as Base64 so getAudio can decode it back; a null argument clears the stored
            // audio.
            this.audio = Base64.encode(audioBytes, Base64.DEFAULT);
        } else {
            this.audio = audioBytes;
        }
    }

    /**
     * Store the audio bytes that were recorded.
     */
    void storeAudio(byte[] audioBytes) {
        // Stored Base64-encoded like setAudio, so getAudio decodes it back; internalListener
        // calls this with the engine's recorded audio.
        setAudio(audioBytes);
    }

    /**
     * Set the audio file for the record data. Usually this is paired with
     * {@link AudioRecorder#getAudio()}.
     * 
     * @param audioFile audio file
     */
    public void setAudio(File audioFile) {
        if (audioFile == null) {
            this.audio = null;
        } else {
            // The buffer is sized from the file length cast to int and filled by a single read
            // call before being encoded as Base64.
            byte[] audioData = new byte[(int) audioFile.length()];
            try {
                FileInputStream fis = new FileInputStream(audioFile);
                fis.read(audioData); // read file into bytes[]
                fis.close();
                this.audio = Base64.encodeToString(audioData, Base64.DEFAULT).getBytes();
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException("File not found: " + audioFile.getPath());
            } catch (IOException e) {
                throw new IllegalAccessError("Failure to access file: " + audioFile.getPath());
            }
        }
    }

    /**
     * Set (or clear) the waveform view which displays the live waveform as
     * audio data is recorded {@link WaveformView} for more information to use
     * this widget.
     * 
     * @param waveformView - the view, or null (if no view was desired, or the
     *            view should be cleared)
     */
    public void setWaveformView(WaveformView waveformView) {
        recorder.setWaveformView(waveformView);
    }

    /**
     * Starts audio recording
     * 
     * @param epd indicating if end point detector should be used automatically
     *            or not.
     * @param listener listener to notify the status of recording
     * @throws AudioException if the audio is already running or fails to start
     */
    public void startAudio(boolean epd, AudioRecorderListener listener) throws AudioException {
        // Only the RECORDING state blocks a new start; any other state, including ERROR, lets the
        // engine be configured and started again.
        if (recorder.getState() == RecorderEngine.RecorderState.RECORDING) {
            throw new AudioException("Audio Recorder is running", AudioRecorderErrorType.AudioAlreadyRunning);
        }

        // The listener is stored before the engine starts so internalListener can forward
        // onStarted from the first callback.
        this.listener = listener;

        // Listener, EPD flag, initialize and start are applied together under this recorder's
        // monitor, with initialize always before start.
        synchronized (this) {
            recorder.setEpdEnabled(epd);
            recorder.setRecorderListener(internalListener);
            recorder.initialize();
            recorder.start();
        }

        // Start failure is detected only by reading the engine state once start has returned.
        if (recorder.getState() == RecorderEngine.RecorderState.ERROR) {
            throw new AudioException("Audio Recorder fail to start", AudioRecorderErrorType.AudioStartFailed);
        }
    }

    /**
     * Stop the audio recording. {@link AudioRecorderListener#onFinished()} will
     * be called
     * 
     * @throws AudioException if not running.
     */
    public void endAudio() throws AudioException {
        // A null engine makes this a silent no-op; otherwise any state other than RECORDING throws
        // AudioNotRunning.
        if (recorder != null) {
            if (recorder.getState() != RecorderEngine.RecorderState.RECORDING) {
                throw new AudioException("Audio Recorder is not running", AudioRecorderErrorType.AudioNotRunning);
            }
            recorder.stop();
        }
    }

    /**
     * Get audio format that used by recorder because it is required in
     * determine audio in {@link AudioRecorder#getAudio()}
     */
    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    /**
     * Return string with/without last path segment (including the leading
     * slash).
     */
    private String stripLastPathSegment(String path) {
        int offset;
        if (!TextUtils.isEmpty(path) && (offset = path.lastIndexOf("/")) > 0) {
            return path.substring(0, offset);
        } else {
            return path;
        }
    }

    /**
     * Engine callbacks arrive here first; each one checks the caller's listener for null, since
     * startAudio accepts a null listener.
     */
    final AudioRecorderListener internalListener = new AudioRecorderListener() {

        @Override
        public void onStarted() {
            if (listener != null) {
                listener.onStarted();
            }
        }

        @Override
        public void onFinished() {
            // Take the recorded audio data and store it for later usage
            byte[] recordedAudio = recorder.getRecordedAudio();
            storeAudio(recordedAudio);
            if (listener != null) {
                listener.onFinished();
            }
            // Reset runs only after the caller's callback returns, leaving the engine ready for
            // the next startAudio.
            recorder.reset();
        }

        @Override
        public void onError() {
            if (listener != null) {
                listener.onError();
            }
            // An error also resets the engine but leaves the previously stored audio unchanged.
            recorder.reset();
        }

        @Override
        public void onUpdateVUMeter(double amplitude) {
            if (listener != null) {
                listener.onUpdateVUMeter(amplitude);
            }
        }
    };

}
