/*
 * Moves the scroll mask's view to follow the player's ship on every tick, and turns drags into
 * taps or click events depending on the joystick flag in BullModel. tick centres the view on the
 * ship but leaves an axis unchanged when the centred value would fall outside the range that the
 * code allows.
 */
package dorvezo.pulsar.ui;

import com.velverel.GalaxyCraftCnLite.model.BullModel;

public class BullScrollMask extends ScrollMask{
	@Override
	public void onDrag(float x, float y, float startX, float startY,
			float curOffX, float curOffY) {
		// 不使用摇杆时,每隔几次drag才触发一次tap
		if (BullModel.isJoyStick == false) {
			// Without the joystick, step counts the drags in between, so onTap fires on every
			// fifth drag: step goes 0 to 4, and the fifth drag sees 4 > 3, taps and resets step to
			// 0.
			if (this.step > 3) {
				onTap(x, y);
				this.step = 0;
			} else {
				this.step++;
			}
		} else {
			if (this.listener != null)
				this.listener.onClick(x, y);
		}
	}

	private float fixX;
	private float fixY;
	private int step;
	
	public BullScrollMask() {
		this.step=0;
	}
	
	@Override
	public void tick() {
		super.tick();

		//以我的飞船为中心计算视图位置,如果在范围内,则赋值.
		this.fixX=BullModel.myShip.getSite().getX()+15-viewPort.getViewWidth()/2;
		this.fixY=BullModel.myShip.getSite().getY()+15-viewPort.getViewHeight()/2;
		//水平方向移动窗口后未超出范围
		if(this.fixX>0 && this.fixX<900-viewPort.getViewWidth()){
			this.viewPort.setViewX(this.fixX);
		}
		//垂直方向移动窗口后未超出范围
		if(this.fixY>0&& this.fixY < 900 - viewPort.getViewHeight()){
			this.viewPort.setViewY(this.fixY);
		}
	}
}
