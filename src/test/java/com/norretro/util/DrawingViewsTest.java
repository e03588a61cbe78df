/*
 * Feeds synthetic touch sequences to two drawing views and compares the JSON "locus" each records.
 * BezierSketchView stores every point of a stroke including the down point, while BiaozhuImageView
 * stores only the move points. Both rebuild the same JSON from setLocus and report null once
 * cleared. For BiaozhuImageView, switching to eraser mode after a draw drops the strokes.
 */
package com.norretro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawingViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void touch(View view, int action, float x, float y) {
        // Down and event times and metaState are zero; the event goes straight to onTouchEvent,
        // bypassing view dispatch, and is recycled after.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** Two strokes: (10,10) (20,25) (40,30) and (5,5) (6,50). */
    private static void drawTwoStrokes(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 20, 25);
        touch(view, MotionEvent.ACTION_MOVE, 40, 30);
        // UP repeats the last move's point, so it adds no point of its own: stroke one is
        // (10,10),(20,25),(40,30) in the sketch.
        touch(view, MotionEvent.ACTION_UP, 40, 30);
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_MOVE, 6, 50);
        touch(view, MotionEvent.ACTION_UP, 6, 50);
    }

    @Test
    public void sketchStrokesRoundTripThroughTheLocus() throws Exception {
        BezierSketchView sketch = new BezierSketchView(context);
        // A view with no strokes gives null rather than an empty line array.
        assertNull(sketch.getLocus());
        drawTwoStrokes(sketch);
        JSONObject locus = sketch.getLocus();
        assertEquals("{\"line\":[[{\"x\":10,\"y\":10},{\"x\":20,\"y\":25},{\"x\":40,\"y\":30}],"
                + "[{\"x\":5,\"y\":5},{\"x\":6,\"y\":50}]]}", locus.toString());

        BezierSketchView copy = new BezierSketchView(context);
        // Parsing the string back gives a separate JSONObject, so the copy cannot share state with
        // the source's locus.
        copy.setLocus(new JSONObject(locus.toString()));
        assertEquals(locus.toString(), copy.getLocus().toString());
        copy.clearLine();
        assertNull(copy.getLocus());
    }

    @Test
    public void markStrokesRoundTripAndTheEraserDropsThem() throws Exception {
        BiaozhuImageView mark = new BiaozhuImageView(context);
        drawTwoStrokes(mark);
        JSONObject locus = mark.getLocus();   // the moves of each stroke
        // The down points (10,10) and (5,5) are missing, leaving two moves in stroke one and one
        // in stroke two.
        assertEquals("{\"line\":[[{\"x\":20,\"y\":25},{\"x\":40,\"y\":30}],[{\"x\":6,\"y\":50}]]}", locus.toString());

        BiaozhuImageView copy = new BiaozhuImageView(context);
        copy.setLocus(new JSONObject(locus.toString()));
        assertEquals(locus.toString(), copy.getLocus().toString());
        copy.clearLine();
        assertNull(copy.getLocus());
        // The test passes only if switching to eraser before the view's first draw does not throw.
        copy.setMode(BiaozhuImageView.Mode.ERASER);   // before its first draw

        // A real draw onto a 100x100 bitmap comes first; the following switch to eraser is
        // expected to leave getLocus null.
        mark.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        mark.setMode(BiaozhuImageView.Mode.ERASER);
        assertNull(mark.getLocus());
    }
}
