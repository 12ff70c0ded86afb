/*
 * Records microphone PCM with AudioRecord and hands each read to a pipe drained by getAudioBuffer,
 * an optional WAV file, VU-meter callbacks and a WaveformView. start() prepares the WAV writer and
 * pipe under lock. The main thread then creates a worker thread and, once BluetoothHelper reports
 * onStartRecording, a RawRecorder on it. RawRecorder polls every 20 ms and fills 400 ms buffers in
 * 100 ms reads; with the VU meter on, each buffer is also queued on the main thread for b().
 * stop() posts RawRecorder.stop to the worker, whose last read and finishRecording notify the
 * listener, close the pipe and shut down.
 */
package com.ixnotec.vb.audio;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixnotec.dragon.toolkit.audio2.pipes.i;
import com.ixnotec.dragon.toolkit.audio2.pipes.q;
import com.ixnotec.vb.VbLog;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

class MntMicAudioSource extends com.ixnotec.dragon.toolkit.audio2.sources.f implements AudioSource {

    /**
     * Bytes per 16-bit sample: the recorder divides byte counts by it to get sample counts for
     * timestamps, and uses it in the minimum AudioRecord buffer size.
     */
    private static final int BYTES_PER_SAMPLE = 2;
    private static final String TAG = MntMicAudioSource.class.getSimpleName();
    private static final int CHANNEL_CONFIG = android.media.AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = android.media.AudioFormat.ENCODING_PCM_16BIT;
    private static final int AUDIO_SOURCE =
    		MediaRecorder.AudioSource.VOICE_RECOGNITION;
    // Size in bytes of the pipe between the recorder and the reader
    private static final int PIPE_SIZE = 131072;

    // Duration in ms of one read chunk
    private static final int BUFFER_MS = 100;

    // Don't keep more than 400ms of audio in a buffer
    private final int bufferDurationMs = 400;

    /**
     * Runs VU level, WAV writing and waveform updates for each captured slice on its own thread,
     * in arrival order, apart from the pipe writes.
     */
    private final ScheduledExecutorService vuExecutor = Executors
            .newSingleThreadScheduledExecutor();
    /**
     * Single thread for every pipe write and for the final pipe close, so the close queued by
     * finishRecording runs after all writes queued before it and the reader gets all audio before
     * end of stream.
     */
    private final ScheduledExecutorService writeExecutor = Executors
            .newSingleThreadScheduledExecutor();
    private AudioSource.SpeechListener speechListener = null;
    private AudioRecorderListener recorderListener = null;

    /**
     * Posts to the main looper: the worker setup in start, additions to pendingBuffers and the
     * teardown in finishRecording.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context context;
    private WaveformView waveformView;

    private com.ixnotec.dragon.toolkit.audio2.g pipeRate;
    private Handler workerHandler;
    private com.ixnotec.dragon.toolkit.util2.d workerThread;
    private RawRecorder rawRecorder;
    private boolean wavEnabled = false;
	private boolean speechStarted = false;
	private boolean bluetoothOn = false;
	/**
	 * When set, the next start() call only clears it and returns without recording.
	 */
	boolean ignoreNextStart = false;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public com.ixnotec.dragon.toolkit.audio2.g g() {
        return pipeRate;
    }

    @Override
    public boolean h() {
        return isCapturing();
    }

    @Override
    public int j() {
        return pendingBuffers.size();
    }

    @Override
    protected com.ixnotec.dragon.toolkit.audio2.a b() {
        return pollBuffer();
    }

    /**
     * Hands out queued buffers oldest first, or null when the queue is empty; b() delegates here
     * and j() reports the queue size.
     */
    protected com.ixnotec.dragon.toolkit.audio2.b pollBuffer() {
        if (!pendingBuffers.isEmpty())
            return pendingBuffers.remove(0);
        return null;
    }

    private boolean stopRequested = false;
    private String outputFilename = null;
    private volatile boolean paused = false;
    private volatile boolean capturing = false;
    private PipedOutputStream pipeOutput = null;
    private PipedInputStream pipeInput = null;
    private WavWriter wavWriter = null; 
    private final Object lock = new Object();
    private AudioFormat audioFormat = AudioFormat.Mono8KPCM16;
    private int bytesRecorded;
    private boolean vuMeterEnabled = false;
    /**
     * Silence length handed to the silence pipe; by the scaling in setSilenceDuration the default
     * 50 matches 1000 ms.
     */
    private int silenceFrames = 50;

    public MntMicAudioSource() {
        super();
        setCapturing(false);
        outputFilename = null;
        pipeRate = pipeRateFor(audioFormat);
    }

    @Override
    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    @Override
    public void setAudioFormat(AudioFormat aFormat) {
        // Null is ignored, and any rate other than 8000 or 16000 Hz throws before anything is
        // stored, so audioFormat and pipeRate change together.
        if (aFormat != null) {
			if (aFormat.getFrequency() != 8000 
					&& aFormat.getFrequency() != 16000)
    			throw (new java.lang.IllegalArgumentException(
    					"The frequency must be 8khz or 16khz"));
    		audioFormat = aFormat;
    		pipeRate = pipeRateFor(audioFormat);
        }
    }

    @Override
    public void setVuMeterEnabled(boolean enabled) {
        this.vuMeterEnabled = enabled;
    }

    @Override
    public void setSilenceDuration(int duration) {
    	VbLog.d(TAG, "setSilenceDuration = " + duration);
		// Integer arithmetic gives one unit per 20 ms: 1000 ms gives 50, 500 ms gives 25, and
		// under 20 ms gives 0. The value is read only by createPipes, so it applies from the next
		// start with the VU meter on.
		silenceFrames = duration * 50 / 1000;
    }

	@Override
	public void setSpeechListener(AudioSource.SpeechListener sl) {
		speechListener = sl;
	}

    @Override
    public void setAudioRecorderListener(AudioRecorderListener al) {
        recorderListener = al;
    }

    @Override
    public void setOutputFilename(String path) {
        // A null or empty path leaves the previous name and the WAV flag unchanged. A .pcm name is
        // renamed because a WAVE header is written, so rec.pcm becomes rec.wav.
        if( !TextUtils.isEmpty( path )) {
            outputFilename = path;
            wavEnabled = true;
            /* need WAVE header, change extension */
            if( outputFilename.endsWith( ".pcm" )) {
                outputFilename = outputFilename.replace( ".pcm", ".wav" );
                VbLog.w(TAG, "setOutputFilename - Sanitized .pcm extension to .wav");
            }
        }
    }

    @Override
    public void deleteOutputFile() {
        // delete old file 
        if (outputFilename != null) {
            File pcmFile = new File(outputFilename);
            VbLog.d(TAG, outputFilename);
            // File.delete returns false when the file is missing or cannot be removed; that case
            // is only skipped in the log.
            boolean success = pcmFile.delete();
            VbLog.d(TAG, "\"" + outputFilename + "\"");
            if (success) {
                VbLog.d(TAG, "Deleted \"" + outputFilename + "\"");
            }
        }
    }

    @Override
    public String getOutputFilename() {
        return outputFilename;
    }

    @Override
    public void pause() {
        synchronized (this) {
            paused = true;
        }
    }

    @Override
    public void resume() {
        synchronized (this) {
            paused = false;
        }
    }

    @Override
    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /**
     * a() forwards the start to the listener. b() clears capturing and the queued buffers, then
     * finishes successfully. c() clears capturing and finishes with an error, leaving queued
     * buffers in place.
     */
    private final com.ixnotec.dragon.toolkit.audio2.sources.d.a<com.ixnotec.dragon.toolkit.audio2.b> recorderCallback = new com.ixnotec.dragon.toolkit.audio2.sources.d.a<com.ixnotec.dragon.toolkit.audio2.b>() {

        @Override
        public void a(
                com.ixnotec.dragon.toolkit.audio2.sources.d<com.ixnotec.dragon.toolkit.audio2.b> callback) {
            VbLog.d(TAG, " Audio recorder started");
            notifyStarted();
        }

        @Override
        public void b(
                com.ixnotec.dragon.toolkit.audio2.sources.d<com.ixnotec.dragon.toolkit.audio2.b> callback) {
            VbLog.d(TAG, " Audio recorder stoped");
            setCapturing(false);
            clearPending();
            finishRecording(true);
        }

        @Override
        public void c(
                com.ixnotec.dragon.toolkit.audio2.sources.d<com.ixnotec.dragon.toolkit.audio2.b> callback) {
            VbLog.d(TAG, " Audio recorder has an error");
            setCapturing(false);
            finishRecording(false);
        }
    };

    /**
     * Given to the silence detector in createPipes. a() forwards start of speech and sets
     * speechStarted, and b() forwards end of speech; with no speechListener only the flag changes.
     */
    final com.ixnotec.dragon.toolkit.audio2.i speechDetectionListener = new com.ixnotec.dragon.toolkit.audio2.i() {

        @Override
        public void a() {
            VbLog.d(TAG,
                    "SpeechDetectionListener.onStartOfSpeech -  Start of speech detected...");
               if (speechListener != null) {	
                	speechListener.onStartOfSpeech();
                }
               speechStarted = true;
        }

        @Override
        public void b() {
            VbLog.d(TAG,
                    "SpeechDetectionListener.onStartOfSpeech -  End of speech detected...");
               if (speechListener != null) {	
                	speechListener.onEndOfSpeech();
                }
        }
    };

    void clearPending() {
        pendingBuffers.clear();
    }

    /**
     * A plain LinkedList with no synchronization; enqueueBuffer makes its additions on the main
     * thread.
     */
    private final List<com.ixnotec.dragon.toolkit.audio2.b> pendingBuffers = new LinkedList<com.ixnotec.dragon.toolkit.audio2.b>();

    private synchronized void setStopRequested(boolean requested) {
        stopRequested = requested;
    }

    private synchronized boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Maps 8000 Hz to g.f and 16000 Hz to g.d; any other rate falls back to g.f, though
     * setAudioFormat rejects such rates before calling this.
     */
    private com.ixnotec.dragon.toolkit.audio2.g pipeRateFor(AudioFormat fmt) {
    	return (fmt.getFrequency() == 8000) ? com.ixnotec.dragon.toolkit.audio2.g.f :  
    		(fmt.getFrequency() == 16000) ? com.ixnotec.dragon.toolkit.audio2.g.d : com.ixnotec.dragon.toolkit.audio2.g.f;    	
    }

    @Override
    public void start() {
    	VbLog.d(TAG, "Start - IN");
    	// One start is swallowed and the flag cleared, so the following start call proceeds
    	// normally.
    	if (ignoreNextStart) {
    		ignoreNextStart = false;
    		return;
    	}
        // Holding lock keeps start and stop from interleaving their state changes; the recorder
        // itself is created later on other threads, outside the lock.
        synchronized (lock) {
        	VbLog.d(TAG, "Start mutex notified!");
        	speechStarted = false;
            setCapturing(true);
            // init waveform
            if (waveformView != null) {
				waveformView.setAudioFormat(audioFormat);
            	waveformView.reset();
            }
            bytesRecorded = 0;
            VbLog.d(TAG, "Start - m_szFilePath=" + outputFilename);
            // Any earlier file at the output path is removed before the new WAV writer opens it,
            // so each recording starts a fresh file.
            deleteOutputFile();
            if (wavEnabled) {
				VbLog.d(TAG, "Start - setting WAV header");
	            wavWriter = new WavWriter();
	            wavWriter.open(outputFilename, audioFormat.getChannel(), 
	            			audioFormat.getFrequency(), audioFormat.getBitsPerSample());
            }
            try {
				pipeOutput = new PipedOutputStream();
				// 131072 bytes hold about 4 s of 16 kHz mono 16-bit audio (32000 bytes/s). When
				// the pipe is full, PipedOutputStream.write blocks the write executor until
				// getAudioBuffer reads.
				pipeInput = new PipedInputStream(pipeOutput, PIPE_SIZE);
			} catch (final IOException ex) {
				ex.printStackTrace(System.err);
				VbLog.e(TAG, "Failed to create audio pipe");
                setCapturing(false);
				return;
			}
            
            // A pending stop request ends start here, before any worker thread or recorder exists,
            // and is cleared so the next start runs.
            if (isStopRequested()) {
				VbLog.d(TAG, "AudioStart END before init resources");
                setStopRequested(false);
                return;
            }
            // Worker setup runs on the main thread. The recorder is built in a task posted to
            // workerHandler, so RawRecorder's no-argument Handler binds to the worker looper, and
            // its polling and stop() run on that one thread.
            mainHandler.post(new Runnable() {
                public void run() {
                    workerThread = new com.ixnotec.dragon.toolkit.util2.d("MntMicrophoneRecorderSource");
                    workerThread.a();
                    workerHandler = workerThread.c();
                    // The speech and silence pipes are built only with the VU meter on, the same
                    // condition under which createChunk produces buffers to feed them.
                    if (vuMeterEnabled) {
                    	createPipes();
                    }
                    // Recording begins only once BluetoothHelper calls onStartRecording; the flag
                    // it passes decides whether finishRecording stops Bluetooth afterwards.
                    BluetoothHelper.start(context, new BluetoothHelper.BluetoothListener() {
						@Override
						public void onStartRecording(final boolean bluetoothFlag) {
							VbLog.d(TAG, "onStartRecording - bluetoothFlag = " + bluetoothFlag);
							bluetoothOn = bluetoothFlag;
							workerHandler.post(new Runnable() {
								public void run() {
		                            rawRecorder = new RawRecorder();
		                            rawRecorder.start();
		                            notifyStarted();
		                            // a stop that came before the recorder existed ends it now
		                            if (!isCapturing()) {
		                                rawRecorder.stop();
		                            }
								}
							});
						}
                    });
                }
            });

            VbLog.d(TAG, "Start END");
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            // Capturing drops at once, while the recorder's final read and teardown run later on
            // the worker thread; after the pipe is closed and drained, getAudioBuffer then returns
            // -1 instead of 0.
            setCapturing(false);
            setStopRequested(false);
            paused = false;
            // workerHandler stays null until the main-thread task from start has run; until then a
            // stop posts nothing, and the recorder made later stops at once as capture is off.
            if (workerHandler != null) {
            	workerHandler.post(new Runnable() {
            		public void run() {
						if (rawRecorder != null) {
							rawRecorder.stop();
						}
            		}
            	});
                VbLog.d(TAG, "Stop END");
            }
        }
    }

    @Override
    public boolean isCapturing() {
        synchronized (this) {
            return capturing;
        }
    }

    private synchronized void setCapturing(boolean capture) {
        capturing = capture;
    }

    @Override
    public int getAudioBuffer(int howMany, byte[] buffer) {
        int read = 0;
        // Returns 0 when no pipe exists. Returns -1 when howMany is not positive or the read
        // throws.
        if (pipeInput != null) {
            int len = -1;
            if (howMany > 0) {
                try {
                    // PipedInputStream.read blocks until data arrives or the writer closes. After
                    // the close and a drained buffer it returns -1, which becomes 0 while still
                    // capturing so callers keep polling.
                    pipeOutput.flush();
                    if ((len = pipeInput.read(buffer, 0, howMany)) < 0) {
                        if (isCapturing()) {
                            len = 0;
                        } else {
                            VbLog.v(TAG, "getAudioBuffer - recording stopped, end of stream!");
                            onStreamEnd();
                        }
                    }
                } catch (final IOException ex) {
                    ex.printStackTrace(System.err);
                } catch (final Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }
            read = len;
        }
        return read;
    }

    @Override
    public int getRecordedBytes() {
        return bytesRecorded;
    }
    
    @Override
    public byte[] getWavHeader() {
    	return AudioUtil.createWavHeader(audioFormat.getFrequency(), 
    				audioFormat.getChannel(), audioFormat.getBitsPerSample(), 
    				bytesRecorded); 
    }

	@Override
	public void setWaveformView(WaveformView wView) {
		this.waveformView = wView;
	}
	
	private void appendAudio(final byte[] buffer, final int offset, final int length) {
	    // The slice is copied because RawRecorder reuses its read buffer for the next read; both
	    // executor tasks share this copy.
	    final byte[] data = new byte[length]; 
	    System.arraycopy(buffer, offset, data, 0, length);
		if (length > 0 && data != null && data.length > 0) {
			bytesRecorded += length;
            writeExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						pipeOutput.write(data, 0, length);
					} catch (IOException ex) {
						ex.printStackTrace(System.err);
					}
				}
			});
            // The VU level needs the meter on, a listener and active capture. WAV writing does not
            // check capture, so slices queued before stop are still written.
            vuExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if (vuMeterEnabled && recorderListener != null && isCapturing()) {
						double vuLevel = AudioUtil.computeVuLevel(data, length);
						recorderListener.onUpdateVUMeter(vuLevel);
					}
					// write audio
					if (wavEnabled) {
						// compute size for stereo or mono
						int len = length * 8 / 
								(audioFormat.getChannel() * audioFormat.getBitsPerSample());
						// len counts sample frames, not bytes: 1600 bytes of mono 16-bit audio
						// give 1600 * 8 / (1 * 16) = 800.
						wavWriter.write(data, len);
					}
					// update waveform?
					if (waveformView != null && isCapturing()) {
                        // Bytes per second, then slice length in ms: at 8 kHz mono 16-bit this is
                        // 16000 bytes/s, so a 1600-byte slice gives time 100.
                        final int dataRate = audioFormat.getFrequency() * 
                                        audioFormat.getChannel() * 
                                        audioFormat.getBitsPerSample() / 8;
                        final int time = length * 1000 / dataRate;
						waveformView.appendAudio(data, time);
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

	
    /**
     * Reached from the recorder callback, RawRecorder.stop and RawRecorder failures; success picks
     * onFinished, otherwise onError.
     */
    private void finishRecording(boolean success) {
    	// if success is false, we send the error notification
    	if (recorderListener != null) {
			if (success) {
				recorderListener.onFinished();
			} else {
				recorderListener.onError();
			}
		}
        // close the pipe output
        writeExecutor.execute(new Runnable() {
        	public void run() {
        		try {
					pipeOutput.close();
				} catch (IOException ex) {
					ex.printStackTrace(System.err);
				}
        	}
        });
        // The pipe close goes through writeExecutor so it follows queued writes. d_() and
        // workerThread.b() run on the main thread, and Bluetooth is stopped only if
        // onStartRecording reported it on.
        mainHandler.post(new Runnable() {
			public void run() {
                MntMicAudioSource.this.d_();
                workerThread.b();
            }
        });
        if (bluetoothOn) {
			// stop bluetooth
			BluetoothHelper.stop(context);
        }
	}
	
    private void onStreamEnd() {
	}

	/**
	 * Builds speechPipe over this source, silencePipe over speechPipe and the detector over
	 * silencePipe, with speechDetectionListener receiving the detector's callbacks.
	 */
	void createPipes() {
		VbLog.d(TAG, "createPipes with silenceLength = " + silenceFrames);
		// speech pipe is used when VuMeter is enabled.
        speechPipe = new com.ixnotec.dragon.toolkit.audio2.pipes.a(
                new com.ixnotec.dragon.toolkit.audio2.c() {
                    public void a(float level, boolean active) {
                        if (recorderListener != null && isCapturing()) {
                        }
                    }
                }
        );
        speechPipe.a(this);
        // silenceFrames fills two of the numeric arguments; all others are fixed.
        silencePipe = new q(1, 0, silenceFrames, 15, 7, 0,
                silenceFrames, 5, 35);
        silencePipe.a(speechPipe);
        silenceDetector = new i(speechDetectionListener);
        silenceDetector.a(silencePipe);
    }

    private q silencePipe;
    private i silenceDetector;

    private com.ixnotec.dragon.toolkit.audio2.pipes.a speechPipe;

    /**
     * The add and the following l() call both run on the main thread, in posting order.
     */
    private void enqueueBuffer(final com.ixnotec.dragon.toolkit.audio2.b buffer) {
    	mainHandler.post(new Runnable() {
            public void run() {
                MntMicAudioSource.this.pendingBuffers
                        .add(buffer);
                MntMicAudioSource.this.l();
            }
        });
    }

    /**
     * Owns the AudioRecord for one session. It is built on the worker thread and polls, reads and
     * stops there through pollHandler.
     */
    class RawRecorder {
        /**
         * Reads one full buffer per run, then reschedules itself after pollIntervalMs. Because
         * AudioRecord.read blocks until data arrives, runs come roughly once per buffer duration
         * plus 20 ms. The second stopped check prevents rescheduling once readBuffer has released
         * the recorder.
         */
        private final Runnable pollTask = new Runnable() {
            public void run() {
                if (!stopped) {
                    com.ixnotec.dragon.toolkit.audio2.b buffer = readBuffer();
                    if (buffer != null)
                        enqueueBuffer(buffer);
                    if (!stopped)
                        pollHandler.postDelayed(this, pollIntervalMs);
                }
            }
        };
        private boolean stopped = false;
        private final byte[] buffer;
        private final int chunkBytes;
        private final int bufferBytes;
        private final int pollIntervalMs;
        private final AudioRecord audioRecord;
        private long startTimeMs;
        private int framesRead = 0;
        private final Handler pollHandler = new Handler();

        RawRecorder() {
            final int sampleRate = audioFormat.getFrequency();
            final int channels = audioFormat.getChannel();
            final int bitsPerSample = audioFormat.getBitsPerSample();
            // At 8 kHz mono 16-bit: bytesPerSecond 16000, minimumBytes 1600, chunkBytes 1600 and
            // bufferBytes 6400, so one buffer holds 400 ms read in four 100 ms chunks; at 16 kHz
            // each value doubles.
            final int bytesPerSecond = (sampleRate * channels * bitsPerSample) >> 3;
            // minimum buffer in bytes.
            final int minimumBytes = (sampleRate * BYTES_PER_SAMPLE
                    * BUFFER_MS / 1000);
            int minBufferLen = AudioRecord.getMinBufferSize(sampleRate,
                    CHANNEL_CONFIG, ENCODING);
            // Error codes from getMinBufferSize, or a size no larger than 100 ms of audio, are
            // replaced by that 100 ms size.
            if (minBufferLen == AudioRecord.ERROR ||
                    minBufferLen == AudioRecord.ERROR_BAD_VALUE ||
                    minBufferLen <= minimumBytes)
                minBufferLen = minimumBytes;
            chunkBytes = (bytesPerSecond * BUFFER_MS) / 1000;
            bufferBytes = (bytesPerSecond * bufferDurationMs) / 1000;
            buffer = new byte[bufferBytes];

            // 20 ms between polls.
            pollIntervalMs = BUFFER_MS / 5;

            audioRecord = new AudioRecord(AUDIO_SOURCE, sampleRate,
                    CHANNEL_CONFIG, ENCODING, minBufferLen);
            // If AudioRecord fails to initialize, the recorder is released and marked stopped, and
            // the listener gets onError; stopped then keeps pollTask and readBuffer from reading
            // it.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                release();
                finishRecording(false);
            } else {
                onRecorderReady();
            }
        }

        void start() {
            // a recorder that failed to initialise was already released and reported
            if (stopped) {
                return;
            }
            pollHandler.postDelayed(pollTask, pollIntervalMs);
            audioRecord.startRecording();
        }

        /**
         * Takes one last buffer before release so audio already captured reaches the queue; a
         * second call does nothing because release has set stopped.
         */
        void stop() {
            if (!stopped) {
                final com.ixnotec.dragon.toolkit.audio2.b data = readBuffer();
                if (data != null)
                    enqueueBuffer(data);
                release();
                finishRecording(true);
            }
        }

        /**
         * stopped is set first so any pollTask run already queued exits, and
         * removeCallbacksAndMessages(null) drops the remaining ones.
         */
        private void release() {
            stopped = true;
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                audioRecord.stop();
            audioRecord.release();
            pollHandler.removeCallbacksAndMessages(null);
        }

        private com.ixnotec.dragon.toolkit.audio2.b readBuffer() {
            if (stopped)
                return null;
            final int readSize = Math.min(chunkBytes, bufferBytes);

            int offset = 0;
            int sizeRemaining = bufferBytes;
            int bytesToRead = readSize;
            // Reads chunk by chunk until the buffer is full or read returns a negative error code;
            // each chunk goes to appendAudio as soon as it arrives, not after the whole buffer.
            while (true) {
                final int readAmount = audioRecord.read(buffer, offset,
                        bytesToRead);
                if (readAmount < 0)
                    break;
				// forward the recorded data to the pipe, VU meter and waveform
                appendAudio(buffer, offset, readAmount);
                offset += readAmount;
                sizeRemaining -= readAmount;
                // Trims the request to the space left, so no read runs past the end of the buffer.
                bytesToRead = Math.min(bytesToRead, sizeRemaining);
                if (sizeRemaining <= 0)
                    break;
            }
            // Reading no bytes at all counts as a recorder failure: resources are released and
            // onError is sent.
            if (offset <= 0) {
                VbLog.e(TAG, "Raw recorder didn't read any audio");
                release();
                finishRecording(false);
                return null;
            }
            byte[] audio = buffer;
            // A short read is copied into an exact-length array so the chunk holds only captured
            // samples.
            if (offset < bufferBytes) {
                VbLog.w(TAG, "Raw recorder didn't read expected len -- expected: "
                        + bufferBytes + ", actual: " + offset);
                audio = new byte[offset];
                System.arraycopy(buffer, 0, audio, 0, offset);
            }

            long timeMs;
            // The first buffer sets startTimeMs to the current uptime minus pipeRate.b of its
            // sample count. Each buffer is then stamped startTimeMs plus pipeRate.b of the samples
            // read before it, so stamps follow sample counts rather than the clock.
            if (framesRead == 0) {
                timeMs = SystemClock.uptimeMillis()
                        - pipeRate.b(offset / BYTES_PER_SAMPLE);
                startTimeMs = timeMs;
            }
            timeMs = startTimeMs + pipeRate.b(framesRead);
            framesRead += offset / BYTES_PER_SAMPLE;

            return createChunk(pipeRate, AudioUtil.toShorts(audio), timeMs);
        }

        /**
         * Returns null when the VU meter is off, so nothing is queued and pendingBuffers stays
         * empty, although the audio has already reached appendAudio.
         */
        protected com.ixnotec.dragon.toolkit.audio2.b createChunk(final com.ixnotec.dragon.toolkit.audio2.g pipeRate, final short[] data,
                final long timestampMs) {
            // if vuMeter is enabled, create a Buffer to pump data
            // into speech pipe line.
            if (vuMeterEnabled) {
            return new com.ixnotec.dragon.toolkit.audio2.b(pipeRate, data, timestampMs);
            } else {
                return null;
            }
        }
    }
}
