/*
 * Walks the user through writing each lowercase letter from a to z on a drawing pad, and saves
 * each letter's strokes to a file. The letter being written is mIndex into mABC. The OK handler
 * resamples the strokes held in the pad view's m_strokeList to evenly spaced points, writes them
 * under the letter's name, then advances and clears the pad, and finishes after the last letter.
 * The pad view is set up once, on its first pre-draw pass, after it has a size.
 */
package cn.lormero;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class LearnPad extends Activity {
	/**
	 * Position of the current letter in mABC; it starts at 0 and only the OK handler advances it.
	 */
	public int mIndex = 0;
	String mABC = "abcdefghijklmnopqrstuvwxyz";
	
	/**
	 * Guards the one-time pad setup, because the pre-draw listener stays registered and runs
	 * before every frame.
	 */
	protected boolean hasMeasured = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learnpad);
		
		((Button)findViewById(R.id.buttonPadOk)).setOnClickListener(onPadOk);
		((Button)findViewById(R.id.buttonPadUndo)).setOnClickListener(onPadUndo);
		
		((TextView)findViewById(R.id.textPadHead)).setText(mABC.substring(mIndex, mIndex + 1));
		
		final DrawableView dv = (DrawableView)findViewById(R.id.drawableViewPad);
		
		ViewTreeObserver vto = dv.getViewTreeObserver();
		// Setup waits for the pre-draw pass because the view has no measured size during onCreate;
		// returning true lets every frame draw.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				if(!hasMeasured){
					hasMeasured = true;
					dv.Init();
					dv.showGrid();
				}
				return true;
			}
		});
}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		super.onTouchEvent(event);
		int action = event.getAction();
		if(action!=111){
			
		}
		return true;
	}
	
    private View.OnClickListener onPadUndo = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			DrawableView dv = (DrawableView)findViewById(R.id.drawableViewPad);
			// Undo discards all strokes, not just the last one, then redraws the empty grid.
			dv.m_strokeList.clear();
			dv.clearView();
			dv.showGrid();
			dv.invalidate();
		}
	};

    private View.OnClickListener onPadOk = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			DrawableView dv = (DrawableView)findViewById(R.id.drawableViewPad);
			// The resampling step is a fiftieth of the pad height in integer pixels; for example,
			// a height of 1000 gives 1000/5 = 200, then 20.
			int span = dv.getHeight()/5 /10;
			ArrayList<ArrayList<Point>> stdList = reSample(dv.m_strokeList,span);
			String cc = mABC.substring(mIndex, mIndex + 1);
			// When the write fails, the same letter and strokes stay on screen, so pressing OK
			// again retries.
			if(!save(cc, stdList)){
				Toast.makeText(getBaseContext(), "保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// True only on the last letter: with 26 letters, index 25 exceeds 24.
			if(mIndex>mABC.length()-2){
				Toast.makeText(getBaseContext(), "全部完成", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				mIndex++;
				cc = mABC.substring(mIndex, mIndex + 1);
				((TextView)findViewById(R.id.textPadHead)).setText(cc);
				dv.m_strokeList.clear();
				dv.clearView();
				dv.showGrid();
				dv.invalidate();
				Toast.makeText(getBaseContext(), "请写：“"+ cc +"” ", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * For each stroke of at least two points, returns n+1 points spaced equally along its path,
	 * where n is the stroke length divided by span, rounded down, and is at least 1. Example: a
	 * straight stroke of length 100 with span 20 gives n = 5 and points at lengths 0, 20, 40, 60,
	 * 80 and 100. A stroke of length 10 keeps only its two ends. Strokes with fewer than two
	 * points are dropped, and every input stroke is emptied.
	 */
	ArrayList<ArrayList<Point>> reSample(ArrayList<ArrayList<Point>> list,int span){
		ArrayList<ArrayList<Point>> newList = new ArrayList<ArrayList<Point>>();
		// One buffer is reused for every stroke; it is cloned into the result and then cleared on
		// each pass.
		ArrayList<Point> reSample = new ArrayList<Point>();
		// 按笔画重采样
		for(ArrayList<Point> st:list){
			if(st.size()<2)continue;
			// 将采样点转化为累积长度
			ArrayList<Double> accLenList = new ArrayList<Double>();
			double accLen = 0.;
			Point last = null;
			// accLenList gets one entry per input point: the path length from the stroke start to
			// that point, so the entries never decrease.
			for(Point pnt:st){
				if(last==null){
					last = new Point(pnt);
					accLenList.add(0.);
				}else{
					double len = java.lang.Math.sqrt((pnt.x-last.x)*(pnt.x-last.x) + (pnt.y-last.y)*(pnt.y-last.y));
					accLen += len;
					accLenList.add(accLen);
					last = pnt;
				}
			}
			// 计算需要多少个点，并重新采样
			int n = (int)(accLen/span);
			double eachLen;
			if(n==0){
				eachLen = accLen;
				n = 1;
			}else{
				eachLen = accLen / n;
			}
			// For each target length, the first segment that contains it is found and its two end
			// points are interpolated linearly; coordinates are truncated to int.
			for(int i=0;i<=n;i++){
				for(int j=0;j<accLenList.size()-1;j++){
					// 在哪个点之间就进行插值
					if(accLenList.get(j) <= i*eachLen && i*eachLen <= accLenList.get(j+1)){
						// 计算线性插值的比例
						// a repeated point adds no length and is taken as it is
						double k = accLenList.get(j+1) > accLenList.get(j) ? (i*eachLen - accLenList.get(j)) / (accLenList.get(j+1)-accLenList.get(j)) : 0;
						// 插值
						int x = (int) ((st.get(j + 1).x - st.get(j).x) * k + st.get(j).x);
						int y = (int) ((st.get(j + 1).y - st.get(j).y) * k + st.get(j).y);
						reSample.add(new Point(x, y));
						break;
					}
				}
			}
			// Empties the caller's stroke in place.
			st.clear();
			newList.add((ArrayList<Point>)reSample.clone());
			reSample.clear();
		}
		return newList;
	}
	
	/**
	 * Writes the strokes as text to a file named after the letter, replacing any old file.
	 * Point.toString gives Point(x, y), so removing Point and spaces turns [[Point(1, 2)]] into
	 * [[(1,2)]]. Returns false on any exception from opening or writing.
	 */
	protected boolean save(String cc,ArrayList<ArrayList<Point>> stdList){
		File directory = new File(Environment.getExternalStorageDirectory()+"/wordsand/charset/");
		if(!directory.exists())
			directory.mkdirs();
		String fn = Environment.getExternalStorageDirectory()+"/wordsand/charset/" + cc;
		String ss = stdList.toString().replaceAll("Point", "");
		ss = ss.replaceAll(" ", "");
		try{
			FileOutputStream fos = new FileOutputStream(fn);
			try{
				fos.write(ss.getBytes());
			}finally{
				fos.close();
			}
		}catch(Exception e){		
			return false;
		}
		return true;
	}
}
