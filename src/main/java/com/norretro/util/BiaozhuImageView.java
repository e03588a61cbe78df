/*
 * An annotation view that records touch strokes as polylines of float points and draws them in red
 * over its image, with a DRAW/ERASER mode and JSON save and restore. onTouchEvent puts the current
 * Line into lines on press, appends points while moving and starts a new Line on release. onDraw
 * rebuilds the paint for the mode and draws every stored line. getLocus and setLocus convert lines
 * to and from {"line":[[{"x","y"},...]]}.
 */
package com.norretro.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.norretro.skylabpro.ALog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标注部件
 */
public class BiaozhuImageView extends AppCompatImageView {

    class ViewPoint {
        float x, y;

        JSONObject getJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("x",x);
                jsonObject.put( "y", y );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * One stroke as an ordered list of points, drawn as straight segments between neighbours.
     */
    class Line{
        ArrayList<ViewPoint> points = new ArrayList<>();      //存放已有的点


        JSONArray getJsonArray( ) {
            JSONArray jsonArray = new JSONArray();
            for ( int i = 0 ; i < points.size(); i ++ ) {
                jsonArray.put( points.get( i ).getJson() );
            }
            return jsonArray;
        }
    }

    /**
     * Receives move points. The same object is already in lines from ACTION_DOWN, so points added
     * here show up in the drawn strokes at once.
     */
    private Line current = new Line();      //存放当前的点
    private ArrayList<Line> lines = new ArrayList<>();      //存放已有的点
    private Paint paint = new Paint();

    private Mode mMode = Mode.DRAW;

    private float mDrawSize = 10;
    private float mEraserSize = 40;
    private Xfermode mClearMode = new PorterDuffXfermode( PorterDuff.Mode.CLEAR );

    public enum Mode {
        DRAW,
        ERASER
    }

    public BiaozhuImageView(Context context) {
        super(context);
        ALog.i( "init 1" );
    }

    public BiaozhuImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ALog.i( "init 2" );
    }

    public BiaozhuImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ALog.i( "init 3" );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getX();
        event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The line is listed before it has any points. The press position itself is not
            // stored, only the later move positions.
            lines.add(current);
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            ViewPoint p = new ViewPoint();
            p.x = event.getX();
            p.y = event.getY();
            current.points.add(p);
            invalidate();
            return true;
        } else if ( event.getAction() == MotionEvent.ACTION_UP ) {
            // A new Line is created so the next press adds a separate stroke; the finished one
            // stays in lines.
            current = new Line();
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A new Paint is built on each draw, so the stroke width follows mDrawSize at the next
        // redraw.
        paint = new Paint();
        // 这里才是Paint控制 线的大小 和 画笔 最后变化的真正设置位置
        if ( mMode == Mode.DRAW ) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth( mDrawSize );
        } else {
            paint.setColor(Color.TRANSPARENT);
            // In ERASER mode the stored lines are emptied here, so only the image itself is drawn.
            lines.clear();
        }
        super.onDraw( canvas);
        //各个点串起来成一条线
        for (int i = 0; i < lines.size(); i++) {
            drawLine(canvas, lines.get(i));
        }
    }

    // set mDrawSize  //在用户改变 Paint粗细的值时候 需要改变
    public void setmDrawSize( float mDrawSize ) {
        this.mDrawSize = mDrawSize;
    }

    // set mode
    public void setMode( Mode mode ) {
        // Setting the current mode again does nothing. Switching to ERASER clears all lines and
        // redraws, while switching to DRAW leaves the lines as they are.
        if( mode != mMode ) {
            mMode = mode;
            if ( mMode == Mode.DRAW ) {
                paint.setXfermode( null );
                paint.setStrokeWidth( mDrawSize );
            } else {
                paint.setXfermode( mClearMode );
                paint.setStrokeWidth( mEraserSize );
                lines.clear();
                invalidate();
            }
        }
    }

    private void drawLine(Canvas canvas, Line l) {
        // 各个点串起来成一条线
        for (int i = 0; i < l.points.size() - 1; i++) {
            canvas.drawLine(l.points.get(i).x, l.points.get(i).y, l.points.get(i + 1).x,
                    l.points.get(i + 1).y, paint);
        }
    }

    /**
     * 返回 标注完的 json
     */
    public JSONObject getLocus( ) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // Null only when lines is empty. A press with no moves still adds a line and gives an
            // empty inner array.
            if ( lines.size() == 0 )
                return null;
            for ( int i = 0 ; i < lines.size() ; i ++ ) {
                jsonArray.put( lines.get( i ).getJsonArray() );
            }
            jsonObject.put( "line" , jsonArray );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    public void setLocus( JSONObject jsonObject ) {
        // Only lines is replaced; the restored lines appear on the next draw.
        lines.clear();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray( "line" );
            for ( int i = 0 ; i < jsonArray.length(); i ++) {
                JSONArray jsonLine = jsonArray.getJSONArray( i );
                Line line = new Line();
                for ( int j = 0 ; j < jsonLine.length(); j ++ ) {
                    JSONObject jsonPoint = jsonLine.getJSONObject( j );
                    ViewPoint p = new ViewPoint();
                    // Coordinates are read as doubles and narrowed to float, matching the floats
                    // that getJson writes.
                    p.x = (float) jsonPoint.getDouble( "x" );
                    p.y = (float) jsonPoint.getDouble( "y" );
                    line.points.add( p );
                }
                lines.add( line );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*** 清空 标注的痕迹 */
    public void clearLine( ) {
        lines.clear();
        invalidate();
    }

}
