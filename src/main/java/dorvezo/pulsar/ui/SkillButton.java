/*
 * A button with a cooldown. Its charge grows one step per tick while the game runs. The click
 * handler fires only when the charge has reached the maximum, and firing resets the charge. The
 * down facade is drawn after the up facade and shrinks vertically as the charge fills.
 */
package dorvezo.pulsar.ui;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.gfx.gelement.GElement;

public class SkillButton extends Button
{
	/**
	 * Ticks to full charge; it is 0 until setMaxCharge, so the button starts out ready.
	 */
	private float maxCharge;
	private float currentCharge=0;
	public SkillButton(String upFacade, String downFacade)
	{
		super(upFacade, downFacade);
		
	}
	public SkillButton(GElement up,GElement down)
	{
		super(up, down);
	}
	public void setMaxCharge(int tick)
	{
		this.maxCharge=tick;
	}
	public boolean isReady()
	{
		return currentCharge>=this.maxCharge;
	}
	@Override
	public void tick()
	{
		if(!Gfx.gameStart)
			return;
		// zoom = 1 - charge/max: with max 100, charge 25 gives 0.75, falling to 0 at full charge.
		currentCharge++;
		// Past full charge the value is held at max and the zoom stays at 0.
		if(currentCharge>this.maxCharge)
		{
			currentCharge=maxCharge;
		}
		else
		{
			this.downFacade.setZoomY(1-currentCharge/maxCharge);
		}
	}
	
	public void invoke()
	{
		// The overlay returns to nearly full height on the next tick: 0.99 with max 100.
		this.currentCharge=0;
	}
	@Override
	public void render(Frame frame)
	{
		upFacade.render(frame);
		downFacade.render(frame);
	}
	@Override
	public void onTap(float x, float y)
	{
		if (mode == MODE_CLICK)
		{
			// A tap while charging does nothing; the handler and reset run only when ready.
			pressed = false;
			if (onClick != null)
			{
				if(this.isReady())
				{
					onClick.onClick();
					this.invoke();
				}
			}
		}
		else if (mode == MODE_TOGGLE)
		{
			doToggle();
		}
	}
	
	
	@Override
	public Object onDrop(float x, float y)
	{
		if (mode == MODE_CLICK)
		{
			pressed = false;
			// Acts like a tap, but only when the release is inside the button.
			if (MathLib.inBound(x , width , 0) && MathLib.inBound(y , height , 0))
			{
				if (onClick != null)
				{
					if(this.isReady())
					{
						onClick.onClick();
						invoke();
					}
				}
			}
		}
		else if (mode == MODE_TOGGLE)
		{
			pressed = toggled;
			if (MathLib.inBound(x , width , 0) && MathLib.inBound(y , height , 0))
			{
				doToggle();
				
			}
		}
		return this;
	}
	@Override
	public void onDown(float x, float y)
	{
		if (mode == MODE_CLICK)
		{
			pressed = true;
		}
		else if (mode == MODE_TOGGLE)
		{
			pressed = true;
		}
	}
}
