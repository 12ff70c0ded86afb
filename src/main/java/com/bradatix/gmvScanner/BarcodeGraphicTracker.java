/*
 * Relays barcodes found by a Google Mobile Vision detector to the hosting activity, which must
 * implement the nested listener interface. The constructor casts the supplied Context to that
 * listener and throws if the cast is not possible. The first sighting and every later update of a
 * tracked barcode go to the same single callback. Losing or finishing a barcode triggers nothing.
 */
package com.bradatix.gmvScanner;

import android.content.Context;

import com.bradatix.gmvScanner.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracker that forwards newly detected and updated barcodes to the hosting activity.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }
    private GraphicOverlay<BarcodeGraphic> mOverlay;
    private BarcodeGraphic mGraphic;

    private BarcodeUpdateListener mBarcodeUpdateListener;

    /**
     * Fails fast at construction, so a Context that does not implement BarcodeUpdateListener is
     * rejected before any detection arrives.
     */
    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {
        mOverlay = overlay;
        mGraphic = graphic;

        // verify that the hosting activity implements the update listener interface
        if (context instanceof BarcodeUpdateListener)
        {
            mBarcodeUpdateListener = (BarcodeUpdateListener)context;
        }
        else
        {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    /**
     * Reports a newly detected barcode to the listener.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        mBarcodeUpdateListener.onBarcodeDetected(item);
    }

    /**
     * Reports an updated barcode to the listener.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // Runs for each frame in which the barcode is still tracked, so the listener can receive
        // the same barcode many times.
        mBarcodeUpdateListener.onBarcodeDetected(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
    }

    @Override
    public void onDone() {
    }

}
