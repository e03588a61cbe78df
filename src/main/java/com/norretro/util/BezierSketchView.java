/*
 * A drawing view that turns touch strokes into a smoothed red path over its image and can save and
 * restore them as JSON. onTouchEvent appends quadratic segments to the shared mPath and records
 * the raw points of each stroke in eventPoints. onDraw strokes mPath with the current width.
 * getLocus serializes eventPoints, and setLocus rebuilds both eventPoints and mPath from that
 * format with the same smoothing rule as live drawing.
 */
package com.norretro.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.norretro.skylabpro.ALog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  贝塞尔绘制 草图
 */
public class BezierSketchView extends AppCompatImageView {

    /**
     * The last point that ended a path segment; it becomes the control point of the next segment.
     */
    private float mLastX = 0;
    private float mLastY = 0;
    private Paint mPaint = new Paint();
    Path mPath = new Path();
    /**
     * One BezierEventPoint per stroke, in drawing order. eventPoint is the stroke that new touches
     * are added to.
     */
    ArrayList<BezierEventPoint> eventPoints = new ArrayList<>();
    BezierEventPoint eventPoint = new BezierEventPoint();

    /**
     * Applied to the paint on every draw, so setmDrawSize takes effect at the next invalidate.
     */
    private float mDrawSize = 5;


    public BezierSketchView(Context context) {
        super(context);
        initPaint();
    }

    public BezierSketchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BezierSketchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public ArrayList< BezierEventPoint > getEventPoints () {
        return eventPoints;
    }

    private void initPaint(){
        mPaint.setColor( Color.RED );
        mPaint.setStrokeWidth( mDrawSize );
        mPaint.setStyle( Paint.Style.STROKE );
        mPaint.setStrokeCap( Paint.Cap.ROUND );
        mPaint.setStrokeJoin( Paint.Join.ROUND );
        mPaint.setStrokeMiter( 1 );
        mPaint.setAntiAlias( true );

        ALog.i( "初始化  画布" );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        if( event.getAction() == MotionEvent.ACTION_DOWN ) {
            mLastX = event.getX();
            mLastY = event.getY();
            mPath.moveTo( mLastX ,mLastY );
            // A fresh holder for each press keeps each stroke's points separate in the saved JSON.
            eventPoint = new BezierEventPoint();
            eventPoint.points.add( new Point( (int)event.getX(), (int) event.getY() ) );
            eventPoints.add( eventPoint );
            invalidate();
            return true;
        } else if( event.getAction() == MotionEvent.ACTION_MOVE ) {
            // Every move point is recorded even when the path is not extended, so the saved stroke
            // can be denser than the drawn one.
            eventPoint.points.add( new Point( (int) event.getX(), (int) event.getY() ) );
            float x = event.getX();
            float y = event.getY();
            float dx = Math.abs( x - mLastX );
            float dy = Math.abs( y - mLastY );
            //不在同一个点，才画图
            if ( dx >= 3 || dy >= 3 ) {
                float cx = ( x + mLastX ) / 2;
                float cy = ( y + mLastY ) / 2;
                //第一个点是控制点，第2个点是终点
                mPath.quadTo( mLastX,mLastY,cx,cy );
                mLastX = x;
                mLastY = y;
            }
            invalidate();
            return true;
        }
        // Other actions, ACTION_UP included, fall to the default handling; a stroke ends when the
        // next ACTION_DOWN starts a new one.
        return super.onTouchEvent( event );
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        mPaint.setStrokeWidth( mDrawSize );
        canvas.drawPath(mPath,mPaint);
    }


    // setter getter
    public void setMode( BiaozhuImageView.Mode mode ) {
    }

    public void setmDrawSize( float mDrawSize ) {
        this.mDrawSize = mDrawSize;
    }

    public JSONObject getLocus( ) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // Returns null rather than an empty object when no stroke exists. Otherwise the result
            // has the shape {"line":[[{"x":..,"y":..},...],...]}.
            if ( eventPoints.size() == 0 )
                return null;
            for ( int i = 0 ; i < eventPoints.size() ; i ++ ) {
                jsonArray.put( eventPoints.get( i ).getJsonArray() );
            }
            jsonObject.put( "line" , jsonArray );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /*** 清空 标注的痕迹 */
    public void clearLine( ) {
        eventPoints.clear();
        // The path is replaced rather than edited, so every drawn segment is gone on the next
        // draw.
        mPath = new Path();
        invalidate();
    }

    /**
     * 根据 jsonObject 还原涂鸦
     */
    public void setLocus( JSONObject jsonObject ) {
        // Existing strokes and the path are dropped before the JSON is read. A JSONException stops
        // reading and leaves the strokes parsed up to that point.
        eventPoints.clear();
        mPath = new Path();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray( "line" );
            for ( int i = 0 ; i < jsonArray.length(); i ++) {
                JSONArray jsonLine = jsonArray.getJSONArray( i );
                BezierEventPoint eventPoint = new BezierEventPoint();
                for ( int j = 0 ; j < jsonLine.length(); j ++ ) {
                    JSONObject jsonPoint = jsonLine.getJSONObject( j );
                    Point p = new Point();
                    p.x = jsonPoint.getInt( "x" );
                    p.y = jsonPoint.getInt( "y" );
                    //如果是第一个点，那就并不画图，执行一些成员变量的初始化，
                    //如果不是第一个点，那就是需要画图的点
                    if( j == 0 ) {
                        mLastX = p.x;
                        mLastY = p.y;
                        mPath.moveTo( mLastX ,mLastY );
                    }
                    float x = p.x;
                    float y = p.y;
                    float dx = Math.abs( x - mLastX );
                    float dy = Math.abs( y - mLastY );
                    //不在同一个点，才画图
                    if ( dx >= 3 || dy >= 3 ) {
                        float cx = ( x + mLastX ) / 2;
                        float cy = ( y + mLastY ) / 2;
                        //第一个点是控制点，第2个点是终点
                        mPath.quadTo( mLastX,mLastY,cx,cy );
                        mLastX = x;
                        mLastY = y;
                    }
                    eventPoint.points.add( p );
                }
                eventPoints.add( eventPoint );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
