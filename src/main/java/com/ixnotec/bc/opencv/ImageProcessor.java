/*
 * Loads an image into an OpenCV matrix, keeps an undo history of up to ten full-resolution
 * versions, and maintains a downscaled view matrix for display. Edits such as deskew and despeckle
 * read the top history entry, push the result with an action code and rebuild the view. Strokes
 * from DrawLine and DrawMarker go onto both the working copy and the view until PushHistory or
 * Clear. Corner outlines live in view coordinates in the shared contour object and are converted
 * back through viewScale when warping. When its flag is set, TestHelper's static fields replace
 * freshly allocated matrices.
 */
package com.ixnotec.bc.opencv;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.ixnotec.bc.ImageEditActivity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageProcessor {
    private final static String TAG = "ImageProcessor";
    /**
     * Working full-resolution copy: a clone of the top history entry that strokes are drawn onto.
     */
    private Mat mOriginalMat;
    /**
     * Display-sized image at viewWidth by viewHeight; drawing and contour coordinates use its
     * pixel space.
     */
    private Mat mMatView;
    /**
     * Copy of the view with the outline and anchors drawn on it, rebuilt by drawContour.
     */
    private Mat mContoursMatView;
    private int viewWidth = 1080;
    private int viewHeight = 0;
    private Activity mActivity;

    /**
     * History stack filled at indexes 0 to originalCursor; originalCursor is -1 only before the
     * constructor's first push.
     */
    private Mat[] mListOriginalMat;
    private int lengthOfListMat = 10;
    private int originalCursor = -1;

    /**
     * Action code for each history slot: 0 for the initial load, 1 for deskew or pushed strokes, 2
     * for despeckle; prev reads it when undoing.
     */
    private int[] mListAction;

    /**
     * View pixels per original pixel, capped at 1.
     */
    private double viewScale;
    private Scalar mColor = new Scalar(255, 0, 0);
    private static final double _anchorOpacity = 0.65;
    private Scalar mContourColor = new Scalar(255, 0, 0);
    private Scalar mAnchorColor = new Scalar(0, 66, 173);
    
    /**
     * Radius in view pixels of the anchor circles; calcBestContourCornerRadius recomputes it from
     * the view width.
     */
    public  int ContourCornerRadius = 40; //default value

    /**
     * Stroke width in view pixels; originalThickness is the matching width in original pixels, and
     * SetThickness sets both.
     */
    private int thickness = 8;
    private int originalThickness = 8;
    /**
     * Side of the square despeckle kernel; each despeckle grows it by the step and prev shrinks it
     * back when undoing a despeckle.
     */
    private int mDespeckleKernelSize = 3;
    private int mDespeckleKernelSizeStep = 2;
    public ImageContourPoints contour;
    /**
     * Set when detection fails, so later setContour calls with alerts enabled repeat the warning.
     */
    private boolean _isContourNotClear = false;

    /**
     * Static hooks: when isTest is true, the constructor and several methods use these objects
     * instead of reading a file or allocating matrices.
     */
    public final static class TestHelper{
        public static boolean isTest = false;
        public static Toast toast;
        public static Mat mat;
        public static List<MatOfPoint> contours;
        public static MatOfPoint matOfPoint;
        public static MatOfPoint2f matOfPoint2f;
        public static ImageContourPoints imageContourPoints;
    }

    /**
     * Reads the file, converts BGR to RGBA, and sizes the view to 1080 wide, or to the image width
     * if that is smaller. For example, a 4320 by 3240 image gives viewScale 0.25 and a 1080 by 810
     * view.
     */
    public ImageProcessor(String image, Activity activity) {
        if (!TestHelper.isTest) {
            mOriginalMat = Imgcodecs.imread(image);
        }else{
            mMatView = TestHelper.mat;
            mOriginalMat = TestHelper.mat;
        }

        Imgproc.cvtColor(mOriginalMat, mOriginalMat, Imgproc.COLOR_BGR2RGBA);

        this.mActivity = activity;
        if (!TestHelper.isTest) {
            this.mListOriginalMat = new Mat[lengthOfListMat];
        }else{
            this.mListOriginalMat = new Mat[lengthOfListMat];
            this.mListOriginalMat[0] = TestHelper.mat;
        }

        this.mListAction = new int[lengthOfListMat];

        if (!TestHelper.isTest) {
            this.contour = new ImageContourPoints();
        }else{
            this.contour = TestHelper.imageContourPoints;
        }

        viewScale = viewWidth * 1.0 / mOriginalMat.width();
        if (viewScale > 1) {
            viewScale = 1;
            viewWidth = mOriginalMat.width();
        }
        viewHeight = (int) Math.round(mOriginalMat.height() * viewScale);

        if (mMatView == null) {
            mMatView = new Mat(new Size(viewWidth, viewHeight), mOriginalMat.type());
        }

        Imgproc.resize(mOriginalMat, mMatView, new Size(viewWidth, viewHeight));
        // The push becomes history entry 0. It also releases the decoded matrix, since its native
        // address differs from the clone's, and makes mOriginalMat a fresh clone of entry 0.
        pushToOriginalList(mOriginalMat.clone(), 0);
    }

    /**
     * Appends mat to the history and takes ownership of it. When all ten slots are full, the
     * oldest entry is released and the rest shift down, so the cursor stays at 9; otherwise the
     * cursor advances.
     */
    private void pushToOriginalList(Mat mat, int actionCode) {
        if (originalCursor == lengthOfListMat - 1) {
            mListOriginalMat[0].release();
            mListOriginalMat[0] = null;
            for (int i = 0; i < originalCursor; ++i) {
                mListOriginalMat[i] = mListOriginalMat[i + 1];
                mListAction[i] = mListAction[i + 1];
            }
        } else {
            ++originalCursor;
        }

        mListOriginalMat[originalCursor] = mat;
        mListAction[originalCursor] = actionCode;

        // The working copy is freed unless it is the very matrix being pushed, as with
        // PushHistory, in which case the history now owns it.
        if (mOriginalMat != null && mOriginalMat.getNativeObjAddr() != mat.getNativeObjAddr()) {
            mOriginalMat.release();
        }

        // A clone keeps later strokes on the working copy from altering the stored entry.
        mOriginalMat = mListOriginalMat[originalCursor].clone();
    }

    /**
     * Finds the document outline in the top history entry: grayscale, blur, Canny edges and
     * dilation. Each contour larger than the current area limit is then simplified and kept only
     * if it has four vertices.
     */
    private boolean detectContour() {
        Mat gray;
        if (!TestHelper.isTest) {
            gray = new Mat();
        }else{
            gray = TestHelper.mat;
        }
        Imgproc.cvtColor(mListOriginalMat[originalCursor], gray, Imgproc.COLOR_RGBA2GRAY);

        int BLUR_SIZE = 11;
        // Starts at one eighth of the image area and rises to each accepted contour's area, so the
        // largest four-sided contour wins.
        double maxArea = gray.size().area()/8;
        org.opencv.core.Size ksize = new org.opencv.core.Size(BLUR_SIZE, BLUR_SIZE);
        Imgproc.GaussianBlur(gray,gray, ksize, 0, 0);

        final double lowerThreshold = 40;
        final double upperThreshold = 120;
        final int apertureSize = 3;
        final boolean useL2Gradient = true;
        Imgproc.Canny(gray, gray, lowerThreshold, upperThreshold, apertureSize, useL2Gradient);

        final int dilation_size = 5;
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(dilation_size, dilation_size));
        // Dilation joins broken edge segments so that the outline closes into one contour.
        Imgproc.dilate(gray, gray, element);
        element.release();

        List<MatOfPoint> contours = new ArrayList<>();

        MatOfPoint c_max = null;
        Mat hierarchy;
        if (!TestHelper.isTest) {
            hierarchy = new Mat();
            Imgproc.findContours(gray, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        }else{
            hierarchy = TestHelper.mat;
            contours = TestHelper.contours;
            c_max = TestHelper.matOfPoint;
        }

        hierarchy.release();

        if (contours.isEmpty()) {
            gray.release();
            return false;
        }

        for (MatOfPoint contour : contours) {
            double area = Imgproc.contourArea(contour);

            if(area > maxArea){
                final double DESIRED_APPROX_SCALE = 0.02;
                MatOfPoint2f approx = new MatOfPoint2f();
                MatOfPoint2f curve = new MatOfPoint2f();
                contour.convertTo(curve, CvType.CV_32F);
                double peri = Imgproc.arcLength(curve, true);
                // The tolerance is 2% of the perimeter, for example 40 pixels for a 2000-pixel
                // outline.
                Imgproc.approxPolyDP(curve, approx, DESIRED_APPROX_SCALE * peri, true);
                if(approx.total() == 4){
                    if (c_max == null) {
                        c_max = new MatOfPoint();
                    }

                    approx.convertTo(c_max, CvType.CV_32S);
                    maxArea = area;
                }
                approx.release();
                curve.release();
            }
            contour.release();
        }

        gray.release();

        if(c_max == null) {
            return false;
        }

        // Corners are assigned from the sum and difference of coordinates: the largest x+y is
        // bottom-right, the smallest is top-left, the largest x-y is top-right and the smallest is
        // bottom-left. For (10,10), (100,12), (98,150) and (8,148), the sums 20, 112, 248, 156 and
        // the differences 0, 88, -52, -140 pick the corners in that order.
        double[] point = c_max.get(0, 0);
        int cols = 0; int rows = 1;

        // Each corner gets its own Point so the loop below can update them in place independently.
        contour.setmTopLeftPoint(new Point(point[cols], point[rows]));
        contour.setmTopRightPoint(new Point(point[cols], point[rows]));
        contour.setmBottomRightPoint(new Point(point[cols], point[rows]));
        contour.setmBottomLeftPoint(new Point(point[cols], point[rows]));

        for (int idx = 1; idx < 4; idx++) {
            point = c_max.get(idx, 0);

            double x = point[cols];
            double y = point[rows];
            double sumPoint = x + y;

            if (sumPoint > contour.getmBottomRightPoint().x + contour.getmBottomRightPoint().y) {
                contour.getmBottomRightPoint().x = x;
                contour.getmBottomRightPoint().y = y;
            }

            if (sumPoint < contour.getmTopLeftPoint().x + contour.getmTopLeftPoint().y) {
                contour.getmTopLeftPoint().x = x;
                contour.getmTopLeftPoint().y = y;
            }
            double subPoint = x - y;

            if (subPoint > contour.getmTopRightPoint().x - contour.getmTopRightPoint().y) {
                contour.getmTopRightPoint().x = x;
                contour.getmTopRightPoint().y = y;
            }

            if (subPoint < contour.getmBottomLeftPoint().x - contour.getmBottomLeftPoint().y) {
                contour.getmBottomLeftPoint().x = x;
                contour.getmBottomLeftPoint().y = y;
            }
        }
        c_max.release();

        //Scale down points to view size
        contour.getmTopLeftPoint().x *= viewScale;
        contour.getmTopLeftPoint().y *= viewScale;
        contour.getmTopRightPoint().x *= viewScale;
        contour.getmTopRightPoint().y *= viewScale;
        contour.getmBottomLeftPoint().x *= viewScale;
        contour.getmBottomLeftPoint().y *= viewScale;
        contour.getmBottomRightPoint().x *= viewScale;
        contour.getmBottomRightPoint().y *= viewScale;

        return true;
    }
    
    /**
     * Four percent of the view width, for example 43 for a 1080-wide view.
     */
    public void calcBestContourCornerRadius() {
        ContourCornerRadius = (int) Math.round(mMatView.width() * 0.04);
    }
    
    /**
     * Redraws the outline and anchors onto a copy of the view, reusing the buffer when the sizes
     * match.
     */
    private void drawContour() {
        if(mContoursMatView == null){
            mContoursMatView = mMatView.clone();
        } else {
            if ((mMatView.cols() == mContoursMatView.cols()) && (mMatView.rows() == mContoursMatView.rows())) {
                mMatView.copyTo(mContoursMatView);
            } else {
                mContoursMatView.release();
                mContoursMatView = mMatView.clone();
            }
        }

        // Without a top-left corner, the copy is left without any outline.
        if(contour.getmTopLeftPoint() == null)
            return;

        // Line width is about 1.33% of the view width, for example 14 for a width of 1080.
        final int thickness = (int)(mContoursMatView.size().width * (1.0 / 75));
        Imgproc.line(mContoursMatView, contour.getmTopLeftPoint(), contour.getmTopRightPoint(), mContourColor, thickness);
        Imgproc.line(mContoursMatView, contour.getmTopRightPoint(), contour.getmBottomRightPoint(), mContourColor, thickness);
        Imgproc.line(mContoursMatView, contour.getmBottomRightPoint(), contour.getmBottomLeftPoint(), mContourColor, thickness);
        Imgproc.line(mContoursMatView, contour.getmBottomLeftPoint(), contour.getmTopLeftPoint(), mContourColor, thickness);
        Mat mat;
        if (!TestHelper.isTest) {
            mat = new Mat(mContoursMatView.size(), mContoursMatView.type());
        }else{
            mat = TestHelper.mat;
        }
        mContoursMatView.copyTo(mat);
        // Anchors are filled on a separate copy so that blending can make them translucent.
        Imgproc.circle(mat,contour.getmTopLeftPoint(),ContourCornerRadius, mAnchorColor, -1);
        Imgproc.circle(mat,contour.getmTopRightPoint(),ContourCornerRadius, mAnchorColor, -1);
        Imgproc.circle(mat, contour.getmBottomRightPoint(), ContourCornerRadius, mAnchorColor, -1);
        Imgproc.circle(mat, contour.getmBottomLeftPoint(), ContourCornerRadius, mAnchorColor, -1);
        // Blending 0.65 of the copy with 0.35 of the lined image leaves pixels outside the anchors
        // unchanged and shows the anchors at 65% opacity over the outline.
        Core.addWeighted(mat, _anchorOpacity, mContoursMatView, 1.0 - _anchorOpacity, 0.0, mContoursMatView);
        mat.release();
    }

    /**
     * This class judges whether an outline exists by the top-left corner alone, so clearing it
     * makes the next setContour detect again.
     */
    public void clearContour(){
        contour.setmTopLeftPoint(null);
    }

    /**
     * Returns the shared outline, detecting it first when absent. On failure it flags the image,
     * optionally shows a toast, and falls back to a rectangle inset by an eighth on each side: a
     * 1080 by 810 view gives corners (135,101.25) to (945,708.75).
     */
    public ImageContourPoints setContour(boolean doAlert) {
        if (contour.getmTopLeftPoint() == null) {
            _isContourNotClear = false;
            if (!detectContour()) {
                _isContourNotClear = true;
                Log.i(TAG, "----- alertWhenNotClear: " + doAlert);
                if (doAlert) {
                    Toast.makeText(
                        mActivity.getApplicationContext(),
                        ImageEditActivity.ToastMessageResource.Detect_Contour_Failed,
                        Toast.LENGTH_LONG
                    ).show();
                }

                double width = mMatView.cols();
                double height = mMatView.rows();

                double dw = width / 8;
                double dh = height / 8;

                contour.setmTopLeftPoint(new Point(dw, dh));
                contour.setmTopRightPoint(new Point(width - dw, dh));
                contour.setmBottomRightPoint(new Point(width - dw, height - dh));
                contour.setmBottomLeftPoint(new Point(dw, height - dh));
            }
        } else {
            // An outline left over from a failed detection repeats the warning when alerts are
            // requested.
            if(_isContourNotClear && doAlert){
                Toast.makeText(
                    mActivity.getApplicationContext(),
                    ImageEditActivity.ToastMessageResource.Detect_Contour_Failed,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        return contour;
    }

    /**
     * With regenContour, makes sure an outline exists, draws it and returns the annotated copy,
     * logging the elapsed seconds from tick counts; otherwise returns the plain view.
     */
    public Mat getMatView(boolean regenContour, boolean alertWhenNotClear) {
        if(regenContour) {
            double regenStart = Core.getTickCount();
            setContour(alertWhenNotClear);
            drawContour();
            double regenEnd = Core.getTickCount();
            double testRegenTime = (regenEnd - regenStart) / Core.getTickFrequency();
            Log.d(TAG, " --- GetMatView() - Set Contour & Draw Contour: time: " + testRegenTime);

            return mContoursMatView;
        }

        return mMatView;
    }

    /**
     * Undo: drops and releases the top entry, restores the working copy and view from the entry
     * below, and returns the new cursor. Entry 0 is never removed.
     */
    public int prev() {
        if(originalCursor>0) {
            //undoing a despeckle step (action 2)
            if ( mListAction[originalCursor] == 2 )
                mDespeckleKernelSize -= mDespeckleKernelSizeStep;

            //release top mat
            if (mListOriginalMat[originalCursor] != null) {
                mListOriginalMat[originalCursor].release();
                mListOriginalMat[originalCursor] = null;
            }

            originalCursor--;

            if (mOriginalMat != null)
                mOriginalMat.release();
            mOriginalMat = mListOriginalMat[originalCursor].clone();

            if (mMatView == null)
                mMatView = new Mat(new Size(mOriginalMat.width() * viewScale, mOriginalMat.height() * viewScale), mOriginalMat.type());

            Imgproc.resize(mOriginalMat, mMatView, new Size(mOriginalMat.width() * viewScale, mOriginalMat.height() * viewScale));
        }

        return originalCursor;
    }

    public int getCursor() {
        return originalCursor;
    }

    /**
     * Warps the outlined quadrilateral in the top entry to a rectangle and pushes the result as
     * action 1.
     */
    public void doDeskew() {
        if(contour.getmTopLeftPoint() == null)
            return;

        // The target size in view pixels is the longer of each pair of opposite edges; for
        // example, a top edge of 800 and a bottom edge of 810 give a width of 810.
        final int toWidth = Math.max(
                (int) Math.sqrt((Math.pow((contour.getmBottomRightPoint().x - contour.getmBottomLeftPoint().x), 2.0)) + Math.pow((contour.getmBottomRightPoint().y - contour.getmBottomLeftPoint().y), 2.0)),
                (int) Math.sqrt(Math.pow((contour.getmTopRightPoint().x - contour.getmTopLeftPoint().x), 2.0) + Math.pow((contour.getmTopRightPoint().y - contour.getmTopLeftPoint().y), 2.0))
        );

        final int toHeight = Math.max(
            (int) Math.sqrt(Math.pow((contour.getmTopRightPoint().x - contour.getmBottomRightPoint().x), 2.0) + Math.pow((contour.getmTopRightPoint().y - contour.getmBottomRightPoint().y), 2.0)),
            (int) Math.sqrt((Math.pow((contour.getmTopLeftPoint().x - contour.getmBottomLeftPoint().x), 2.0)) + Math.pow((contour.getmTopLeftPoint().y - contour.getmBottomLeftPoint().y), 2.0))
        );

        Mat srcMat;
        Mat toMat;
        if (!TestHelper.isTest) {
            srcMat = new Mat(4,1, CvType.CV_32FC2);
            toMat = new Mat(4,1, CvType.CV_32FC2);
        }else{
            srcMat = TestHelper.mat;
            toMat = TestHelper.mat;
        }

        // Corners are divided by viewScale to map back to original pixels, and so is the target
        // rectangle.
        double[] src = {
            contour.getmTopLeftPoint().x / viewScale, contour.getmTopLeftPoint().y / viewScale,
            contour.getmTopRightPoint().x / viewScale, contour.getmTopRightPoint().y / viewScale,
            contour.getmBottomRightPoint().x / viewScale, contour.getmBottomRightPoint().y / viewScale,
            contour.getmBottomLeftPoint().x / viewScale , contour.getmBottomLeftPoint().y / viewScale
        };

        double[] to = {
            0 / viewScale, 0 / viewScale,
            toWidth / viewScale, 0 / viewScale,
            toWidth / viewScale, toHeight / viewScale,
            0 / viewScale, toHeight / viewScale
        };

        srcMat.put(0, 0, src);
        toMat.put(0, 0, to);

        Mat dstMat = mListOriginalMat[originalCursor].clone();
        Mat transformationMat = Imgproc.getPerspectiveTransform(srcMat, toMat);
        // The warp output has the target size in original pixels and is then stretched back to the
        // source dimensions, so the history keeps one image size.
        Imgproc.warpPerspective(mListOriginalMat[originalCursor], dstMat, transformationMat,  new Size((int)(toWidth/viewScale), (int)(toHeight/viewScale)));
        Imgproc.resize(dstMat, dstMat, mListOriginalMat[originalCursor].size());
        srcMat.release();
        toMat.release();
        transformationMat.release();

        pushToOriginalList(dstMat, 1);

        Imgproc.resize(dstMat, mMatView, new Size(dstMat.width() * viewScale, dstMat.height() * viewScale));
        // The outline is cleared because its coordinates no longer match the warped image.
        contour.setmTopLeftPoint(null);
        contour.setmTopRightPoint(null);
        contour.setmBottomRightPoint(null);
        contour.setmBottomLeftPoint(null);
    }

    /**
     * A closing (dilate then erode) with the current kernel fills small dark specks; the result is
     * pushed as action 2 and the outline is cleared.
     */
    public void doDespeckle() {
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(mDespeckleKernelSize, mDespeckleKernelSize));
        Mat dstMat = mListOriginalMat[originalCursor].clone();
        Imgproc.dilate(dstMat, dstMat, kernel);
        Imgproc.erode(dstMat, dstMat, kernel);
        kernel.release();
        mDespeckleKernelSize += mDespeckleKernelSizeStep;
        pushToOriginalList(dstMat, 2);
        Imgproc.resize(dstMat, mMatView, new Size(dstMat.width() * viewScale, dstMat.height() * viewScale));
        contour.setmTopLeftPoint(null);
        contour.setmTopRightPoint(null);
        contour.setmBottomRightPoint(null);
        contour.setmBottomLeftPoint(null);
    }

    public Mat getMatView() {
        return mMatView;
    }

    public Mat getTopOriginalMat() {
        return mListOriginalMat[originalCursor];
    }

    /**
     * Scales a width given relative to a 1200-pixel-wide image: 8 on a 4320-wide original gives 28
     * there and 7 on a view with scale 0.25.
     */
    public void SetThickness(int thickness) {
        originalThickness = (int)(thickness / 1200.0 * mOriginalMat.size().width);
        this.thickness = (int)(originalThickness*viewScale);
    }

    /**
     * Commits strokes: the working copy itself becomes a history entry, and a clone replaces it.
     */
    public void PushHistory() {
        if ( mMatView != null && mOriginalMat != null ) {
            pushToOriginalList(mOriginalMat, 1);
        }
    }

    /**
     * Draws on the view at the given points and on the working copy at the same points divided by
     * viewScale; the clones keep the caller's points unchanged.
     */
    public Mat DrawLine(Point p1, Point p2) {
        Imgproc.line(mMatView, p1, p2, mColor, thickness);
        Point sP1 = p1.clone();
        Point sP2 = p2.clone();
        sP1.x/=viewScale;
        sP1.y/=viewScale;
        sP2.x/=viewScale;
        sP2.y/=viewScale;
        Imgproc.line(mOriginalMat, sP1, sP2, mColor, originalThickness);
        return mMatView;
    }

    /**
     * Draws an X whose arm offset is about 2.67% of the image width, for example 28 on a 1080-wide
     * view. The caller's point is divided in place and holds original coordinates afterwards.
     */
    public Mat DrawMarker(Point p) {
        final int offset = (int)(mMatView.size().width * (2.0 / 75));
        Imgproc.line(mMatView, new Point(p.x - offset, p.y - offset), new Point(p.x + offset, p.y + offset), mColor, thickness);
        Imgproc.line(mMatView, new Point(p.x - offset, p.y + offset), new Point(p.x + offset, p.y - offset), mColor, thickness);
        p.x/=viewScale;
        p.y/=viewScale;
        final int originalOffset = (int)(mOriginalMat.size().width * (2.0 / 75));
        Imgproc.line(mOriginalMat, new Point(p.x - originalOffset,p.y-originalOffset), new Point(p.x + originalOffset,p.y+originalOffset), mColor, originalThickness);
        Imgproc.line(mOriginalMat, new Point(p.x - originalOffset,p.y+originalOffset), new Point(p.x + originalOffset,p.y-originalOffset), mColor, originalThickness);
        return mMatView;
    }

    /**
     * Discards uncommitted strokes by recloning the top entry and rebuilding the view.
     */
    public Mat Clear() {
        if (mOriginalMat != null)
            mOriginalMat.release();
        mOriginalMat = mListOriginalMat[originalCursor].clone();

        if (mMatView == null)
            mMatView = new Mat(new Size(mOriginalMat.width() * viewScale, mOriginalMat.height() * viewScale), mOriginalMat.type());
        else
            mMatView.release();

        Imgproc.resize(mOriginalMat, mMatView, new Size(mOriginalMat.width() * viewScale, mOriginalMat.height() * viewScale));
        return mMatView;
    }

    public void ChangeColor(Scalar color) {
        mColor = color;
    }

    /**
     * Frees every native matrix and drops the activity; any later call would work on released
     * matrices.
     */
    public void release() {
        mOriginalMat.release();
        mMatView.release();
        if(mContoursMatView != null){
            mContoursMatView.release();
        }
        for (int i = 0; i < mListOriginalMat.length; i++) {
            if (mListOriginalMat[i] != null) {
                mListOriginalMat[i].release();
                mListOriginalMat[i] = null;
            }
        }
        mActivity = null;
    }

    /**
     * Rebuilds the view from the working copy, strokes included.
     */
    public Mat reGenerateViewMat(){
        Imgproc.resize(mOriginalMat, mMatView, new Size(mOriginalMat.width() * viewScale, mOriginalMat.height() * viewScale));
        return mMatView;
    }
}
