/*
 * Exposes one virtual printer to the Android print framework. Each queued print job is copied into
 * a file with a .pdf suffix under the app's data directory, and that file's path is handed to
 * ShareActivity. onCreate builds the single PrinterInfo, and onCreatePrinterDiscoverySession
 * passes it to every discovery session it creates. On Android Q and later without overlay
 * permission, a notification linking to the overlay settings screen is posted instead of opening
 * the activity.
 */
package com.ixnotec.bc.print;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixnotec.bc.R;
import com.ixnotec.bc.ShareActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class VirtualPrintService extends PrintService {

    /**
     * Intent extra key that carries the absolute path of the saved print file to ShareActivity.
     */
    public static final String VIRTUAL_PRINT_FILE       = "virtualPrintFile";

    private final static String LOG_TAG                 = "VirtualPrintService";
    /**
     * Fixed local id for generatePrinterId, so the service reports the same single printer in
     * every session.
     */
    private final static String PRINTER_ID              = "businessconnect.print.service";

    private PrinterInfo         mPrinter;
    private String              printName;

    @Override
    public void onCreate() {
        // Used both as the printer's display name and as the notification title.
        printName = getString(R.string.app_name) + " Print Plugin";
        // Built once per service instance, reported as idle, and shared by all discovery sessions.
        mPrinter  = new PrinterInfo.Builder(generatePrinterId(PRINTER_ID), printName, PrinterInfo.STATUS_IDLE).build();
    }

    @Override
    protected void onConnected() {

        Log.i( LOG_TAG, "#onConnected()" );

    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {

        Log.i( LOG_TAG, "#onCreatePrinterDiscoverySession()" );

        return new VirtualPrinterDiscoverySession(mPrinter);

    }

    @Override
    protected void onRequestCancelPrintJob(final PrintJob printJob) {

        Log.i( LOG_TAG, "#onRequestCancelPrintJob() printJobId: " + printJob.getId() );

        // No copying work is tracked per job, so cancelling only updates the job's state with the
        // framework.
        printJob.cancel();
    }

    @Override
    protected void onPrintJobQueued(final PrintJob printJob) {
        FileInputStream in;
        FileOutputStream out;
        Log.d(LOG_TAG, printJob.getDocument().getInfo().getName());

        // A millisecond-timestamped folder beside the files directory keeps jobs with the same
        // document name from overwriting each other.
        File printDir = new File(getFilesDir().getParentFile().getAbsolutePath() + "/printFiles/" + System.currentTimeMillis());
        if (!printDir.exists()) {
            printDir.mkdirs();
        }
        // Wrapping the name in a File and taking getName keeps only its last path segment, so a
        // document named "reports/q1" becomes "q1.pdf" inside printDir.
        File printFile = new File(printDir, new File(printJob.getDocument().getInfo().getName() + ".pdf").getName());
        Log.d(LOG_TAG, printFile.getAbsolutePath());

        in = new FileInputStream(printJob.getDocument().getData().getFileDescriptor());
        try {
            out = new FileOutputStream(printFile);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read signals end of stream with -1.
            while ((len = in.read(buf)) != -1){
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();

            // Android Q restricts activity starts from the background, and overlay permission is
            // one way to be allowed them, so without it the user is prompted instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Settings.canDrawOverlays(this)) {
                    NotificationManager manager = getSystemService(NotificationManager.class);
                    String channelId = "CHANNEL_ID";
                    // The channel is created only on first use and reused afterwards.
                    if (manager.getNotificationChannel(channelId) == null) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        final NotificationChannel channel = new NotificationChannel(channelId, "KBC_NOTIFICATION_CHANNEL_NAME", importance);
                        channel.setDescription("KBC_NOTIFICATION_CHANNEL_DESCRIPTION");
                        manager.createNotificationChannel(channel);
                    }

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    // The pending intent opens the system overlay-permission screen for this
                    // package when the action is tapped.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(this, channelId)
                                    .setSmallIcon(R.drawable.ic_stat_icon)
                                    .setContentTitle(printName)
                                    .setContentText("Overlay permission is required for printing.")
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                                    .addAction(R.drawable.ic_stat_icon, "Grant Permission", pendingIntent);
                    // A fixed id of 0 means a newer prompt replaces any earlier one still shown.
                    manager.notify(0, notificationBuilder.build());
                } else {
                    Intent intent = new Intent(this, ShareActivity.class);
                    // NEW_TASK is needed because the activity is started from a Service context,
                    // not from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(VIRTUAL_PRINT_FILE, printFile.getAbsolutePath());
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(this, ShareActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(VIRTUAL_PRINT_FILE, printFile.getAbsolutePath());
                startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // a failed job can no longer be started or completed below
            printJob.fail(e.getMessage());
        } finally {
            // the job is marked as started and completed unless it failed above
            printJob.start();
            // complete is called only after start, because the framework expects a job to be
            // started before it can be completed.
            printJob.complete();
        }



    }
}
