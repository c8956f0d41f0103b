/*
 * Shared state and XML building for elements backed by a bitmap: the bitmap, pivot and size
 * fields. Its Builder loads the bitmap by key in doInit, then copies the bitmap and pivot into the
 * element. The subclasses shown here call doFill first and fillPivot after their size is set.
 */
package dorvezo.pulsar.gfx.gelement;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import dorvezo.pulsar.gfx.GFactory;

/**
 * 有Bitmap类型的元素的通用属性
 */
public abstract class BitmapElement extends GElement {
	protected Bitmap bitmap;
	protected RectF clipRect = new RectF();
	/**
	 * One shared Paint with bitmap filtering turned on, for smoother scaled drawing.
	 */
	static public Paint filterPaint = new Paint();
	static {
		filterPaint.setFilterBitmap(true);
	}
	protected float pivotX, pivotY; // 图像中心点
	protected float width, height; // 宽 高

	/*
	 * 以图像中心为图像中心点
	 */
	public void centerPivot() {
		// The pivot becomes the midpoint: a 64 by 32 element gets (32, 16).
		setPivotX(getWidth() / 2);
		setPivotY(getHeight() / 2);
	}

	/*
	 * 图像中心点设置为(0,0)
	 */
	public void zeroPivot() {
		setPivotX(0);
		setPivotY(0);
	}

	public float getPivotX() {
		return pivotX;
	}

	public void setPivotX(float pivotX) {
		this.pivotX = pivotX;
	}

	public float getPivotY() {
		return pivotY;
	}

	public void setPivotY(float pivotY) {
		this.pivotY = pivotY;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	static public abstract class Builder<T extends BitmapElement> extends
			GElement.Builder<T> {
		@XStreamAlias("centerPivot")
		@XStreamAsAttribute
		protected Boolean centerPivot;

		public abstract int getWidth();

		public abstract int getHeight();

		@XStreamOmitField
		public Bitmap bitmap;
		@XStreamAlias("bitmap")
		@XStreamAsAttribute
		public String bitmapKey;

		@XStreamAlias("pivotX")
		@XStreamAsAttribute
		protected Float pivotX;

		@XStreamAlias("pivotY")
		@XStreamAsAttribute
		protected Float pivotY;

		public void doFill(T l) {
			// A null bitmap leaves the element's bitmap unchanged.
			if (bitmap != null) {
				l.bitmap = bitmap;
			}
		}

		protected void fillPivot(T l) {
			// Explicit true centers the pivot and explicit false leaves it alone. A missing
			// attribute centers it only when linkBuilder is null. An explicit pivotX or pivotY
			// then overrides that axis.
			if (centerPivot != null) {
				if (centerPivot)
					l.centerPivot();
			} else {
				if (linkBuilder == null)
					l.centerPivot();
			}
			if (pivotX != null) {
				l.pivotX = pivotX;
			}
			if (pivotY != null) {
				l.pivotY = pivotY;
			}
		}

		@Override
		protected void doInit() {
			if (bitmapKey != null) {
				bitmap = ((GFactory) factory).loadBitmap(bitmapKey);
				// A key that does not load is only logged, and bitmap stays null.
				if (bitmap == null)
					Log.e("LoadBitmap", bitmapKey + " not found.");
			}
		}
	}

}
