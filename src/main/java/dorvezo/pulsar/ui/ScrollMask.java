/*
 * Turns finger drags into scrolling of a viewport over a larger map. It keeps the viewport the
 * same size as the item and its origin inside the map. A short first move near the press point
 * counts as a tap and is passed to the optional click listener.
 */
package dorvezo.pulsar.ui;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.gfx.ViewPort;

public class ScrollMask extends UIItem
{
	protected ViewPort viewPort;
	protected float mapHeight;
	protected float mapWidth;
	/**
	 * Negated finger displacement from the press point at the previous drag event; zero before a
	 * gesture's first move and after onDrop.
	 */
	private float fixX;
	private float fixY;
	protected IScrollViewClickListener listener;
	public ViewPort getViewPort()
	{
		return viewPort;
	}
	
	public void setViewPort(ViewPort viewPort)
	{
		this.viewPort = viewPort;
		// The viewport size follows the item size, here and in setWidth and setHeight.
		viewPort.setViewWidth(getWidth());
		viewPort.setViewHeight(getHeight());
	}
	
	@Override
	public void onDrag(float x, float y, float startX, float startY,
			float offsetX, float offsetY)
	{
		// Moves outside the item's box are dropped.
		if (!MathLib.inBound(x , getWidth() , 0) || !MathLib.inBound(y , getHeight() , 0))
			return;
		// Subtracting fixX leaves only the motion since the last event: with offset 100, x 110
		// first gives -10 and fixX -10; then x 115 gives -15 + 10 = -5.
		float newViewX = viewPort.getViewX() - (x - offsetX) - fixX;
		float newViewY = viewPort.getViewY() - (y - offsetY) - fixY;

		// Kept between 0 and mapWidth minus the view width, so the viewport does not leave the
		// map.
		viewPort.setViewX(MathLib.bound(newViewX,mapWidth-this.viewPort.getViewWidth(),0));
		viewPort.setViewY(MathLib.bound(newViewY,mapHeight-this.viewPort.getViewHeight(),0));
		// fix values are zero only on the gesture's first move, or when the finger is exactly back
		// at the press point, so a move of at most 7 units there counts as a tap.
		if ((fixX == 0 && fixY == 0)
				&& MathLib.distance(x, y, offsetX, offsetY) <= 7)
		{
			onTap(x, y);
		}
		fixX = offsetX - x;
		fixY = offsetY - y;
	}
	@Override
	public Object onDrop(float x, float y) 
	{
		// Clears the carry-over so the next gesture starts from its own press point.
		fixX = fixY = 0;
		return super.onDrop(x, y);
	}
	
	public void setMapSize(float mapWidth,float mapHeight)
	{
		this.setMapWidth(mapWidth);
		this.setMapHeight(mapHeight);
	}
	public float getMapWidth()
	{
		return mapWidth;
	}
	
	public void setMapWidth(float mapWidth)
	{
		this.mapWidth = mapWidth;
	}

	public float getMapHeight()
	{
		return mapHeight;
	}

	public void setMapHeight(float mapHeight)
	{
		this.mapHeight = mapHeight;
	}
	
	@Override
	public void setWidth(float width)
	{
		super.setWidth(width);
		if (viewPort != null)
		{
			viewPort.setViewWidth(getWidth());
		}
	}
	
	@Override
	public void setHeight(float height)
	{
		super.setHeight(height);
		if (viewPort != null)
		{
			viewPort.setViewHeight(this.getHeight());
		}
	}

	public IScrollViewClickListener getListener()
	{
		return listener;
	}

	public void setListener(IScrollViewClickListener listener)
	{
		this.listener = listener;
	}

	public interface IScrollViewClickListener
	{
		public void onClick(float x, float y);
	}

	@Override
	public void onTap(float x, float y)
	{
		if(this.listener!=null)
			this.listener.onClick(x, y);
	}
	
	
}
