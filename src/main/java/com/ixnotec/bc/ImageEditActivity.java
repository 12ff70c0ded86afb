/*
 * Hosts a full-screen editor for one image file: it loads the file into an ImageProcessor, shows
 * the processor's view matrix in an ImageView, and sends touches either to freehand drawing or to
 * dragging the four corners of a detected contour. Toolbar buttons call the processor for undo,
 * contour toggling, deskew and despeckle, and each change ends in updateView, which re-renders the
 * matrix and recomputes the view-to-image scale. The processor is created only after the image
 * layout's first layout pass, so nothing that uses ip may run before that. Saving writes the
 * processor's top original matrix back over the input file and returns its path to the caller.
 */
package com.ixnotec.bc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ixnotec.bc.opencv.ImageProcessor;

import java.io.File;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageEditActivity extends AppCompatActivity implements View.OnTouchListener{
    private static final String TAG = "ImageEditActivity";
    private Activity mActivity;
    /**
     * Decides whether ip.getMatView may alert that the contour is unclear; setContour sets it
     * false while a contour is shown, so later redraws do not alert again.
     */
    private boolean _alertWhenContourNotClear = true;

    static {
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "OpenCV not loaded");
        } else {
            Log.d(TAG, "OpenCV loaded");
        }
    }

    private ProgressBar progressBar;
    private LinearLayout drawControl;
    private ImageButton despeckle, undo;
    private ImageButton deskew;
    private ImageButton btnCollapse;
    private RadioButton colorRed;
    private RadioButton colorOrange;
    private RadioButton colorYellow;
    private RadioButton colorGreen;
    private RadioButton colorBlue;
    private RadioButton colorNavy;
    private RadioButton colorBlack;
    private RadioButton colorGray;

    private RadioButton thickness4;
    private RadioButton thickness8;
    private RadioButton thickness16;
    private RadioButton thickness32;

    private ImageButton btnDraw;

    private boolean drawBoxCollapsed = false;
    /**
     * Expanded width of the drawing panel, read from its layout params in onCreate and restored
     * when the panel is expanded again.
     */
    private int drawBoxWidth = 0;

    /**
     * Set the first time updateView sees the undo button go from disabled to enabled; cancel asks
     * for confirmation only when this is true.
     */
    private boolean isModified = false;

    private ImageProcessor ip;
    private boolean isDrawContour = false;
    private int mContourCornerRadius = 30;
    private boolean isDraw = false;
    /**
     * Tap test limits: a stroke counts as a marker tap only if it lasted under
     * MARKER_TIME_GAP_DETERMINED milliseconds and its first and last points are under
     * MARKER_DISTANCE_DETERMINED image pixels apart.
     */
    private static final int MARKER_DISTANCE_DETERMINED = 20;
    private static final long MARKER_TIME_GAP_DETERMINED = 200;
    private long tStartDrawing;
    private Point firstDrawPoint = null, lastDrawPoint = null;
    private Scalar mLineColour = new Scalar(0, 0, 255);
    private double mAnchorOpacity = 0.5;
    private Point mMovingPoint;
    /**
     * Image size and letterbox offsets, refreshed on every touch so that convertToImagePoint can
     * map view coordinates to image pixels.
     */
    private double mImageWidth, mImageHeight;
    private double mLeftPadding, mTopPadding;
    /**
     * View pixels per image pixel, set by calculateScale in each updateView.
     */
    private float _scale = 1;
    private ImageView mView;

    private Boolean isTest = false;

    public static final class OpenCVHelpResource
    {
        public static String Help_Page_Page_Title;
        public static String Help_Page_Title;
        public static String Help_Page_Description;
        public static String Help_Page_Action_Back;
        public static String Help_Page_Action_Set_Contour;
        public static String Help_Page_Action_Deskew;
        public static String Help_Page_Action_Despeckle;
        public static String Help_Page_Action_Markup_Toolbar;
    }

    public static final class ToastMessageResource
    {
        public static String Detect_Contour_Failed = "To improve contour detection place on contrasting background and fit document inside the screen.";
    }


    public ImageEditActivity() {
        super();
    }

    /**
     * Injects the processor and views directly and sets isTest, which makes updateView skip the
     * Mat-to-Bitmap copy.
     */
    public ImageEditActivity(ImageProcessor ip, ImageButton undo, ImageView mView) {
        this.ip = ip;
        this.undo = undo;
        this.deskew = undo;
        this.mView = mView;
        isTest = true;
    }

    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "called onCreate");
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_image_edit);
        mActivity = this;

        imagePath = getIntent().getStringExtra("imagePath");
        final File file = new File(imagePath);

        this.drawControl = findViewById(R.id.drawcontrol);
        this.drawBoxWidth = this.drawControl.getLayoutParams().width;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = findViewById(R.id.title);
        title.setText(file.getName());

        (findViewById(R.id.saveimage)).setOnClickListener(new View.OnClickListener() {
            // Blocks a second save while one is running; it is reset on failure so the user can
            // try again.
            private boolean isSaved = false;
            @Override
            public void onClick(View v) {
                if (!isSaved) {
                    progressBar.setVisibility(View.VISIBLE);
                    isSaved = true;
                    try {
                        v.setEnabled(false);
                        v.setAlpha(0.5f);
                        // Saving overwrites the file at imagePath, then returnResult finishes the
                        // activity with that path.
                        String path = saveImage();
                        returnResult(RESULT_OK, path);
                    } catch (Exception e) {
                        e.printStackTrace();
                        isSaved = false;
                        v.setEnabled(true);
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        (findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              cancel();
            }
        });

        (findViewById(R.id.helpimage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the help strings from the launching intent to HelpActivity unchanged.
                Intent iHelp = new Intent(mActivity, HelpActivity.class);

                Intent fromIntent = getIntent();
                iHelp.putExtra("help_opencv_title", fromIntent.getStringExtra("help_opencv_title"));
                iHelp.putExtra("help_opencv_description", fromIntent.getStringExtra("help_opencv_description"));
                iHelp.putExtra("help_opencv_action_back", fromIntent.getStringExtra("help_opencv_action_back"));
                iHelp.putExtra("help_opencv_action_set_contour", fromIntent.getStringExtra("help_opencv_action_set_contour"));
                iHelp.putExtra("help_opencv_action_deskew", fromIntent.getStringExtra("help_opencv_action_deskew"));
                iHelp.putExtra("help_opencv_action_despeckle", fromIntent.getStringExtra("help_opencv_action_despeckle"));

                startActivity(iHelp);
            }
        });

        mView = findViewById(R.id.imageView);
        mView.setOnTouchListener(this);

        ViewTreeObserver vto = mView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        undo = findViewById(R.id.undo);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the processor's history back; lastDrawPoint is cleared so the next stroke
                // does not connect to a point from the undone state.
                ip.prev();
                lastDrawPoint = null;
                updateView();
            }
        });

        (findViewById(R.id.contour)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves drawing mode before toggling the contour, so touches go to corner
                // dragging.
                isDraw = false;
                btnDraw.setImageResource(R.drawable.ic_draw);
                drawControl.setVisibility(View.INVISIBLE);
                setContour();
            }
        });

        deskew = findViewById(R.id.deskew);
        deskew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDeskew();
            }
        });

        despeckle = findViewById(R.id.despeckle);
        despeckle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Despeckle runs on a background thread; the button stays disabled until
                // finishLoading re-enables it on the UI thread.
                startLoading();
                new DespeckleThread().start();
            }
        });

        this.btnDraw = (findViewById(R.id.draw));
        this.btnDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling draw mode always clears the pending drawing and the contour and turns
                // contour mode off, so the two touch modes never overlap.
                ip.Clear();
                isDraw = !isDraw;
                isDrawContour = false;
                _alertWhenContourNotClear = true;
                ip.clearContour();

                if (isDraw) {
                    btnDraw.setImageResource(R.drawable.ic_draw_actived);
                    drawControl.setVisibility(View.VISIBLE);
                } else {
                    btnDraw.setImageResource(R.drawable.ic_draw);
                    drawControl.setVisibility(View.INVISIBLE);
                }

                updateView();
            }
        });

        (this.colorRed = findViewById(R.id.color_red)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLineColour = new Scalar(255, 0, 0);
                activeColorPicker(colorRed);
                ip.ChangeColor(mLineColour);
            }
        });

        (this.colorOrange = findViewById(R.id.color_orange)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLineColour = new Scalar(249, 147, 37);
                activeColorPicker(colorOrange);
                ip.ChangeColor(mLineColour);
            }
        });

        (this.colorYellow = findViewById(R.id.color_yellow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLineColour = new Scalar(255, 255, 0);
                activeColorPicker(colorYellow);
                ip.ChangeColor(mLineColour);
            }
        });

        (this.colorGreen = findViewById(R.id.color_green)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLineColour = new Scalar(0, 255, 0);
                activeColorPicker(colorGreen);
                ip.ChangeColor(mLineColour);
            }
        });

        (this.colorBlue = findViewById(R.id.color_blue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLineColour = new Scalar(0, 153, 204);
                activeColorPicker(colorBlue);
                ip.ChangeColor(mLineColour);
            }
        });

        (this.colorNavy = findViewById(R.id.color_navy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLineColour = new Scalar(5, 76, 163);
                activeColorPicker(colorNavy);
                ip.ChangeColor(mLineColour);
            }
        });

        (this.colorBlack = findViewById(R.id.color_black)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLineColour = new Scalar(0, 0, 0);
                activeColorPicker(colorBlack);
                ip.ChangeColor(mLineColour);
            }
        });

        (this.colorGray = findViewById(R.id.color_gray)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLineColour = new Scalar(170, 170, 170);
                activeColorPicker(colorGray);
                ip.ChangeColor(mLineColour);
            }
        });

        (this.thickness4 = findViewById(R.id.thichness_4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeThicknessPicker(thickness4);
                ip.SetThickness(8);
            }
        });

        (this.thickness8 = findViewById(R.id.thickness_8)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeThicknessPicker(thickness8);
                ip.SetThickness(16);
            }
        });

        (this.thickness16 = findViewById(R.id.thickness_16)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeThicknessPicker(thickness16);
                ip.SetThickness(32);
            }
        });

        (this.thickness32 = findViewById(R.id.thickness_32)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeThicknessPicker(thickness32);
                ip.SetThickness(48);
            }
        });

        this.btnCollapse = findViewById(R.id.btn_collapse);
        this.btnCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapsing shrinks the panel to the collapse button's own width; expanding
                // restores the width saved in onCreate.
                if (drawBoxCollapsed) {
                    btnCollapse.setImageResource(R.drawable.ic_action_next_item);
                    ViewGroup.LayoutParams p = drawControl.getLayoutParams();
                    p.width = drawBoxWidth;
                    drawControl.setLayoutParams(p);
                } else {
                    btnCollapse.setImageResource(R.drawable.ic_action_previous_item);
                    ViewGroup.LayoutParams p = drawControl.getLayoutParams();
                    p.width = btnCollapse.getLayoutParams().width;
                    drawControl.setLayoutParams(p);
                }

                drawBoxCollapsed = !drawBoxCollapsed;
            }
        });

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(this, R.color.headerbar_bg),
                        PorterDuff.Mode.SRC_IN);

        final RelativeLayout layout = findViewById(R.id.imageViewLayout);
        layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // The processor is created on the first layout only, because calculateScale divides by
            // the ImageView's size, which is zero before layout.
            private boolean firstTime = true;
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (firstTime) {
                    initialize();
                }
                firstTime = false;
            }
        });
    }

    /**
     * Builds the processor from the image path and draws it for the first time;
     * thickness4.performClick must come after ip exists, since its handler calls ip.SetThickness,
     * and it sets both the default thickness and the highlighted button.
     */
    private void initialize() {
        ip = new ImageProcessor(imagePath, this);
        if (isDrawContour) {
            ip.calcBestContourCornerRadius();
        }
        updateView();
        thickness4.performClick();
    }

    /**
     * Maps a view coordinate to an image pixel by removing the letterbox offset and dividing by
     * _scale. Example: view 1000x1600, image 2000x1500, scale 0.5 gives offsets 0 and 425, so a
     * touch at (500, 800) maps to (1000, 750). Returns false and leaves rawPoint untouched when
     * the result falls outside the image.
     */
    private boolean convertToImagePoint(double x, double y, Point rawPoint) {

        int ix = Math.round((float) (x - mLeftPadding) / _scale);
        int iy = Math.round((float) (y - mTopPadding) / _scale);
        if (ix < 0 || ix > mImageWidth || iy < 0 || iy > mImageHeight) {
            return false;
        }

        rawPoint.x = ix;
        rawPoint.y = iy;

        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.i(TAG, "ON MOVE()");

        final int viewWidth = v.getWidth();
        final int viewHeight = v.getHeight();

        mImageWidth = ip.getMatView().cols();
        mImageHeight =  ip.getMatView().rows();

        // Centres the scaled image in the view; the offset on the shorter side is zero.
        mLeftPadding = (viewWidth - mImageWidth * _scale) / 2;
        mTopPadding = (viewHeight - mImageHeight * _scale) / 2;

        int action = event.getAction();
        if (isDraw) {
            double x = event.getX();
            double y = event.getY();

            // Starts as the raw view coordinate and is overwritten only when convertToImagePoint
            // succeeds.
            Point imagePoint = new Point(x, y);
            boolean isInImage = convertToImagePoint(x, y, imagePoint);

            if (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_MOVE) {
                // A new stroke drops the previous end point and starts the timer for the tap test.
                if (action == MotionEvent.ACTION_DOWN) {
                    lastDrawPoint = null;
                    tStartDrawing = SystemClock.elapsedRealtime();
                }

                if (isInImage) {
                    if (lastDrawPoint == null) {
                        // The first in-image point draws a zero-length segment from itself to
                        // itself.
                        firstDrawPoint = lastDrawPoint = imagePoint;
                    }

                    // Each move draws one segment from the previous point and shows it through
                    // showMat, which reuses one bitmap instead of running a full updateView.
                    Mat viewMat = ip.DrawLine(lastDrawPoint, imagePoint);
                    lastDrawPoint = imagePoint;

                    showMat(viewMat);
                }

                return true;
            }

            if (action == MotionEvent.ACTION_UP) {
                // A short tap with little movement places a marker instead of a line
                if (SystemClock.elapsedRealtime() - tStartDrawing < MARKER_TIME_GAP_DETERMINED && distance(firstDrawPoint, lastDrawPoint) < MARKER_DISTANCE_DETERMINED) {
                    ip.Clear();
                    lastDrawPoint = null;
                    ip.DrawMarker(imagePoint);
                }

                // Every finished stroke or marker is pushed to history, which is what later
                // enables undo.
                ip.PushHistory();
                ip.reGenerateViewMat();
                updateView();

                return true;
            }

            return false;
        }

        // Without a detected contour there are no corners to drag, so the touch is not consumed.
        if (ip.contour.getmTopLeftPoint() == null) {
            return false;
        }

        double x = event.getX();
        double y = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            Point rawPoint = new Point();

            convertToImagePoint(x, y, rawPoint);

            // Corners are tested in the order top-left, bottom-left, top-right, bottom-right, and
            // the first within ContourCornerRadius + 50 image pixels is grabbed; when corners are
            // close together the earlier one wins.
            if (euclideanDistance(rawPoint, ip.contour.getmTopLeftPoint()) < ip.ContourCornerRadius + 50) {
                mMovingPoint = ip.contour.getmTopLeftPoint();
            } else if (euclideanDistance(rawPoint, ip.contour.getmBottomLeftPoint()) < ip.ContourCornerRadius + 50) {
                mMovingPoint = ip.contour.getmBottomLeftPoint();
            } else if (euclideanDistance(rawPoint, ip.contour.getmTopRightPoint()) < ip.ContourCornerRadius + 50) {
                mMovingPoint = ip.contour.getmTopRightPoint();
            } else if (euclideanDistance(rawPoint, ip.contour.getmBottomRightPoint()) < ip.ContourCornerRadius + 50) {
                mMovingPoint = ip.contour.getmBottomRightPoint();
            } else {
                mMovingPoint = null;
                return false;
            }
            // Treating the press as a move places the grabbed corner under the finger at once.
            action = MotionEvent.ACTION_MOVE;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            if (mMovingPoint == null) {
                return false;
            }

            // Writes the new touch position into the grabbed point; outside the image the point
            // keeps its last position, so the corner cannot leave the image.
            convertToImagePoint(x, y, mMovingPoint);

            updateView();
        } else if (action == MotionEvent.ACTION_UP) {
            mMovingPoint = null;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Resets all four thickness buttons to their plain drawables, then gives the chosen one its
     * active drawable.
     */
    private void activeThicknessPicker(RadioButton thickness) {
        thickness4.setButtonDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.radio_black_8dp, null));
        thickness8.setButtonDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.radio_black_16dp, null));
        thickness16.setButtonDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.radio_black_32dp, null));
        thickness32.setButtonDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.radio_black_48dp, null));

        if (thickness == thickness4) {
            thickness.setButtonDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.radio_black_active_8dp, null));
        } else if (thickness == thickness8) {
            thickness.setButtonDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.radio_black_active_16dp, null));
        } else if (thickness == thickness16) {
            thickness.setButtonDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.radio_black_active_32dp, null));
        } else if (thickness == thickness32) {
            thickness.setButtonDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.radio_black_active_48dp, null));
        }
    }

    /**
     * Clears the tick from all eight colour buttons and ticks the chosen one, using the black tick
     * on yellow and green and the other tick elsewhere.
     */
    private void activeColorPicker(RadioButton color) {
        colorRed.setButtonDrawable(R.color.transparent);
        colorOrange.setButtonDrawable(R.color.transparent);
        colorYellow.setButtonDrawable(R.color.transparent);
        colorGreen.setButtonDrawable(R.color.transparent);
        colorBlue.setButtonDrawable(R.color.transparent);
        colorNavy.setButtonDrawable(R.color.transparent);
        colorBlack.setButtonDrawable(R.color.transparent);
        colorGray.setButtonDrawable(R.color.transparent);

        color.setButtonDrawable(color == colorYellow || color == colorGreen
                ? ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tick_black, null)
                : ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tick, null));
    }

    /**
     * Reuses _bitmapToView across draw moves and recycles it only when the matrix size changes, so
     * a stroke allocates no bitmap per move.
     */
    private void showMat(Mat viewMat) {
        if (_bitmapToView == null) {
            _bitmapToView = Bitmap.createBitmap(viewMat.cols(), viewMat.rows(), Bitmap.Config.ARGB_8888);
        } else if (_bitmapToView.getWidth() != viewMat.cols() || _bitmapToView.getHeight() != viewMat.rows()) {
            _bitmapToView.recycle();
            _bitmapToView = Bitmap.createBitmap(viewMat.cols(), viewMat.rows(), Bitmap.Config.ARGB_8888);
        }

        Utils.matToBitmap(viewMat, _bitmapToView);

        this.mView.setImageBitmap(_bitmapToView);
    }

    private void updateView() {
        // Undo is enabled only while the history cursor is past zero.
        if (ip.getCursor() == 0) {
            undo.setImageResource(R.drawable.ic_undo_disabled);
            undo.setEnabled(false);
        } else if (!undo.isEnabled()) {
            undo.setImageResource(R.drawable.ic_undo);
            undo.setEnabled(true);
            isModified = true;
        }

        if (isDrawContour) {
            deskew.setImageResource(R.drawable.ic_crop);
        } else {
            deskew.setImageResource(R.drawable.ic_crop_disabled);
        }

        // The view matrix includes the contour overlay only while isDrawContour is set.
        Mat viewMat = ip.getMatView(isDrawContour, _alertWhenContourNotClear);

        _scale = calculateScale(viewMat);

        // A fresh bitmap is built on every call, unlike showMat.
        Bitmap bmp = Bitmap.createBitmap(viewMat.cols(), viewMat.rows(), Bitmap.Config.ARGB_8888);

        if (!isTest) {
            Utils.matToBitmap(viewMat, bmp);
        }

        mView.setImageBitmap(bmp);

    }

    /**
     * Fits the image inside the view: if the image is relatively wider than the view, width
     * decides, otherwise height. Example: image 2000x1500 (ratio 1.33) in a 1000x1600 view (ratio
     * 0.625) gives 1000 / 2000 = 0.5.
     */
    private float calculateScale(Mat viewMat) {
        float scale;
        if (((float)viewMat.width() / viewMat.height()) > ((float)mView.getWidth() / mView.getHeight())) {
            scale = (float)mView.getWidth() / viewMat.width();
        } else {
            scale = (float)mView.getHeight() / viewMat.height();
        }

        return scale;
    }

    /**
     * Toggles contour mode, computing the corner radius when it turns on and clearing the contour
     * when it turns off. The alert flag is changed only after updateView, so turning the contour
     * on may still alert once and then stops alerting.
     */
    private void setContour() {

        isDrawContour = !isDrawContour;

        if (isDrawContour) {
            ip.calcBestContourCornerRadius();
        } else {
            ip.clearContour();
        }

        updateView();

        _alertWhenContourNotClear = !isDrawContour;
    }

    /**
     * Deskews through the processor and leaves contour mode, so the next redraw shows the result
     * without the overlay.
     */
    private void doDeskew() {
        ip.doDeskew();
        isDrawContour = false;
        updateView();
    }

    private static double euclideanDistance(Point p1, Point p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Despeckles off the UI thread; view and button updates go back through runOnUiThread, since
     * views must be touched on the UI thread.
     */
    public class DespeckleThread extends Thread {
        public void run() {
            ip.doDespeckle();
            isDrawContour = false;

            runOnUiThread(new Runnable() {
                public void run() {
                    finishLoading();
                }
            });
        }
    }
    /**
     * Distance between two points; a null point yields a fixed 119, which exceeds
     * MARKER_DISTANCE_DETERMINED, so the tap test fails.
     */
    public double distance(Point p1, Point p2) {
        if (p1 == null || p2 == null) {
            return 119;
        }

        double x = p1.x - p2.x;
        double y = p1.y - p2.y;

        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    private String saveImage() {
        File file = new File(imagePath);
        Mat result = new Mat();
        // The matrix is converted from RGB to BGR because imwrite expects BGR channel order.
        Imgproc.cvtColor(ip.getTopOriginalMat(), result, Imgproc.COLOR_RGB2BGR);
        Imgcodecs.imwrite(file.getAbsolutePath(), result);
        result.release();

        return file.getAbsolutePath();
    }

    /**
     * Returns the saved path under the "result" extra and closes the activity.
     */
    public void returnResult(int result, String path) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", path);
        setResult(result, returnIntent);
        finish();
    }

    private void finishLoading() {
        progressBar.setVisibility(View.INVISIBLE);
        despeckle.setAlpha(1f);
        despeckle.setEnabled(true);
        updateView();
    }

    private void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        despeckle.setAlpha(0.5f);
        despeckle.setEnabled(false);
    }

    /**
     * Releases the processor's matrices and the reused bitmap after finishing, on both the save
     * path and the cancel path.
     */
    @Override
    public void finish() {
        super.finish();
        ip.release();
        if (_bitmapToView != null) {
            _bitmapToView.recycle();
        }
        _bitmapToView = null;
        mActivity = null;
    }

    Bitmap _bitmapToView = null;

    /**
     * Closes at once when nothing was changed; otherwise asks for confirmation, and only OK
     * discards the edits.
     */
    private void cancel() {
        if (!isModified) {
            finish();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.CancelImageEditPopupMessage)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false)
                .show();
    }

}
