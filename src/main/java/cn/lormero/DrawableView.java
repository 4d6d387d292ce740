/*
 * Lets the user draw with one finger onto an off-screen bitmap while also recording each stroke as
 * a list of integer points. A touch down starts a new path and point list. Each move extends both
 * once the finger has travelled 4 pixels on either axis. Lifting the finger commits the path into
 * the bitmap, or drops a stroke that has only its start point. onDraw paints the background
 * colour, then the bitmap, then the path still in progress. Init must run before any touch, clear
 * or show call, because it creates the bitmap, canvas, path and paints those methods use.
 */
package cn.lormero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawableView extends View {  
	/**
	 * One inner list per stroke, in drawing order; getHandStrokeList hands out this same list, so
	 * the caller sees later additions and removals.
	 */
	ArrayList<ArrayList<Point>> 		m_strokeList 			= new ArrayList<ArrayList<Point>>();
	private Bitmap 						mBitmap 				= null;
    private Canvas 						mCanvas 				= null;
    private Path 						mPath;
    private Paint 						mBitmapPaint;
    private Paint 						mPaint;
    private static final float 			TOUCH_TOLERANCE 		= 4;
    private int							bgColor					= 0xFF000033;
    private float 						mX, mY;

    public DrawableView(Context c) {
        super(c);
    }
    public DrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DrawableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    void Init(){
    	int w = this.getWidth(), h = this.getHeight();
    	// A view not yet laid out reports 0, so the bitmap falls back to 800x800 and then need not
    	// match the on-screen size.
    	if (w == 0 || h == 0){
    		w = h = 800;        		
    	}
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFF0F0E0);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3);        	
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(bgColor);
        if (mBitmap!=null)
        	canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
        if (mPath != null)
        	canvas.drawPath(mPath, mPaint);
    }
   
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
    	boolean ret=true;
        
	    // Other actions, such as a cancel, change nothing but still trigger a redraw and return
	    // true.
	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            touch_start(x, y);
	            break;
	        case MotionEvent.ACTION_MOVE:
	            touch_move(x, y);
	            break;
	        case MotionEvent.ACTION_UP:
	            touch_up(x, y);
			    // custom action code marking a finished stroke
			    event.setAction(111); 
			    // Only the lift returns false, reporting the event as not consumed; every other
			    // action returns true.
			    ret=false;
	            break;
	    }
	    invalidate();
	    return ret;
    }
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        m_strokeList.add(new ArrayList<Point>()); 
        m_strokeList.get(m_strokeList.size()-1).add(new Point((int) x, (int) y));
    }
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Example: from (10,10), a move to (12,13) gives dx=2 and dy=3, both under 4, so it is
        // ignored and the anchor stays; a move to (15,11) gives dx=5 and is taken.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point is the control point and the midpoint is the end, which smooths
            // the line between sampled positions.
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        	if (m_strokeList.size()>0)
	        	m_strokeList.get( m_strokeList.size()-1).add(
	        			new Point((int) x, (int) y)
	        	);
        }
    }
    private void touch_up(float x, float y) {
    	// This relies on touch_start having added a list; the path ends at the last accepted point
    	// (mX, mY), not at the lift position.
    	int last = m_strokeList.size()-1;
    	// A tap, or a drag that never passed the tolerance, leaves a one-point stroke, which is
    	// removed without drawing anything.
    	if ( m_strokeList.get(last).size()==1 )
    		m_strokeList.remove(last);
    	else{    	
    		mPath.lineTo(mX, mY);
    		// Drawing onto mCanvas makes the stroke part of mBitmap; resetting the path keeps
    		// onDraw from painting it a second time.
    		mCanvas.drawPath(mPath, mPaint);
    		mPath.reset();
    	}
    }

    public Bitmap TOBitmap(){
    	return mBitmap;
    }
	public void clearView(){
		m_strokeList.clear();
		// Painting the background over the bitmap also erases marks left by show and showGrid.
		mCanvas.drawColor(bgColor);
		invalidate();
	}
	public ArrayList<ArrayList<Point>>  getHandStrokeList(){
		return m_strokeList;
	}
	
	/**
	 * Each point becomes a 5-pixel dot in the given colour; with bLine set, consecutive points of
	 * a stroke are also joined by 1-pixel yellow lines. postInvalidate lets this run off the UI
	 * thread.
	 */
	public void show(ArrayList<ArrayList<Point>>strokeList, int Color, boolean bLine){
		
        Paint paint = new Paint(); 
        paint.setAntiAlias(true); 
        paint.setStyle(Paint.Style.STROKE); 
        paint.setColor(Color); 
        paint.setStrokeWidth(5);

        for(ArrayList<Point> st : strokeList){
        	for(Point p : st){
        		mCanvas.drawPoint(p.x, p.y, paint);
        	}
        }
        if (bLine){
            paint.setStrokeWidth(1);
            paint.setColor(0xFFFFFF00);
	        for(ArrayList<Point> st : strokeList){
	        	Point lastP=null;
	        	for(Point p : st){
	        		if (lastP==null)
	        			lastP=p;
	        		else{
	        			mCanvas.drawLine(lastP.x, lastP.y, p.x, p.y, paint);
	        			lastP = p;
	        		}
	        	}
	        }
        }
	    postInvalidate();
	}
	void showGrid(){ 
		
        Paint paint = new Paint(); 
        paint.setAntiAlias(true); 
        paint.setColor(0xFFFF0000); 
        paint.setStyle(Paint.Style.STROKE);
        
        int w = this.getWidth(), h = this.getHeight();
        // Four lines spaced h/5 apart, centred vertically; for h=1000, dh=200 and
        // y0=500-200-100=200, so lines fall at 200, 400, 600 and 800.
        int dh = h/5;
        int y0= (h)/2 - dh - dh/2;
        if (mCanvas!=null){
	        mCanvas.drawLine(0,        y0, w, y0, paint); 
	        mCanvas.drawLine(0,   y0+dh  , w, y0+dh, paint); 
	        mCanvas.drawLine(0,   y0+dh*2, w, y0+dh*2, paint); 
	        mCanvas.drawLine(0,   y0+dh*3, w, y0+dh*3, paint);
	        invalidate();
        }
	}

	
	/**
	 * Paints over one recorded stroke by redrawing its segments in the background colour at width
	 * 5; the stroke stays in m_strokeList, and index must be in range.
	 */
	public void clearStrock(int index){
		
		Paint paint = new Paint(); 
		paint.setAntiAlias(true); 
		paint.setStyle(Paint.Style.STROKE); 
		paint.setColor(bgColor); 
		paint.setStrokeWidth(5); 
		paint.setStrokeJoin(Paint.Join.ROUND);

        ArrayList<Point> list = m_strokeList.get(index);
    	Point lastP=null;
    	for(Point p : list){
    		if (lastP==null)
    			lastP=p;
    		else{
    			mCanvas.drawLine(lastP.x, lastP.y, p.x, p.y, paint);
    			lastP = p;
    		}
    	}
    	invalidate();
	}
}
