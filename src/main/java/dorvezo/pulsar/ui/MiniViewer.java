/*
 * Draws a minimap of the ships and the visible viewport. On each render it scales every friendly
 * and enemy ship position from map units into the item's box. It puts those points and the outline
 * of the viewport into a pooled MiniViewCopy, which it adds to the frame. A press or drag moves
 * the viewport so the outline is centred on the finger. Map size and viewport must be set before
 * use, since the scaling divides by the map size and drag reads the viewport.
 */
package dorvezo.pulsar.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.velverel.GalaxyCraftCnLite.ship.Ship;

import java.util.List;

import dorvezo.pulsar.IRenderablePool;
import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.ViewPort;
import dorvezo.pulsar.gfx.gelement.GElement;
import dorvezo.pulsar.gfx.gelementCopy.MiniViewCopy;
import dorvezo.pulsar.model.common.Point;

public class MiniViewer extends UIItem
{
	/**
	 * Stroke-only paints shared by every instance and configured once, when the class loads.
	 */
	public static Paint rectPaint = new Paint();
	public static Paint myPaint ;
	public static Paint enemyPaint ;
	static
	{
		rectPaint.setColor(Color.GREEN);
		rectPaint.setStyle(Paint.Style.STROKE);
		myPaint = new Paint();
		myPaint.setColor(Color.argb(255, 0, 242, 255));
		myPaint.setStyle(Paint.Style.STROKE);
		enemyPaint = new  Paint();
		enemyPaint.setColor(Color.RED);
		enemyPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Taken from the pool afresh on every render, so this reference changes each frame.
	 */
	MiniViewCopy mCopy;
	List<Ship>myShips;
	List<Ship>enemyShips;
	/**
	 * Full map size in world units; width / mapWidth is the scale from world units to minimap
	 * pixels.
	 */
	private float mapWidth;
	private float mapHeight;
	private GElement facade;
	private ViewPort viewPort;
	/**
	 * One instance kept for the viewport outline in minimap coordinates and overwritten by
	 * setRect.
	 */
	private RectF viewRect=new RectF();
	public MiniViewer(List<Ship>myShips,List<Ship> enemyShips)
	{
		this.myShips=myShips;
		this.enemyShips=enemyShips;
		
	}
	/**
	 * Centres the outline on the touch point, clamping x to [half outline width, width - half
	 * outline width] so it stays inside the minimap, then scales the left edge back to map units.
	 * Example: width 200, mapWidth 2000 and view width 800 give an 80 px outline; x = 190 clamps
	 * to 160, so viewX = (160 - 40) * 10 = 1200, the right edge of the map.
	 */
	private void drag(float x, float y)
	{
		// Refreshes the outline so its current size is used; drag needs viewPort set.
		setRect();
		float halfViewWidth = viewRect.width() / 2;
		float halfViewHeight = viewRect.height() / 2;
		float newViewX = MathLib.bound(x , width - halfViewWidth, halfViewWidth);
		float newViewY = MathLib.bound(y , height - halfViewHeight,  halfViewHeight);
		viewPort.setViewX((newViewX - halfViewWidth) * mapWidth / width);
		viewPort.setViewY((newViewY - halfViewHeight) * mapHeight / height);
	}
	@Override
	public void onDown(float x, float y)
	{
		drag(x, y);
	}
	@Override
	public void onDrag(float x,float y,float startX,float startY,float offsetX,float offsetY)
	{
		drag(x, y);
	}
	
	@Override
	public void render(Frame frame)
	{
		if(frame==null)return;
		mCopy=IRenderablePool.getInstance().getMiniviewCopy();
		setRect();
		for(Ship s:this.myShips)
		{
			// World position times width/mapWidth plus the item's site offset: site x 10, width
			// 200, mapWidth 2000 and ship x 500 give 10 + 50 = 60.
			mCopy.myShip.add(new Point(getSite().getX()+s.getSite().getX()*(width/mapWidth),this.getSite().getY()+s.getSite().getY()*(height/mapHeight)));
		}
		for(Ship s:this.enemyShips)
		{
			mCopy.enemyShip.add(new Point(getSite().getX()+s.getSite().getX()*(width/mapWidth),this.getSite().getY()+s.getSite().getY()*(height/mapHeight)));
		}
		// Copies the four values rather than the RectF, so later setRect calls leave the queued
		// copy unchanged.
		mCopy.rect.set(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom);
		frame.add(mCopy);
		// Children are added to the frame after the minimap copy.
		super.render(frame);
	}
	
	/**
	 * Scales the facade to fill the item: a 100 px wide facade in a 200 px item gets zoomX 2.
	 */
	private void zoomFacade()
	{
		if (facade != null)
		{
			facade.setZoomX(width / facade.getWidth());
			facade.setZoomY(height / this.facade.getHeight());
		}
	}
	private void setRect()
	{
		if (viewPort != null)
		{
			// Uses the global position so the outline lands in screen space even when this item is
			// nested.
			Point pos = this.site.getGlobal();
			float rateX = width / mapWidth;
			float rateY = height / mapHeight;
			// Viewport offset and size are scaled by the same ratio as the ships.
			float rx = pos.getX() + viewPort.getViewX() * rateX;
			float ry = pos.getY() + viewPort.getViewY() * rateY;
			float rw = viewPort.getViewWidth() * rateX;
			float rh = viewPort.getViewHeight() * rateY;
			viewRect.set(rx,ry,rx+rw, ry+rh);
			
		}
	}
	@Override
	public void setWidth(float width)
	{
		super.setWidth(width);
		if (facade != null)
		{
			zoomFacade();
		}
	}
	
	@Override
	public void setHeight(float height)
	{
		super.setHeight(height);
		if (facade != null)
		{
			zoomFacade();
		}
	}
	
	public GElement getFacade()
	{
		return facade;
	}

	public void setFacade(GElement facade)
	{
		this.facade = facade;
		// Places the facade on this item's site before sizing it.
		facade.setSite(site);
		zoomFacade();
	}
	
	public ViewPort getViewPort()
	{
		return viewPort;
	}
	
	public void setViewPort(ViewPort viewPort)
	{
		this.viewPort = viewPort;
	}

	public float getMapWidth()
	{
		return mapWidth;
	}
	
	/**
	 * Unlike setMapWidth and setMapHeight, this does not call zoomFacade.
	 */
	public void setMapSize(float mapWidth,float mapHeight)
	{
		this.mapWidth = mapWidth;
		this.mapHeight=mapHeight;
	}
	
	public void setMapWidth(float mapWidth)
	{
		this.mapWidth = mapWidth;
		zoomFacade();
		
	}

	public float getMapHeight()
	{
		return mapHeight;
	}

	public void setMapHeight(float mapHeight)
	{
		this.mapHeight = mapHeight;
		zoomFacade();
	}
}
