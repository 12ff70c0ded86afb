/*
 * Captures microphone audio with AudioRecord on a dedicated thread and fans each chunk out to
 * optional end-of-speech detection, a VU meter, a WAV file, a waveform view and a pipe that
 * readAudio drains. startAudio prepares the WAV writer, the 128 KB pipe, a RecorderTask and, when
 * enabled, an EndPointDetector, then starts the recording thread from the Bluetooth helper's
 * callback. The thread hands chunks to dispatchAudio, which queues analysis and file work on one
 * single-thread executor and pipe writes on another. stopAudio clears the shared recording flag,
 * which ends the capture loop; the task then releases AudioRecord, notifies the listener and
 * queues the pipe close behind pending writes, so readers reach end of stream. The instance
 * monitor guards the recording and abort flags, while lock guards start, stop and pausing.
 */
package com.ixnotec.vb.audio;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.ixnotec.vb.VbLog;
import com.ixnotec.vb.audio.BluetoothHelper.BluetoothListener;
import com.ixnotec.vb.epd.EndPointDetector;
import com.ixnotec.vb.epd.EndPointDetector.EndPointDetectorListener;
import com.ixnotec.vb.epd.EndPointDetector.VuMeterListener;
import com.ixnotec.vb.epd.EpdProcessor;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

class InternalEPDMicAudioSource implements AudioSource {

    private static final String LOG_TAG = InternalEPDMicAudioSource.class.getSimpleName();

    // Number of milliseconds read for each step of the reading thread on the
    // microphone
    private static final int CHUNK_DURATION_MS = 100;

    // Default EPD window size
    private static final int DEFAULT_EPD_WINDOW_MS = 400;

    /**
     * 131072 bytes, about 8.2 s of 8 kHz mono 16-bit audio at 16000 bytes per second; once full,
     * pipe writes on pipeExecutor block until readAudio drains some.
     */
    private static final int PIPE_BUFFER_SIZE = 128 * 1024;

    private Context context;

    private WaveformView waveformView;

    // Member Variables
    private boolean wavOutputEnabled = false;
    /**
     * Set by stopAudio while recordingThread is still null, and consumed by the next startAudio,
     * which then clears it and does nothing else.
     */
    boolean skipNextStart = false;
    private boolean abortStart = false;

    private String outputFilename = null;

    private RecorderTask recorderTask = null;
    private Thread recordingThread = null;
    /**
     * Shared run flag: written under the instance monitor and volatile so the recording thread,
     * the executors and readAudio all see a stop.
     */
    private volatile boolean recording = false;

    private PipedOutputStream pipeOut = null;
    private PipedInputStream pipeIn = null;

    private WavWriter wavWriter = null;

    /**
     * Serializes startAudio against stopAudio and carries the pause flag's wait and notify.
     */
    private final Object lock = new Object();

    private AudioFormat audioFormat = AudioFormat.Mono8KPCM16;

    private boolean epdEnabled = false;

    private EpdProcessor epdProcessor = null;
    private EndPointDetector endPointDetector = null;

    /**
     * Passed to a new EndPointDetector on each startAudio; changing it mid-recording does not
     * affect the running detector.
     */
    private int epdSilenceMs = DEFAULT_EPD_WINDOW_MS;

    /**
     * Bytes handed to dispatchAudio since the last start, used by getWavBytes; it grows on the
     * recording thread.
     */
    private int bytesRecorded = 0;

    /**
     * Single-thread executors keep each stream of work in chunk order, and using two means
     * analysis and file writes on vuExecutor cannot hold up pipe writes on pipeExecutor, nor the
     * reverse.
     */
    private final ScheduledExecutorService vuExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService pipeExecutor = Executors.newSingleThreadScheduledExecutor();
    private SpeechListener speechListener = null;
    private AudioRecorderListener recorderListener = null;

    private boolean bluetoothActive = false;

    /**
     * Forwards start and end of speech to speechListener, and on start of speech marks
     * speechStarted.
     */
    EndPointDetectorListener epdListener = new EndPointDetectorListener() {
        @Override
        public void onStartOfSpeech(long timeMs) {
            VbLog.d(LOG_TAG, "EndPointDetector: Start of Speech");
            if (speechListener != null) {
                speechListener.onSpeechStart();
            }
            speechStarted = true;
        }

        @Override
        public void onEndOfSpeech(long timeMs) {
            VbLog.d(LOG_TAG, "EndPointDetector: End of Speech");
            if (speechListener != null) {
                speechListener.onSpeechEnd();
            }
        }
    };

    private boolean speechStarted = false;

    // Constructor -------------------------------------------------------------
    public InternalEPDMicAudioSource() {
        // Init Variables to reasonable defaults
        setRecording(false);
        outputFilename = null; // m_szFilePath;
    }

    // Perform External Setup
    @Override
    public void setContext(final Context context) {
        this.context = context;
    }

    @Override
    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    // Number of channels - Mono or Stereo
    // Sampling Frequency - 8K or 16K
    @Override
    public void setAudioFormat(AudioFormat audioFormat) {
        // A null format is ignored and keeps the current one.
        if (audioFormat != null) {
            if (audioFormat.getFrequency() != 8000 && audioFormat.getFrequency() != 16000) {
                throw new IllegalArgumentException("The frequency must be 8khz or 16khz");
            }
            this.audioFormat = audioFormat;
        }
    }

    @Override
    public void setEpdEnabled(boolean frameworkEpd) {
        this.epdEnabled = frameworkEpd;
    }

    @Override
    public void setEpdSilenceMs(int epdSilenceMs) {
        this.epdSilenceMs = epdSilenceMs;
    }

    @Override
    public void setSpeechListener(SpeechListener speechListener) {
        this.speechListener = speechListener;
    }

    @Override
    public void setRecorderListener(AudioRecorderListener recorderListener) {
        this.recorderListener = recorderListener;
    }

    // Recording Filename
    @Override
    public void setOutputFilename(String outputFilename) {
        // Null or empty names are ignored and keep the previous name; once a name is set, WAV
        // output stays enabled for later recordings.
        if (!TextUtils.isEmpty(outputFilename)) {
            this.outputFilename = outputFilename;
            wavOutputEnabled = true;
            // replace swaps every ".pcm" occurrence, not only the suffix: "take.pcm" becomes
            // "take.wav".
            if (this.outputFilename.endsWith(".pcm")) {
                // Sanitize a little bit and use the .wav extension
                this.outputFilename = this.outputFilename.replace(".pcm", ".wav");
                VbLog.w(LOG_TAG, "setOutputFilename - Sanitized .pcm extension to .wav");
            }
        }
    }

    @Override
    public void deleteOutputFile() {
        if (outputFilename != null) {
            File fileToDelete = new File(outputFilename);
            VbLog.d(LOG_TAG, outputFilename);
            // A failed delete, such as a missing file, only skips the final log line.
            boolean deleteResult = fileToDelete.delete();
            VbLog.d(LOG_TAG, "\"" + outputFilename + "\"");
            if (deleteResult) {
                VbLog.d(LOG_TAG, "Deleted \"" + outputFilename + "\"");
            }
        }
    }

    @Override
    public String getOutputFilename() {
        return outputFilename;
    }

    /**
     * Pause audio recording temporarily.
     */
    @Override
    public void pause() {
        // pause and resume take the instance monitor to read recorderTask, then the task takes
        // lock to set its flag and wake the waiting loop.
        synchronized (this) {
            if (recorderTask != null) {
                recorderTask.setPaused(true);
            }
        }
    }

    /**
     * Resume paused audio recording.
     */
    @Override
    public void resume() {
        synchronized (this) {
            if (recorderTask != null) {
                recorderTask.setPaused(false);
            }
        }
    }

    @Override
    public boolean isPaused() {
        synchronized (this) {
            return recorderTask != null && recorderTask.isPaused();
        }
    }

    private synchronized void setStartAborted(boolean aborted) {
        abortStart = aborted;
    }

    private synchronized boolean isStartAborted() {
        return abortStart;
    }

    // Start the Sampler and File Writer
    @Override
    public void startAudio() {
        VbLog.d(LOG_TAG, "Start - IN");
        // A stop that arrived before any recording thread existed cancels exactly this one start.
        if (skipNextStart == true) {
            // Skip the start because the AudioStop was called before we could
            // even call
            skipNextStart = false;
        } else {
            // Initialize the Recording Job
            synchronized (lock) {
                VbLog.d(LOG_TAG, "Start mutex notified!");

                // If there is a waveform view, reset it for the new recording
                if (this.waveformView != null) {
                    // The view receives the current format and is cleared before any chunk of the
                    // new recording is appended.
                    waveformView.setAudioFormat(audioFormat);
                    waveformView.reset();
                }

                speechStarted = false;

                setRecording(true);

                recorderTask = null;
                bytesRecorded = 0;
                VbLog.d(LOG_TAG, "Start - m_szFilePath=" + outputFilename);

                // Remove any output file left from a previous recording.
                deleteOutputFile();

                if (wavOutputEnabled) {
                    VbLog.d(LOG_TAG, "Start - setting WAV header");
                    wavWriter = new WavWriter();
                    wavWriter.open(outputFilename, audioFormat.getChannel(), audioFormat.getFrequency(), audioFormat.getBitsPerSample());
                }

                // Manage Pipe I/O Stream for Callback
                try {
                    // Each start builds a new pipe pair, so readAudio reads only this recording's
                    // data.
                    pipeOut = new PipedOutputStream();
                    pipeIn = new PipedInputStream(pipeOut, PIPE_BUFFER_SIZE);
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                    VbLog.e(LOG_TAG, "Failed to create audio pipe");
                    setRecording(false);
                    return;
                }

                // Abort if the start was cancelled before the recording
                // resources were initialized.
                if (isStartAborted()) {
                    VbLog.d(LOG_TAG, "AudioStart END before init resources");
                    setStartAborted(false);
                    return;
                }

                // Building the task opens AudioRecord immediately; if that fails, the task reports
                // onError and clears recording before this method continues.
                recorderTask = new RecorderTask(audioFormat);
                if (recorderTask.audioRecord != null) {
                    recordingThread = new Thread(recorderTask);
                    // Initialize EPD when it is enabled
                    if (epdEnabled) {
                        // A new processor and detector are made for every recording, and the VU
                        // meter listener routes their amplitudes to recorderListener.
                        epdProcessor = new EpdProcessor();
                        endPointDetector = new EndPointDetector();
                        endPointDetector.setSilenceDurationMs(epdSilenceMs);
                        endPointDetector.setEpdProcessor(epdProcessor);
                        endPointDetector.setListener(epdListener);
                        endPointDetector.setVuMeterListener(new VuMeterListener() {

                            @Override
                            public void onUpdateVUMeter(double amplitude) {
                                if (recorderListener != null) {
                                    recorderListener.onUpdateVUMeter(amplitude);
                                }
                            }
                        });
                        endPointDetector.start();
                    }

                    // Capture begins only inside this callback: the thread starts when the helper
                    // reports the Bluetooth state, and bluetoothActive records whether stopAudio
                    // must stop Bluetooth.
                    BluetoothHelper.startBluetooth(context, new BluetoothListener() {

                        @Override
                        public void onBluetoothStateChanged(boolean isOn) {
                            VbLog.d(LOG_TAG, "onStartRecording - bluetoothFlag = " + isOn);
                            bluetoothActive = isOn;
                            // Start recording thread
                            recordingThread.start();
                        }
                    });

                } else {
                    VbLog.e(LOG_TAG, "Failed to create Audio Recorder");
                    setRecording(false);
                }
            }
            VbLog.d(LOG_TAG, "Start END");
        }
    }

    // Stop the sampler and File Writer
    @Override
    public void stopAudio() {
        synchronized (lock) {
            VbLog.d(LOG_TAG, "Stop START");
            // Clearing the flag first lets the capture loop exit at its next check, after its
            // current read returns.
            setRecording(false);
            setStartAborted(false);
            if (epdEnabled && endPointDetector != null) {
                endPointDetector.stop();
            }
            try {
                if (recordingThread != null) {
                    // Waits up to 2 seconds for the loop to finish, release AudioRecord and
                    // notify; a thread still alive after that is interrupted, which breaks a pause
                    // wait.
                    recordingThread.join(2000);
                    if (recordingThread.isAlive()) {
                        VbLog.d(LOG_TAG, "AudioStop interrupting audio");
                        recordingThread.interrupt();
                    }
                } else {
                    // No thread exists yet, so the next startAudio call is consumed without
                    // recording.
                    skipNextStart = true;
                }
            } catch (InterruptedException e) {
                // no-op
            }

            if (bluetoothActive) {
                BluetoothHelper.stopBluetooth(context);
            }
            VbLog.d(LOG_TAG, "Stop END");
        }
    }

    @Override
    public boolean isRecording() {
        synchronized (this) {
            return recording;
        }
    }

    private synchronized void setRecording(boolean recording) {
        this.recording = recording;
    }

    @Override
    public int readAudio(int maxReadLen, byte[] buffer) {
        // Returns -1 for a non-positive length, at end of stream after a stop, or when the read
        // throws; returns 0 when no pipe exists yet or when end of stream is hit while recording
        // is still set.
        int bytesRead = -1;
        if (pipeIn == null) {
            return 0;
        }
        if (maxReadLen > 0) {
            try {
                // read blocks until at least one byte is available or the write end is closed, and
                // flush wakes a blocked reader so it picks up bytes already written.
                pipeOut.flush();  // make sure data to be read has been pushed out of the OutputStream
                bytesRead = pipeIn.read(buffer, 0, maxReadLen);
                if (bytesRead < 0) {
                    if (isRecording()) {
                        bytesRead = 0;
                    } else {
                        VbLog.v(LOG_TAG, "getAudioBuffer - recording stopped, end of stream!");
                        // Reaching end of stream after a stop drops the EPD references.
                        clearEpd();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace(System.err);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
        return bytesRead;
    }

    @Override
    public int getBytesRecorded() {
        return bytesRecorded;
    }

    @Override
    public byte[] getWavBytes() {
        // Only format values and the dispatched byte count are passed, so the result follows how
        // many bytes the last recording produced.
        return AudioUtil.createWavBytes(audioFormat.getFrequency(), audioFormat.getChannel(), audioFormat.getBitsPerSample(), bytesRecorded);
    }

    @Override
    public void setWaveformView(WaveformView waveformView) {
        this.waveformView = waveformView;
    }

    private void dispatchAudio(final byte[] data, final int length, final int samplingRate, final int channels,
            final int bitsPerSample) {
        // Empty or failed reads are dropped here so the counter, listeners and pipe see only real
        // data.
        if (length > 0 && data != null && data.length > 0) {
            // Counted on the recording thread before the work is queued, so getWavBytes may
            // include chunks not yet written to the file or pipe.
            bytesRecorded += length;

            // Write Data to the Wave File and Stream
            vuExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    // With EPD on, the processor gets the chunk and VU updates come from the
                    // detector's meter listener; otherwise the volume is computed here, and only
                    // while still recording.
                    if (epdEnabled && epdProcessor != null) {
                        epdProcessor.process(data, length, samplingRate, channels, bitsPerSample);
                    } else {
                        if (recorderListener != null && isRecording()) {
                            recorderListener.onUpdateVUMeter(AudioUtil.calculateVolume(data, length));
                        }
                    }

                    if (wavOutputEnabled) {
                        // WavWriter takes a sample count: a 1600-byte chunk of mono 16-bit audio
                        // is 12800 bits, divided by 16 gives 800 samples.
                        final int bits = length * 8;
                        final int samples = bits / (channels * bitsPerSample);
                        wavWriter.write(data, samples);
                    }

                    if (waveformView != null && isRecording()) {
                        // Chunk duration in ms: at 8000 Hz mono 16-bit, bps is 16000 bytes per
                        // second, so 1600 bytes give 1600 * 1000 / 16000 = 100 ms.
                        final int bps = samplingRate * channels * bitsPerSample / 8;
                        final int duration = length * 1000 / bps;
                        waveformView.appendAudio(data, duration); // duration in milliseconds
                    }
                }

            });
            pipeExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The chunk array is written as is; the capture loop allocates a new array
                        // per read, so the array is not overwritten while this write waits in the
                        // queue.
                        pipeOut.write(data, 0, length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void onRecorderReady() {
    }

    private void notifyStarted() {
        if (recorderListener != null) {
            recorderListener.onStarted();
        }
    }

    private void notifyFinished(boolean success) {
        // The listener is told first, then the pipe close is queued on pipeExecutor behind every
        // pending write, so a reader receives all data before end of stream.
        if (recorderListener != null) {
            if (success) {
                recorderListener.onFinished();
            } else {
                recorderListener.onError();
            }
        }
        pipeExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    pipeOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void clearEpd() {
        epdProcessor = null;
        endPointDetector = null;
    }

    /**
     * Owns one AudioRecord configured from an AudioFormat; constructing the task opens the device,
     * and run captures until the recording flag is cleared.
     */
    class RecorderTask implements Runnable {

        private volatile boolean running;
        private int sampleRate = 8000;
        private int channels = 1;
        private int encoding = android.media.AudioFormat.ENCODING_PCM_16BIT;
        private final int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        /**
         * Holds the bit width from the format, 8 or 16, once constructed; this initializer is
         * always replaced.
         */
        private int bitsPerSample = 2;
        AudioRecord audioRecord = null;private int channelConfig;
        private int chunkBytes;

        public RecorderTask(AudioFormat format) {
            sampleRate = format.getFrequency(); // 8kHz is telephony quality
            channelConfig = format.getChannel() == 1 ? android.media.AudioFormat.CHANNEL_IN_MONO : android.media.AudioFormat.CHANNEL_IN_STEREO;
            channels = format.getChannel();
            encoding = format.getBitsPerSample() == 8 ? android.media.AudioFormat.ENCODING_PCM_8BIT : android.media.AudioFormat.ENCODING_PCM_16BIT;
            bitsPerSample = format.getBitsPerSample();
            setPaused(false);

            // Sizes come from rate and sample width: for 8000 Hz 16-bit, bytesPerSec = 8000 * 2 =
            // 16000, the buffer target is 16000 * 400 / 1000 = 6400 bytes and a chunk is 16000 *
            // 100 / 1000 = 1600 bytes.
            int bytesPerSec = sampleRate * (bitsPerSample >> 3);
            int audioBufferBytes = (bytesPerSec * DEFAULT_EPD_WINDOW_MS) / 1000;  // default to record 400ms (for EPD)
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
            // The platform minimum replaces the 400 ms size only when it is a valid size and
            // larger; error codes from getMinBufferSize leave the 400 ms size in place.
            if (minBufferSize != AudioRecord.ERROR_BAD_VALUE && minBufferSize != AudioRecord.ERROR
                    && minBufferSize > audioBufferBytes) {
                audioBufferBytes = minBufferSize;
            }
            chunkBytes = (bytesPerSec * CHUNK_DURATION_MS) / 1000;
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, encoding,
                    audioBufferBytes);

            // On a failed init the device is released and the listener gets onError through
            // notifyFinished(false), which also queues the pipe close.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                VbLog.w(LOG_TAG, "Failed to init Audio Recorder");
                release();
                notifyFinished(false);
            } else {
                // Signal Completed
                onRecorderReady();
            }
        }

        @Override
        public void run() {
            VbLog.d(LOG_TAG, "Recorder.Run - instanceSR=" + audioRecord.getSampleRate());

            // Start the Sampling Loop
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            audioRecord.startRecording();

            notifyStarted();

            // This monitor is the task's own; isRecording and setRecording use the outer
            // instance's monitor, so a stop is not blocked by the running loop.
            boolean success = true;
            synchronized (this) {
                while (isRecording()) {
                    // A fresh array per chunk is needed because dispatchAudio hands it to two
                    // executors that read it later; a shared buffer would be overwritten by the
                    // next read.
                    byte[] audioBuffer = new byte[chunkBytes];
                    final int bytesRead = audioRecord.read(audioBuffer, 0, audioBuffer.length);

                    // Add Thread Pause support; lock is taken only while paused, so a stopAudio
                    // that holds it while joining does not hold up this loop.
                    if (running) synchronized (lock) {
                        // While paused the loop waits on lock in 250 ms slices, woken early by
                        // setPaused; an interrupt clears recording and the pause, so the loop
                        // exits.
                        while (isPaused()) {
                            try {
                                lock.wait(250);
                            } catch (InterruptedException e) {
                                VbLog.d(LOG_TAG, " Thread is interupted");
                                setRecording(false);
                                setPaused(false);
                            }
                        }
                    }
                    // Test for recording still active
                    if (!isRecording()) {
                        break;
                    } else if (bytesRead > 0) {
                        dispatchAudio(audioBuffer, bytesRead, sampleRate, channels, bitsPerSample);
                    } else if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        VbLog.e(LOG_TAG, "read() returned AudioRecord.ERROR_INVALID_OPERATION");
                        success = false;
                        break;
                    } else if (bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                        VbLog.e(LOG_TAG, "read() returned AudioRecord.ERROR_BAD_VALUE");
                        success = false;
                        break;
                    }
                }
            }
            VbLog.d(LOG_TAG, "Recorder.Run - end recording");
            // release also clears the recording flag, then onFinished (onError after a failed
            // read) is sent and the pipe close is queued.
            release();

            // Signal Stop Completed
            notifyFinished(success);

            VbLog.d(LOG_TAG, "Recorder.Run - DONE");
        }

        public void setPaused(boolean p) {
            synchronized (lock) {
                // The field named running holds the paused flag; notify wakes the capture loop
                // waiting in its pause check.
                running = p;
                lock.notify();
            }
        }

        public boolean isPaused() {
            synchronized (lock) {
                return running;
            }
        }

        private void release() {
            // stop is called only if the device is still recording, then its resources are
            // released and the field cleared; the shared recording flag is cleared too, ending any
            // loop still testing it.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
            setRecording(false);
        }
    }

}
