/*
 * Runs VirtualPrintService under Robolectric and checks three paths: a queued print job is saved
 * as a PDF and handed to ShareActivity, a job without overlay permission posts one notification
 * instead of starting an activity, and printer discovery reports a single A4 printer. A dynamic
 * proxy plays the print spooler's IPrintServiceClient. It writes fixed PDF bytes when the service
 * asks for job data, logs each call name in calls, and collects reported printers in added. Jobs
 * are built by reflection around that proxy, so every job a test queues reports back to the same
 * recording spooler.
 */
package com.ixnotec.bc.print;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;

import com.ixnotec.bc.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VirtualPrintServiceTest {
    /**
     * The proxy writes these bytes into every requested job data descriptor, and the first test
     * compares the saved file with them byte for byte.
     */
    private static final byte[] PDF = "%PDF-1.4 test".getBytes();
    /**
     * Names of the methods the proxy received, in call order; setPrintJobState entries carry the
     * new state after a space, e.g. "setPrintJobState " + STATE_COMPLETED.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<PrinterInfo> added = new ArrayList<>();

    /** The print spooler's side: it hands over the document and records what the service reports. */
    private final IPrintServiceClient spooler = (IPrintServiceClient) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IPrintServiceClient.class}, (proxy, method, args) -> {
                // Only setPrintJobState gets its second argument appended, so a test can look for
                // one specific state with contains.
                calls.add(method.getName() + (method.getName().equals("setPrintJobState") ? " " + args[1] : ""));
                if (method.getName().equals("writePrintJobData")) {
                    // The try-with-resources closes the descriptor once the bytes are written, so
                    // the proxy does not keep it open.
                    try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream((ParcelFileDescriptor) args[0])) {
                        out.write(PDF);
                    }
                } else if (method.getName().equals("onPrintersAdded")) {
                    // The printers the service reports arrive wrapped in a ParceledListSlice,
                    // which is unwrapped here.
                    added.addAll(((ParceledListSlice<PrinterInfo>) args[0]).getList());
                }
                // Interface methods returning boolean get true, and all others get null.
                return method.getReturnType() == boolean.class ? true : null;
            });

    /**
     * Builds a queued job with a fresh id and a document named name, through PrintJob's non-public
     * constructor; the Context argument is null.
     */
    private PrintJob job(String name) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setDocumentInfo(new PrintDocumentInfo.Builder(name).build());
        return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(Context.class, null),
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(IPrintServiceClient.class, spooler));
    }

    @Test
    public void aPrintJobBecomesAPdfHandedToShareActivity() throws Exception {
        // With overlay permission granted, the service is expected to start ShareActivity
        // directly.
        ShadowSettings.setCanDrawOverlays(true);
        VirtualPrintService service = Robolectric.setupService(VirtualPrintService.class);

        service.onPrintJobQueued(job("reports/q1"));

        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        File pdf = new File(started.getStringExtra(VirtualPrintService.VIRTUAL_PRINT_FILE));
        // Only the last path segment of the job name is kept, with .pdf appended: "reports/q1"
        // gives q1.pdf.
        assertEquals("q1.pdf", pdf.getName());
        // The file lies one folder below printFiles, which is a sibling of getFilesDir().
        assertEquals(new File(service.getFilesDir().getParentFile(), "printFiles"), pdf.getParentFile().getParentFile());
        assertArrayEquals(PDF, Files.readAllBytes(pdf.toPath()));
        // Completion is visible only in the proxy's log, since the spooler is where the service
        // reports job state.
        assertTrue(calls.contains("setPrintJobState " + PrintJobInfo.STATE_COMPLETED));
    }

    @Test
    public void withoutOverlayPermissionANotificationAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        VirtualPrintService service = Robolectric.setupService(VirtualPrintService.class);

        service.onPrintJobQueued(job("letter"));

        // Without overlay permission no activity is started; exactly one notification is posted
        // instead.
        assertNull(shadowOf(service).getNextStartedActivity());
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void discoveryReportsTheOnePrinterReadyForAPdfJob() throws Exception {
        VirtualPrintService service = Robolectric.setupService(VirtualPrintService.class);
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        // Attaching the recording proxy as observer routes the printers the session adds to
        // onPrintersAdded.
        ReflectionHelpers.callInstanceMethod(session, "setObserver", ClassParameter.from(IPrintServiceClient.class, spooler));

        // Discovery starts with an empty priority list; the printer must be reported during this
        // call, since the assertions follow directly.
        ReflectionHelpers.callInstanceMethod(session, "startPrinterDiscovery", ClassParameter.from(List.class, Collections.emptyList()));

        assertEquals(1, added.size());
        assertEquals("Business Connect Print Plugin", added.get(0).getName());
        // The default media size in the printer's capabilities must be ISO A4.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, added.get(0).getCapabilities().getDefaults().getMediaSize());
    }
}
