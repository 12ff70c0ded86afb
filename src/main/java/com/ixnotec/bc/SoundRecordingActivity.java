/*
 * Records microphone audio into a temporary 3GP file and hands the file's URI back to the starting
 * activity as its result. onCreate either builds the screen at once or asks for the microphone
 * permission and builds it later from onRequestPermissionsResult; a denial cancels and finishes. A
 * single button switches between startRecording and stopRecording, using its tag as the state,
 * while updateTimerThread keeps reposting itself on customHandler to show the elapsed time.
 * Stopping sets RESULT_OK with the file and finishes the activity.
 */
package com.ixnotec.bc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SoundRecordingActivity extends Activity {
    private static final String TAG = "SoundRecordingActivity";
    /**
     * Non-null from startRecording until stopRecording, or a failed start, releases it and sets it
     * back to null.
     */
    MediaRecorder recorder;
    /**
     * Created by startRecording in the external cache directory and returned by
     * addRecordingToMediaLibrary as a file URI.
     */
    File audio_file = null;
    private TextView timerValue;
    private ImageView ivSoundRecorder;
    /**
     * The filter the image had before recording, kept so that stopping or a failed start can
     * remove the red tint.
     */
    private ColorFilter defaultCF;
    private ImageButton btnRecorder;
    /**
     * Uptime at which recording began; updateTimerThread subtracts it to get the elapsed
     * milliseconds.
     */
    private long startTime = 0L;
    /**
     * Built while the activity is constructed on the UI thread, so posted runnables run there and
     * may update timerValue.
     */
    private Handler customHandler = new Handler();
    long updatedTime = 0L;
    private String[] permissions =
            new String[]{
                    Manifest.permission.RECORD_AUDIO
            };
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private int RC_PERMISSIONS = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When permission is missing, checkPermissions starts the request and returns false; the
        // screen is then built from onRequestPermissionsResult.
        if(checkPermissions()) {
            initWithPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array or another request code changes nothing, and the activity is
        // left with no layout set.
        if (requestCode == RC_PERMISSIONS && grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; ++i) {
                // A single denial cancels the whole screen; initialization runs only when every
                // requested permission was granted.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }
            }
            initWithPermission();
        }
    }

    private void initWithPermission() {
        setContentView(R.layout.activity_sound_recording);
        timerValue = findViewById(R.id.timer_value);
        ivSoundRecorder = findViewById(R.id.iv_sound_recorder);
        defaultCF = ivSoundRecorder.getColorFilter();
        btnRecorder = findViewById(R.id.btn_recorder);
        // Tag "0" means idle and "1" means recording; each tap reads it to choose between start
        // and stop.
        btnRecorder.setTag("0");
        btnRecorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (btnRecorder.getTag().equals("0")) {
                        // The tag is set before the call; if startRecording throws, the catch
                        // below puts it back to "0".
                        btnRecorder.setTag("1");
                        startRecording();
                        btnRecorder.setImageResource(R.drawable.ic_recorder_stop);
                    } else {
                        btnRecorder.setTag("0");
                        stopRecording();
                        btnRecorder.setImageResource(R.drawable.ic_recorder_start);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing is recording: the next tap starts again.
                    btnRecorder.setTag("0");
                    // Undoes what startRecording had already done when it threw: the timer had
                    // been posted and the image tinted before the file or the recorder failed.
                    customHandler.removeCallbacks(updateTimerThread);
                    ivSoundRecorder.setColorFilter(defaultCF);
                    if (null != recorder) {
                        recorder.release();
                        recorder = null;
                    }
                }
            }
        });
    }

    /**
     * Start recording
     *
     * @throws IOException
     */
    public void startRecording() throws IOException {
        // The timer and the red tint start before storage and recorder setup, so a later failure
        // in this method leaves both for the click handler's catch to undo.
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);
        ivSoundRecorder.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        File outputDir = getExternalCacheDir();
        try {
            // createTempFile puts a unique part between the "sound" prefix and the ".3gp" suffix,
            // so repeated recordings don't overwrite each other.
            audio_file = File.createTempFile("sound", ".3gp", outputDir);
        } catch (IOException e) {
            Log.e(TAG, "cache storage access error");
            throw e;
        }
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, then prepare before start; another order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(audio_file.getAbsolutePath());
        // prepare can throw IOException, which reaches the click handler's catch, where the
        // recorder is released.
        recorder.prepare();
        recorder.start();
    }

    /**
     * Stop recording the audio.
     */
    public void stopRecording() {
        // The timer and the tint are reset first, so the display stops even when no recorder
        // exists.
        customHandler.removeCallbacks(updateTimerThread);
        ivSoundRecorder.setColorFilter(defaultCF);
        if (null != recorder) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        // This finishes the activity, so each instance ends after its first stopped recording.
        addRecordingToMediaLibrary();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording still running when the activity is destroyed is released and is not returned
        // as a result.
        customHandler.removeCallbacks(updateTimerThread);
        if (null != recorder) {
            recorder.release();
        }
    }

    /**
     * Timer handler thread to keep the track of the recording time.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {
            // Example: 65432 ms elapsed gives 65 whole seconds, which is 1 minute and 5 seconds,
            // and 432 ms shown as 43 hundredths, so the text reads 01:05:43.
            updatedTime = SystemClock.uptimeMillis() - startTime;
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            int milliseconds = (int) (updatedTime % 1000);
            String timerText = "" + String.format(Locale.ENGLISH, "%02d", mins) + ":"
                    + String.format(Locale.ENGLISH, "%02d", secs) + ":"
                    + String.format(Locale.ENGLISH, "%02d", milliseconds / 10);
            timerValue.setText(timerText);
            // Reposting with zero delay queues the next update right behind pending UI work, so
            // the text refreshes continuously until removeCallbacks stops it.
            customHandler.postDelayed(this, 0);
        }

    };

    /**
     * Return the recorded file to the caller as the activity result and finish.
     */
    protected void addRecordingToMediaLibrary() {
        Intent result = new Intent();
        result.setData(Uri.fromFile(audio_file));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private boolean checkPermissions() {
        // When this system property reads true, the check is skipped and no permission is
        // requested.
        if (Boolean.parseBoolean(System.getProperty("com.mobileiron.wrapped", "false"))) {
            return true;
        }
        List<String> permissionsNeeded = new ArrayList<String>();

        for (final String permission : permissions) {
            // Only permissions not yet granted are requested; when all are granted the method
            // returns true and onCreate builds the screen at once.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), RC_PERMISSIONS);
            return false;
        }
        return true;
    }
}
