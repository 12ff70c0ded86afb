/*
 * Draws a scrolling waveform of 16-bit PCM. appendAudio keeps every n-th sample, so that one pixel
 * column covers windowSamples divided by the view width, and pushes them into a ring buffer one
 * view wide; each push schedules a redraw. While the ring is filling, drawWaveform plots it from
 * index 0. Once the ring is full, it shifts the previous bitmap left and draws up to scrollStep
 * new samples per frame at the right edge, invalidating again until readIndex catches up with
 * writeIndex. Ring access is synchronized on the view.
 */
package com.ixnotec.vb.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {

	private static final String TAG = WaveformView.class.getSimpleName();
    // sample value drawn at the full half height of the view
	private static final float MAX_SAMPLE_VALUE = 4096f; 
	private static final int LINE_WIDTH = 3;
	private static final int DEFAULT_WINDOW_SECONDS = 5;
	private static final int DEFAULT_SCROLL_STEP = 10;

	// default background color for view
	private int backgroundColor = Color.rgb(1, 63, 78);
    private final Paint linePaint;
    // window width in seconds 
    private int windowSeconds = DEFAULT_WINDOW_SECONDS;
    
	private short[] samples;
    private int sampleCount = 0;
    private int writeIndex = 0;
    private int readIndex = 0;
    /**
     * Input samples spread across the full width: rate times seconds, 40000 for the default 8 kHz
     * and 5 s.
     */
    private int windowSamples = 8000 * DEFAULT_WINDOW_SECONDS;
    private AudioFormat audioFormat = AudioFormat.Mono8KPCM16;
	private Bitmap cachedBitmap = null;
	/**
	 * End point of the last drawn segment; -1 means no segment has been drawn yet.
	 */
	float lastX = -1;
	float lastY = -1;
	private int scrollStep = DEFAULT_SCROLL_STEP;
	private int skipOffset = 0;

	public WaveformView(final Context context) {
        this(context, null);
    }
    public WaveformView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public WaveformView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.rgb(28, 184, 243));
        linePaint.setStrokeWidth(LINE_WIDTH);
        linePaint.setAntiAlias(true);
        setAudioFormat(audioFormat);
        reset();
    }

	/**
	 * Only stores the color that onDraw paints; super is not called, so the View's own background
	 * is left as it was.
	 */
	@Override
	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public void setLineColor(int color) {
		linePaint.setColor(color);
	}

	public void setLineThick(int thick) {
		linePaint.setStrokeWidth(thick);
	}

	public void setWindowShownTime(int seconds) {
		// Non-positive values are ignored; the sample window is recomputed from the current rate.
		if (seconds > 0) {
			windowSeconds = seconds;
			windowSamples = audioFormat.getFrequency() * windowSeconds;
		}
	}

	public void setScrollStep(int stepPixels) {
		scrollStep = stepPixels;
	}

	public void reset() {
		sampleCount = 0;
		writeIndex = 0;
		readIndex = 0;
		skipOffset = 0;
		lastX = -1;
		lastY = -1;
		cachedBitmap = null;
	}
	
	/**
	 * Keeps windowSamples in step with the rate, so 16 kHz doubles the samples skipped per pixel.
	 */
	void setAudioFormat(AudioFormat format) {
    	this.audioFormat = format;
    	windowSamples = audioFormat.getFrequency() * windowSeconds;;
	}

	/**
	 * writeIndex advances after the store, so it points at the slot of the next sample, and
	 * sampleCount stops at the ring size; postInvalidate lets this run off the UI thread.
	 */
	synchronized void pushSample(short value) {
    	if (samples == null || samples.length <= 0) return;
		samples[writeIndex] = value;
		writeIndex = (writeIndex + 1) % samples.length;
		if (sampleCount < samples.length) {
			sampleCount++;
		} else {
			sampleCount = samples.length;
		}
		postInvalidate();
	}

    synchronized void appendAudio(final byte[] buffer, final int time) {
        // receive the audio 
        if (samples == null || samples.length == 0) {
            // The ring is sized on first use to the current width in pixels; a width of 0 gives an
            // empty array, which a later call replaces.
            samples = new short[getWidth()];
            writeIndex = 0;
            sampleCount = 0;
        }
		if (buffer != null && buffer.length > 0 && samples.length > 0) {
			final short[] data = AudioUtil.toShorts(buffer);
			// store only audio that we may draw in this time
            int skipItem = windowSamples / samples.length;
			// Example: 40000 window samples over 800 pixels keeps every 50th sample; a window
			// smaller than the width keeps every sample.
			if (skipItem == 0)
			    skipItem = 1;
            // Thinning goes on across buffers: skipOffset is where this buffer's first kept
            // sample is.
            int i;
            for (i = skipOffset; i < data.length; i+=skipItem) {
                pushSample(data[i]);
            }				                	
            skipOffset = i - data.length;
		}
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // background
        canvas.drawColor(this.backgroundColor);
        if (sampleCount > 0) {        
        	drawWaveform(canvas);
        } else {
        	float width = this.getWidth();
            float midY = this.getHeight() / 2.0f;
            // draw a line at the middle.
            canvas.drawLine(0, midY, width, midY, linePaint);
        }
    }
    
    private synchronized void drawWaveform(final Canvas canvas) {
    	float viewWidth = getWidth();
    	float viewHeight = getHeight();
    	float midY = viewHeight / 2;
    	Bitmap backBitmap = Bitmap.createBitmap((int)viewWidth, (int)viewHeight, Bitmap.Config.ARGB_4444);
    	Canvas backCanvas = new Canvas(backBitmap);
    	// Fill phase: one sample per pixel, from index 0 up to writeIndex or the right edge.
    	if (sampleCount < samples.length) {
    		lastX = -1;
    		lastY = -1;
    		float posX = 0;
    		int index = 0;
    		do {
	    		// Example: a height of 200 gives midY 100, so sample 2048 lands at y 150 and -4096
	    		// at y 0.
	    		float levelY = (samples[index] / MAX_SAMPLE_VALUE) * midY + midY;
	    		if (lastX != -1) {
    				backCanvas.drawLine(lastX, lastY, posX, levelY, linePaint);
	    		}
	    		lastX = posX;
	    		lastY = levelY;
	    		index = (index + 1) % samples.length;
	    		posX++;
    		} while (posX < viewWidth && index != writeIndex);
    		// backup the bitmap
    		cachedBitmap = Bitmap.createBitmap(backBitmap);
    		// cachedBitmap was copied just above, before this flat tail is drawn, so later scrolls
    		// start from waveform pixels only.
    		if (posX < viewWidth) {
	    		// draw a line at midY until the end of View
	    		backCanvas.drawLine(lastX, lastY, posX, midY, linePaint);
	    		backCanvas.drawLine(posX, midY, viewWidth, midY, linePaint);
    		}
    		readIndex = writeIndex;
    	} else {
    		// scroll last view
			// compute number of pixels we need to scroll
			int scrollWidth = 0;
			// Scroll phase: counts the samples added since readIndex, capped at scrollStep.
			int count = readIndex;
			while (count != writeIndex && scrollWidth < scrollStep) {
				count++; count = count % samples.length;
				scrollWidth++;
			}
			if (scrollWidth > 0) {
				float startPos = 0;
				// shift the old bitmap
				float maxScrollWidth = viewWidth - 1 - lastX;
				// Shifts the old image left only as far as needed. Example: width 800, lastX 799
				// and 10 new samples give maxScrollWidth 0 and startPos -10; lastX becomes 789, and
				// pixels 790 to 799 take the 10 samples.
				startPos = Math.min(0, maxScrollWidth - scrollWidth);
				if (cachedBitmap != null) {
					backCanvas.drawBitmap(cachedBitmap, startPos, 0, linePaint);
				}
				// add scrollWidth pixels
				// note: if maxScrollWidth < scrollWidth, we only draw till lastX + maxScrollWidth
				lastX = startPos + lastX;
				int drawWidth = 0;
				float posX = lastX + 1;
				while(posX < viewWidth && drawWidth < scrollWidth) {
					float levelY = (samples[readIndex] / MAX_SAMPLE_VALUE) * midY + midY;
					if (lastX != -1) {
						backCanvas.drawLine(lastX, lastY, posX, levelY, linePaint);
					}
					lastX = posX;
					lastY = levelY;
					readIndex ++; readIndex = readIndex % samples.length;
					drawWidth++;
					posX += 1;
				}
				// update cached bitmap
				cachedBitmap = backBitmap;
			}
    	}
		
		// update the view
		canvas.drawColor(this.backgroundColor);
		canvas.drawBitmap(backBitmap, 0, 0, linePaint);
		// Unread samples trigger another frame, so a burst larger than scrollStep drains over
		// several draws.
		if (readIndex != writeIndex) {
			invalidate();
		}
	}
}
