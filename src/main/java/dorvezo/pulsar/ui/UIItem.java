/*
 * Base node of a UI tree. Each item has a size, a Site linked to its parent's Site, and ordered
 * children that are ticked and rendered in list order. Touches enter at dispatch, are hit-tested
 * in local coordinates and are offered to children from last to first before the item itself. A
 * static state machine in TouchStateHolder, shared by all items, turns down, move and up events
 * into onDown, onTap, onDrag, onUp and drop callbacks. Once a drag starts, the dragging item holds
 * a lock and gets every primary-pointer event until release.
 */
package dorvezo.pulsar.ui;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.IRenderable;
import dorvezo.pulsar.ITick;
import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.control.ITouchListener;
import dorvezo.pulsar.control.TouchEvent;
import dorvezo.pulsar.control.TouchEventDispatcher;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.model.common.ISite;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.model.common.Site;

public abstract class UIItem implements ITick, IRenderable, ITouchListener,
		ISite
{
	/**
	 * All static, so only one gesture is tracked across the whole UI at a time.
	 */
	public static class TouchStateHolder
	{
		private static final int IDLE = 0;
		private static final int DOWN = 1;
		private static final int DRAG = 2;
		private static int state;
		private static float dragStartX ,dragStartY;
		private static float dragOffsetX , dragOffsetY;
		
		/**
		 * Item being dragged; while set, primary-pointer events skip hit testing and go straight
		 * to it.
		 */
		public static UIItem dragLock;
	}

	protected UIItem parent;
	protected float width , height;
	protected float maxWidth , maxHeight;

	protected Site site = new Site();
	/**
	 * Set from ints; getPriLoc returns this array itself, so writes by callers change it.
	 */
	protected float[]preLoc=new float[2];
	protected List<UIItem> children = new ArrayList<UIItem>();
	/**
	 * When false, dispatch rejects touches for this item and its whole subtree.
	 */
	public boolean run = true;
	public void setMax(int mw,int mh)
	{
		this.maxWidth=mw;
		this.maxHeight=mh;
	}
	public void setPriLoc(int x,int y)
	{
		this.preLoc[0]=x;
		this.preLoc[1]=y;
	}
	public float[]getPriLoc()
	{
		return this.preLoc;
	}
	@Override
	public void tick()
	{
		for (i = 0; i < children.size(); i++)
		{
			children.get(i).tick();
		}
	}
	public void addChild(UIItem item)
	{
		// Linking the sites makes the child's position relative to this item.
		item.parent = this;
		item.site.setParent(this.site);
		children.add(item);
	}
	
	private void setChildOrder(UIItem item,int order)
	{
		// Clamps to a valid index: with 3 children, order 10 becomes 2, the slot rendered last and
		// hit-tested first.
		int newOrder=MathLib.bound(order, children.size()-1, 0);
		children.remove(item);
		children.add(newOrder, item);
	}
	
	public void removeChild(UIItem item)
	{
		item.parent = null;
		children.remove(item);
	}
	public List<UIItem> getChildren()
	{
		return this.children;
	}
	/**
	 * Instance loop counters used by tick and render.
	 */
	private int i,j;
	@Override
	public void render(Frame frame)
	{
		for (j = 0; j < children.size(); j++)
		{
			children.get(j).render(frame);
		}
	}

	
	public boolean dispatch(TouchEvent event)
	{
		if (!this.run)
			return false;
		// Only pointer 0 is redirected; other pointers still go through hit testing.
		if (TouchStateHolder.dragLock != null && event.pointId == 0)
		{
			TouchStateHolder.dragLock.dispatchThis(event);
			return true;
		}
		Point local = this.getSite().global2Local(event.x, event.y);

		if ((MathLib.inBound(local.getX() , getWidth() , 0)) && MathLib.inBound(local.getY() , getHeight() , 0))
		{
			// Children get the first chance; a hit inside the box is consumed here even if no
			// child takes it.
			if (dispatchChild(event))
			{
				return true;
			}
			dispatchThis(event);
			return true;
		}
		return false;
	}
	
	protected boolean dispatchChild(TouchEvent event)
	{
		// Last child first, the reverse of render order.
		for(int i=this.children.size()-1;i>=0;i--)
		{
			if (this.children.get(i).dispatch(event))
				return true;
		}
		return false;
	}
	protected void dispatchThis(TouchEvent event)
	{
		Point local = this.getSite().global2Local(event.x, event.y);
		float localX = local.getX() , localY = local.getY();
		switch (event.type)
		{
			// pointer released
			case TouchEvent.UP:
				// A release ends the gesture only for the lock holder's primary pointer in DRAG,
				// or in DOWN when no other item holds the lock; in IDLE it does nothing.
				switch (TouchStateHolder.state)
				{
					case TouchStateHolder.DRAG:
						if (TouchStateHolder.dragLock == this
								&& event.pointId == 0)
						{
							TouchStateHolder.state = TouchStateHolder.IDLE;
							TouchStateHolder.dragLock = null;
							onUp(localX, localY);
							// The payload, by default the dragged item itself, is offered to the
							// tree from the dispatcher's root; if nothing accepts it, the source
							// is told.
							Object o = this.onDrop(localX, localY);
							UIItem root=TouchEventDispatcher.getDispatchingRoot();
							if (!root.dispatchDrop(event, o))
							{
								this.onDropRejected(o, localX, localY);
							}
						}
						else
						{
							// A release from another pointer or item during a drag counts as a
							// tap, and the drag state is kept.
							onUp(localX, localY);
							onTap(localX, localY);
						}
						break;
					case TouchStateHolder.DOWN:
						if (TouchStateHolder.dragLock == this
								|| TouchStateHolder.dragLock == null)
						{
							TouchStateHolder.state = TouchStateHolder.IDLE;
							TouchStateHolder.dragLock = null;
							onUp(localX, localY);
							onTap(localX, localY);
						}
						break;
				}
				break;
			// pointer pressed
			case TouchEvent.DOWN:
				// A press from IDLE starts a gesture; later presses reach onDown only for
				// secondary pointers.
				switch (TouchStateHolder.state)
				{
					case TouchStateHolder.IDLE:
						TouchStateHolder.state = TouchStateHolder.DOWN;
						onDown(localX, localY);
						break;
					case TouchStateHolder.DOWN:
					case TouchStateHolder.DRAG:
						if (event.pointId != 0)
							onDown(localX, localY);
						break;
				}
				break;
			// pointer moved
			case TouchEvent.MOVE:
				switch (TouchStateHolder.state)
				{
					case TouchStateHolder.DOWN:
						// The first primary-pointer move after a press starts the drag, recording
						// the site position and this move point as the offset; onDrag fires from
						// the next move on.
						if (TouchStateHolder.dragLock == null
								&& event.pointId == 0)
						{
							TouchStateHolder.state = TouchStateHolder.DRAG;
							TouchStateHolder.dragLock = this;
							TouchStateHolder.dragStartX = this.getSite().getX();
							TouchStateHolder.dragStartY = this.getSite().getY();
							TouchStateHolder.dragOffsetX = localX;
							TouchStateHolder.dragOffsetY = localY;
						}
						break;
					case TouchStateHolder.DRAG:
						onDrag(localX, localY, TouchStateHolder.dragStartX,
								TouchStateHolder.dragStartY,
								TouchStateHolder.dragOffsetX,
								TouchStateHolder.dragOffsetY);
						break;
				}
				break;
		}
	}
	
	/**
	 * Uses the same hit test and child order as dispatch; an item that gets this far decides by
	 * acceptDrop, which is false by default.
	 */
	private boolean dispatchDrop(TouchEvent event,Object dropObject)
	{
		Point local = this.getSite().global2Local(event.x, event.y);
		float localX = local.getX() , localY = local.getY();
		if ((MathLib.inBound(localX , getWidth() , 0)) && MathLib.inBound(localY , getHeight() , 0))
		{
			for(int i=children.size()-1;i>=0;i--)
			{
				if(children.get(i).dispatchDrop(event, dropObject))
					return true;
			}
			return this.acceptDrop(dropObject, localX, localY);
		}
		return false;
	}
	public void setZOrder(int zOrder)
	{
		if(this.parent!=null)
		{
			this.parent.setChildOrder(this, zOrder);
		}
	}
	
	public int getZOrder()
	{
		// Index in the parent's list, or 0 for a root.
		return (this.parent!=null)?this.parent.children.indexOf(this):0;
	}
	public UIItem getParent()
	{
		return this.parent;
	}
	
	@Override
	public Site getSite()
	{
		return site;
	}
	
	public void setSize(float width,float height)
	{
		setWidth(width);
		setHeight(height);
	}
	public float getWidth()
	{
		return width;
	}
	
	public void setWidth(float width)
	{
		this.width = width;
	}
	
	public float getHeight()
	{
		return height;
	}
	
	public void setHeight(float height)
	{
		this.height = height;
	}
	@Override
	public void onTap(float x, float y)
	{
	
	}

	@Override
	public void onDown(float x, float y)
	{
		
	}

	@Override
	public void onUp(float x, float y)
	{
	}


	@Override
	public void onDrag(float x, float y, float startX, float startY,
			float offsetX, float offsetY)
	{
	}
	
	@Override
	public Object onDrop(float x, float y)
	{
		return this;
	}
	
	@Override
	public void onDropRejected(Object o,float x , float y)
	{
		
	}

	@Override
	public boolean acceptDrop(Object o, float x, float y)
	{
		return false;
	}

	public float getMaxWidth()
	{
		return maxWidth;
	}

	public void setMaxWidth(float maxWidth)
	{
		this.maxWidth = maxWidth;
	}

	public float getMaxHeight()
	{
		return maxHeight;
	}

	public void setMaxHeight(float maxHeight)
	{
		this.maxHeight = maxHeight;
	}

}
