/*
 * A two-image button that shows its down image while pressed and its up image otherwise, and works
 * either as a click button or as a toggle. Touch input arrives as onDown, then onTap or onDrop,
 * which set pressed and call the click or toggle listener. Both images share the button's site and
 * are zoomed to its width and height, so resizing or moving the button carries them along.
 */
package dorvezo.pulsar.ui;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.GFactory;
import dorvezo.pulsar.gfx.gelement.BitmapElement;
import dorvezo.pulsar.gfx.gelement.GElement;

/**
 * Defines any behavior of a single button.
 */
public class Button extends UIItem {

	/**
	 * Define the mode for button, which is click or toggle-able.
	 */
	public static final int MODE_CLICK = 0, MODE_TOGGLE = 1;

	/**
	 * the mode for use
	 */
	protected int mode;

	/**
	 * The status of pressed-ness, and toggle-ness, basically control
	 * appearance.
	 */
	protected boolean pressed, toggled;

	/**
	 * Loads both images by name through GFactory and zeroes their pivots before they are attached
	 * to this button's site.
	 */
	public Button(String upFacadeName, String downFacadeName) {
		pressed = false;
		BitmapElement upFacade = GFactory
				.getElement(upFacadeName);
		upFacade.zeroPivot();
		BitmapElement downFacade = GFactory
				.getElement(downFacadeName);
		downFacade.zeroPivot();
		setFacade(upFacade, downFacade);
	}

	public Button(GElement upF, GElement dwnF) {
		pressed = false;
		setFacade(upF, dwnF);
	}

	/**
	 * Indicates a TouchEvent unique for Button, if the mode is set to MODE_CLICK.
	 */
	protected IButtonClickListener onClick;

	public void onClick(IButtonClickListener listener) {
		this.onClick = listener;
	}

	/**
	 * Indicates a TouchEvent unique for Button, if the mode is set to MODE_TOGGLE.
	 */
	private IButtonToggleListener onToggle;

	public void onToggle(IButtonToggleListener listener) {
		this.onToggle = listener;
	}

	public void setMode(int m) {
		this.mode = m;
	}

	protected GElement downFacade, upFacade;

	/**
	 * Draws nothing until both facades are set; after that, children are rendered on top of
	 * whichever image is showing.
	 */
	public void render(Frame f) {
		if (!run)
			return;
		if (upFacade == null || downFacade == null)
			return;
		if (pressed) {
			downFacade.render(f);
		} else {
			upFacade.render(f);
		}
		super.render(f);
	}

	@Override
	public void onTap(float localx, float localy) {
		// In click mode a tap always fires the click listener. In toggle mode it flips the state
		// through doToggle, which also notifies the toggle listener.
		if (mode == MODE_CLICK) {
			pressed = false;
			if (onClick != null)
				onClick.onClick();
		} else if (mode == MODE_TOGGLE) {
			doToggle();
		}
	}

	/**
	 * A release fires the action only when MathLib.inBound accepts the local point against width
	 * and height. In toggle mode pressed first falls back to the current toggled state, so the
	 * button keeps its look when the finger is released elsewhere.
	 */
	@Override
	public Object onDrop(float localx, float localy) {
		if (mode == MODE_CLICK) {
			pressed = false;
			if (MathLib.inBound(localx, width, 0)
					&& MathLib.inBound(localy, height, 0))
				if (onClick != null)
					onClick.onClick();
		} else if (mode == MODE_TOGGLE) {
			pressed = this.toggled;
			if (MathLib.inBound(localx, width, 0)
					&& MathLib.inBound(localy, height, 0))
				doToggle();
		}
		return super.onDrop(localx, localy);
	}

	@Override
	public void onDrag(float localx, float localy, float startX, float startY,
			float offsetX, float offsetY) {

	}

	@Override
	public void onDown(float localx, float localy) {
		// Both modes show the down image as soon as the finger touches the button; onTap or onDrop
		// later settles the final look.
		if (mode == MODE_CLICK) {
			pressed = true;
		} else if (mode == MODE_TOGGLE) {
			pressed = true;
		}
	}

	/**
	 * pressed mirrors toggled, so a toggled-on button keeps showing its down image.
	 */
	public void doToggle() {
		toggled = !toggled;
		pressed = toggled;
		if (onToggle != null)
			onToggle.onToggle(toggled);
	}

	public boolean isToggled() {
		return toggled;
	}

	/**
	 * Sets the state and its look without calling the toggle listener, unlike doToggle.
	 */
	public void setToggled(boolean toggle) {
		this.toggled = toggle;
		this.pressed = toggle;
	}

	public void setWidth(float w) {
		super.setWidth(w);
		setZoom();
	}

	public void setHeight(float h) {
		super.setHeight(h);
		setZoom();
	}

	/**
	 * Both elements must be non-null. They are given this button's site, so moving the button
	 * moves them too.
	 */
	public void setFacade(GElement upF, GElement dwnF) {
		this.upFacade = upF;
		this.downFacade = dwnF;
		this.upFacade.setSite(site);
		this.downFacade.setSite(site);
		setZoom();
	}

	/**
	 * Each zoom is the button size divided by the image size. For example, a width of 120 with a
	 * 60-pixel image gives a zoom of 2. The method returns early until both facades exist.
	 */
	private void setZoom() {
		if (this.downFacade == null || this.upFacade == null)
			return;
		this.upFacade.setZoomX(width / this.upFacade.getWidth());
		this.upFacade.setZoomY(height / this.upFacade.getHeight());
		this.downFacade.setZoomX(width / this.downFacade.getWidth());
		this.downFacade.setZoomY(height / this.downFacade.getHeight());
	}

	public GElement getDownFacade() {
		return downFacade;
	}

	public GElement getUpFacade() {
		return upFacade;
	}

	public static interface IButtonClickListener {
		public void onClick();
	}

	public static interface IButtonToggleListener {
		public void onToggle(boolean newStatus);
	}
}
