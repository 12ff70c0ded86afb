/*
 * Discovery session of the virtual printer: it reports the service's one printer, with the
 * capabilities a PDF job needs (A4 and Letter, one resolution, colour or monochrome, no margins),
 * when discovery starts and when the printer is tracked.
 */
package com.ixnotec.bc.print;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import java.util.Collections;
import java.util.List;

public class VirtualPrinterDiscoverySession extends PrinterDiscoverySession {

    private final PrinterInfo printer;

    public VirtualPrinterDiscoverySession(PrinterInfo printer) {
        PrinterCapabilitiesInfo capabilities = new PrinterCapabilitiesInfo.Builder(printer.getId())
                .addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
                .addMediaSize(PrintAttributes.MediaSize.NA_LETTER, false)
                .addResolution(new PrintAttributes.Resolution("default", "300 dpi", 300, 300), true)
                .setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME,
                        PrintAttributes.COLOR_MODE_COLOR)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        this.printer = new PrinterInfo.Builder(printer).setCapabilities(capabilities).build();
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        addPrinters(Collections.singletonList(printer));
    }

    @Override
    public void onStopPrinterDiscovery() {
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        addPrinters(Collections.singletonList(printer));
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
    }

    @Override
    public void onDestroy() {
    }
}
