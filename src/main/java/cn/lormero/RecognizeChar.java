/*
 * Recognizes one handwritten lowercase letter by template matching. recognize reads a stroke
 * template for each letter from external storage and keeps those with the hand's stroke count and
 * similar proportions. It fits each kept template into the hand's bounding box from getRect,
 * resamples the hand strokes to the template's point counts with ReSample, and scores the pair
 * with match. The lowest score wins unless it is too close to the runners-up. A long, flat,
 * right-to-left single stroke means backspace instead.
 */
package cn.lormero;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecognizeChar
{
	/**
	 * Walks the stroke's cumulative length and returns seg+1 points spaced evenly along it, each
	 * interpolated on the segment that contains its arc distance. Example: (0,0),(10,0),(10,10)
	 * with seg 4 has lengths 0,10,20 and a step of 5, giving (0,0),(5,0),(10,0),(10,5),(10,10).
	 */
	private ArrayList<Point> ReSample(ArrayList<Point> strock,int seg)
	{
		int segCount=seg ;
		ArrayList<Point> newList=new ArrayList<Point>();		
		//计算总长度
		ArrayList<Double> accLenList=new ArrayList<Double>();
		double accLen=0;
		Point last=null;
		for(Point pnt:strock)
		{
			if(last==null)
			{
				last=new Point(pnt);
				accLenList.add(0.0);
			}
			else
			{
				double len=Math.sqrt((pnt.x-last.x)*(pnt.x-last.x) + (pnt.y-last.y)*(pnt.y-last.y));
				accLen+=len;
				accLenList.add(accLen);
				last=pnt;
			}
		}
		//计算平均长度
		double eachLen;
		if(segCount==0)  //避免除以0，按一段处理
		{
			eachLen=accLen;
			segCount=1;
		}
		else
			eachLen=accLen/segCount;
		for(int i=0;i<=segCount;i++)
		{
			for(int j=0;j<accLenList.size()-1;j++)
			{
				// The +1 slack lets the final target still land on the last segment when rounding
				// pushes it just past the last cumulative length.
				if(accLenList.get(j)<=i*eachLen && eachLen*i<=accLenList.get(j+1)+1)
				{
					double k=eachLen*i-accLenList.get(j);
					// a repeated point adds no length and is taken as it is
					k=accLenList.get(j+1)>accLenList.get(j) ? k/(accLenList.get(j+1)-accLenList.get(j)) : 0;
					int x=(int)(k*(strock.get(j+1).x-strock.get(j).x) + strock.get(j).x);
					int y=(int)(k*(strock.get(j+1).y-strock.get(j).y) + strock.get(j).y);
					newList.add(new Point(x, y));
					break;
				}
			}
		}
		// A one-point stroke, such as a tap, stays at its point.
		while(strock.size()==1 && newList.size()<=segCount)
			newList.add(new Point(strock.get(0)));
		return newList;
	}
	
	
	/**
	 * Root-mean-square distance between same-index points of same-index strokes; handList needs
	 * stdList's stroke count and at least as many points per stroke as stdList.
	 */
	private double match(ArrayList<ArrayList<Point>> stdList,ArrayList<ArrayList<Point>> handList)
	{
		double Acc=0;
		int countPnt=0;
		
		for(int i=0;i<stdList.size();i++) //笔的数量
		{
			ArrayList<Point> stdSt=stdList.get(i);
			ArrayList<Point> handSt=handList.get(i);
			for(int j=0;j<stdSt.size();j++) 
			{
				Point stdPnt=stdSt.get(j);
				Point handPnt=handSt.get(j);
				Acc+=(handPnt.x-stdPnt.x)*(handPnt.x-stdPnt.x)+(handPnt.y-stdPnt.y)*(handPnt.y-stdPnt.y);
				countPnt+=1;
			}
		}
		return Math.sqrt(Acc/countPnt);
	}
	
	
	/**
	 * Bounding box of all points across all strokes, with the first point seeding both corners.
	 */
	Rect getRect(ArrayList<ArrayList<Point>> list)
	{
		// -1 marks unset corners. With no points this gives a 0x0 rect, which recognize treats as
		// nothing drawn.
		int x1=-1,y1=-1,x2=-1,y2=-1;
		for(ArrayList<Point> sk:list)
		{
			for(Point pnt:sk)
			{
				if(x1==-1 && y1==-1)   //x,y都为-1的情况，用第一个点作为初始化xy。
				{
					x1=pnt.x; y1=pnt.y;
					x2=pnt.x; y2=pnt.y;
					continue;
				}
				if(x2==-1 && y2==-1)   //x2,y2都为-1的情况，用第二个点初始化。
				{
					x2=pnt.x; y2=pnt.y;
					continue;
				}
				if(pnt.x<x1)x1=pnt.x;
				if(pnt.y<y1)y1=pnt.y;
				if(pnt.x>x2)x2=pnt.x;
				if(pnt.y>y2)y2=pnt.y;
			}
		}
		Rect rect=new Rect(x1,y1,x2,y2);
		//rect contain [x1,y1]  [x2,y2]
		return rect;
	}
	
	
	String recognize(ArrayList<ArrayList<Point>> orgList)
	{
		if(orgList.size()==0)
			return "";
		String abc="abcdefghijklmnopqrstuvwxyz";
		
		class DEV
		{
			String cc;
			double dev;
			
			public DEV(char ch,Double value)
			{
				cc=String.valueOf(ch);
				dev=value;
			}
			
			@Override
			public String toString()
			{
				return cc + " = "+String.valueOf(dev);
			}
		};
		ArrayList<DEV> devList=new ArrayList<DEV>();
		
		double minDev=-1;
		String result="";
		Rect handRect=getRect(orgList);
		if(handRect.width()==0 && handRect.height()==0)
			return result;
		
		//单笔、宽而扁、从右往左画的横线视为退格
		if(handRect.width()>100 && handRect.height()<30 && orgList.size()==1 &&
			orgList.get(0).get(0).x>orgList.get(0).get(orgList.get(0).size()-1).x)  //起笔的x比最后笔的x大。
			return "[back]";
		
		char cchar[]=abc.toCharArray();
		for(char cc:cchar)
		{
			// Each letter's template is a file named after the letter; a missing or unreadable
			// file makes the whole call return null.
			String fn=Environment.getExternalStorageDirectory().toString()+"/wordsand/charset/" + cc;
		
			String fileContent="";
		    try {
		        InputStream instream = new FileInputStream(fn);
		        if (instream != null) {
		          InputStreamReader inputreader 
		             = new InputStreamReader(instream);
		          BufferedReader buffreader = new BufferedReader(inputreader);
		          String line="";
		      
		          while (( line = buffreader.readLine()) != null) {
		          	fileContent+=line+"\n"; 
		          }
		          instream.close();
		        }
		      } catch (java.io.FileNotFoundException e) {
		          return null;
		      } catch (IOException e) {
		          return null;
		      }
			//分析文件
			fileContent=fileContent.replaceAll("\\],\\[", "|");
			fileContent=fileContent.replaceAll("\\[\\[", "");
			fileContent=fileContent.replaceAll("\\]\\]", "");
			// File text such as [[(0,0),(5,5)],[(1,2),(3,4)]] has become (0,0),(5,5)|(1,2),(3,4),
			// so splitting on | yields one string per stroke.
			String[] strocks=fileContent.split("\\|");
			ArrayList<ArrayList<Point>> stdList=new ArrayList<ArrayList<Point>>();
			//每一笔循环
			for(String st:strocks)
			{
				ArrayList<Point> stList=new ArrayList<Point>();
				//每个点
				st=st.trim();
				st=st.substring(1,st.length()-1);
				String pnts[]=st.split("\\),\\(");
				for(String pnt:pnts)
				{
					String[] xy=pnt.split(",");
					if(xy.length<2)continue;
					stList.add(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
				}
				stdList.add(stList);
			}
			
			if(stdList.size()!=orgList.size())continue;
			Rect stdRect=getRect(stdList);
		
			// kk is the smaller scale over the larger; a 100x50 hand box on a 50x50 template gives
			// kx 2, ky 1 and kk 0.5, which is below the 0.58 limit, so that letter is skipped.
			float kx = (float)handRect.width()/stdRect.width();
			float ky = (float)handRect.height()/stdRect.height();
			float kk;
			if(  Math.abs(ky)>Math.abs(kx) )
				kk = Math.abs(kx)/Math.abs(ky) ;
			else
				kk = Math.abs(ky)/Math.abs(kx);
			
			if(kk<0.58 )
				continue;
			
			//把标准字形缩放并移动到手写框中
			for(ArrayList<Point> sk:stdList)
			{
				// Each template is parsed afresh for each letter, so its points can be moved in
				// place to the hand box's scale and centre.
				for(Point pnt:sk)
				{
					pnt.x = (int)((pnt.x-stdRect.centerX())*kx + handRect.centerX());
					pnt.y = (int)((pnt.y-stdRect.centerY())*ky + handRect.centerY());
				}
			}
			
			//resample
			ArrayList<ArrayList<Point>> handList=new ArrayList<ArrayList<Point>>();
			for(int i=0;i<stdList.size();i++) //笔的数量
			{
				int seg=stdList.get(i).size()-1;  //分多少段
				handList.add(ReSample(orgList.get(i), seg));
			}
			Double dev=match(stdList,handList);
			devList.add(new DEV(cc,dev));
			if(minDev==-1 || dev<minDev)
			{
				minDev=dev;
				result=String.valueOf(cc);
			}
		}
		
		Collections.sort(devList,new Comparator<DEV>() {
			@Override
			public int compare(DEV arg0, DEV arg1) {
				return Double.compare(arg0.dev, arg1.dev);
			}});

		// Fewer than 3 candidates leave too few runners-up to compare against.
		if(devList.size()<3)
			return result;
		//取其后最多5个的平均偏差
		float avgDev=0;
		int i=1;
		// Sums the runners-up at sorted indices 1 to at most 5; the best, at index 0, is left out
		// of the average.
		for(;i<devList.size();i++)
		{
			avgDev+=devList.get(i).dev;
			if(i>=5)
				break;
			Log.v("flymessage", devList.get(i-1).toString());
		}
		// If the best is 10 and the runners-up average 20, the ratio 0.5 keeps the letter; an
		// average of 12 gives about 0.83, and the result is cleared.
		avgDev /= Math.min(5, devList.size()-1);

		//最小偏差与平均偏差相差不大时，认为无法识别
		if(minDev/avgDev > 0.7f)
			result="";
		return result;
	}

}
