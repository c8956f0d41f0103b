/*
 * Collects the draw commands for one frame together with a lifecycle state and a time stamp.
 * Graphics uses the state and stamp to pass frames between the filling side and the drawing side.
 */
package dorvezo.pulsar.gfx;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.gfx.gelementCopy.IRenderableCopy;

/**
 * 一个Frame用于存放待绘制的所有对象
 */
public class Frame {
	private List<IRenderableCopy> renders=new ArrayList<IRenderableCopy>();
	public static final int EMPTY=0;
	/**一帧正在填充数据*/
	public static final int FILL=1;
	/**一帧已准备就绪（数据已填充，跳帧的帧变为就绪）*/
	public static final int READY=2;
	/**一帧正在绘制*/
	public static final int DRAWING=3;
	/**一帧已绘制*/
	public static final int DRAWN=4;
	
	public int state=EMPTY;
	/**
	 * 时间戳
	 */
	public int timeStamp=0;
	
	public void add(IRenderableCopy render){
		renders.add(render);
	}
	/**
	 * Drops the commands only; state and timeStamp stay as they are for the caller to reset.
	 */
	public void clear(){
		renders.clear();
		
	}
	public List<IRenderableCopy> getRender(){
		return renders;
	}
	

}
