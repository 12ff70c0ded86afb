/*
 * Drives ImageEditActivity under Robolectric on a generated picture: before each test a 400 by 300
 * dark image with a white page rectangle and a tiny black speck is written as page.png, and the
 * editor is opened on that path. Buttons are clicked and the main looper idled, touches are sent
 * as offsets from the image view's centre, and a save is checked by reading the same file back
 * with OpenCV and testing single pixels. Cancel is checked against the bytes kept before the
 * editor opened.
 */
package com.ixnotec.bc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageEditActivityTest {
    private File image;
    private byte[] original;
    private ImageEditActivity activity;

    /** A white page on a dark desk, with one dark speck on the page. */
    @Before
    public void open() throws Exception {
        // The OpenCV native code must load before any Mat is made, so the test stops here if it
        // cannot.
        assertTrue(OpenCVLoader.initDebug());
        // Rows come first: 300 rows by 400 columns, three 8-bit channels in BGR order, all set to
        // 40.
        Mat mat = new Mat(300, 400, CvType.CV_8UC3, new Scalar(40, 40, 40));
        // Thickness -1 fills the rectangle, so the page spans x 80..320 and y 60..240 and the
        // image centre (200, 150) lies on it.
        Imgproc.rectangle(mat, new Point(80, 60), new Point(320, 240), new Scalar(255, 255, 255), -1);
        // Filled from (100, 100) to (101, 101), this gives a 2 by 2 black speck inside the page
        // for the despeckle test.
        Imgproc.rectangle(mat, new Point(100, 100), new Point(101, 101), new Scalar(0, 0, 0), -1);
        image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.png");
        Imgcodecs.imwrite(image.getPath(), mat);
        // Kept to prove that a cancelled edit leaves the file untouched.
        original = Files.readAllBytes(image.toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageEditActivity.class).putExtra("imagePath", image.getPath());
        activity = Robolectric.buildActivity(ImageEditActivity.class, intent).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper, so its effects are in place
        // when the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        View view = activity.findViewById(R.id.imageView);
        // x and y are offsets from the view's centre, so (0, 0) touches its middle and (-30, 0) a
        // point 30 pixels to the left.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() / 2f + x, view.getHeight() / 2f + y, 0));
    }

    /** A stroke across the middle of the image, held long enough to draw a line, not a marker. */
    private void drawLine() {
        touch(MotionEvent.ACTION_DOWN, -30, 0);
        touch(MotionEvent.ACTION_MOVE, 30, 0);
        // Advancing the clock 300 ms between move and up makes the gesture count as a held stroke;
        // the short tap in the undo test sends no pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(MotionEvent.ACTION_UP, 30, 0);
    }

    private double[] savedPixel(int x, int y) {
        click(R.id.saveimage);
        // Saving must answer RESULT_OK with the image path under "result" and finish, having
        // written over the same file that is read back next.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(image.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertTrue(activity.isFinishing());
        // Mat.get takes row then column, so y comes first; the values are in BGR order, so {0, 0,
        // 255} is pure red.
        return Imgcodecs.imread(image.getPath()).get(y, x);
    }

    @Test
    public void aDrawnLineIsSavedOverTheFile() {
        click(R.id.draw);
        click(R.id.color_red);
        drawLine();

        assertTrue(activity.findViewById(R.id.undo).isEnabled());
        // The red stroke crosses the image centre, so the saved pixel at (200, 150) is red rather
        // than page white.
        assertArrayEquals(new double[]{0, 0, 255}, savedPixel(200, 150), 0);
    }

    @Test
    public void undoTakesTheLineBackAndAShortTapLeavesAMarker() {
        click(R.id.draw);
        drawLine();
        click(R.id.undo);
        // After the only stroke is undone there is nothing left to undo, so the button is
        // disabled.
        assertTrue(!activity.findViewById(R.id.undo).isEnabled());
        touch(MotionEvent.ACTION_DOWN, 0, 20);
        touch(MotionEvent.ACTION_UP, 0, 20);

        // The tap is 20 pixels below the centre, so the centre pixel where the undone line ran
        // must be white again.
        double[] pixel = savedPixel(200, 150);
        assertArrayEquals(new double[]{255, 255, 255}, pixel, 0);
    }

    @Test
    public void deskewStretchesTheDetectedPageOverTheImage() {
        click(R.id.contour);
        click(R.id.deskew);

        // Once the page is stretched over the whole image, even (10, 10), dark desk in the
        // original, is near white on every channel.
        double[] corner = savedPixel(10, 10);
        assertTrue(corner[0] > 200 && corner[1] > 200 && corner[2] > 200);
    }

    @Test
    public void despeckleRemovesTheSpeckAgainAfterTwoAreUndone() throws Exception {
        // Despeckle, despeckle, undo, undo, despeckle; after each click the loop waits until
        // despeckle is enabled again, so every step has finished before the next starts.
        for (int id : new int[]{R.id.despeckle, R.id.despeckle, R.id.undo, R.id.undo, R.id.despeckle}) {
            click(id);
            TestHelpers.waitFor(() -> activity.findViewById(R.id.despeckle).isEnabled());
        }

        double[] speck = savedPixel(100, 100);
        // The speck pixel was black; a value over 200 shows the last despeckle worked on the image
        // the two undos brought back.
        assertTrue(speck[0] > 200);
    }

    @Test
    public void cancelLeavesTheFileAndAsksFirstWhenEdited() throws Exception {
        click(R.id.draw);
        drawLine();

        click(R.id.cancel);
        // Because the image was edited, cancel asks first instead of finishing.
        assertTrue(!activity.isFinishing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The file must match, byte for byte, what was written before the editor opened.
        assertArrayEquals(original, Files.readAllBytes(image.toPath()));
    }

    @Test
    public void helpOpensTheHelpScreenAndCollapseNarrowsTheToolbox() {
        click(R.id.helpimage);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The width is kept to check that a second collapse click restores it.
        int width = activity.findViewById(R.id.drawcontrol).getLayoutParams().width;
        click(R.id.btn_collapse);
        // Collapsed, the toolbox is exactly as wide as the collapse button.
        assertEquals(activity.findViewById(R.id.btn_collapse).getLayoutParams().width, activity.findViewById(R.id.drawcontrol).getLayoutParams().width);
        click(R.id.btn_collapse);
        assertEquals(width, activity.findViewById(R.id.drawcontrol).getLayoutParams().width);
    }
}
