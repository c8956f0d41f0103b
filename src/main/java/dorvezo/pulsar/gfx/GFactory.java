/*
 * Builds bitmap elements from keys. The XML-backed lookup supplies builders, and a key with no XML
 * entry falls back to an Image builder for the file named key plus .png. Bitmaps are decoded from
 * classpath resources under a base path that setBitmapPath ends with a slash. The static helpers
 * reach the instance registered with FactoryManager.
 */
package dorvezo.pulsar.gfx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import dorvezo.pulsar.factory.FactoryException;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.factory.IFactory;
import dorvezo.pulsar.factory.XMLFactory;
import dorvezo.pulsar.gfx.gelement.BitmapElement;
import dorvezo.pulsar.gfx.gelement.Image;

/**
 * BitmapElement生成工厂,继承自XMLFactory
 * 
 */
public class GFactory extends XMLFactory<BitmapElement.Builder<?>> {
	/**
	 * 图片路径
	 */
	private String bitmapPath;
	public GFactory(String xmlPath,String bitmapPath) {
		super(xmlPath);
		setBitmapPath(bitmapPath);
	}
	private void setBitmapPath(String bitmapPath) {
		this.bitmapPath = bitmapPath;
		// Makes sure concat inserts a separator, e.g. "img" and "a.png" give "img/a.png" rather
		// than "imga.png".
		if(!this.bitmapPath.endsWith("/")){
			this.bitmapPath=this.bitmapPath.concat("/");
		}
	}
	public GFactory(String xmlPath,String bitmapPath,Class<?>[] classes) {
		super(xmlPath,classes);
		setBitmapPath(bitmapPath);
	}
	@Override
	protected BitmapElement.Builder<?> newBuilder(String key) {
		BitmapElement.Builder<?> b = super.newBuilder(key);
		// For example, key "ship" with no XML entry loads "ship.png" from the bitmap path.
		if(b==null){//尝试查找同名png文件
			Log.w("GFACTORY","Direct load image "+key.concat(".png"));
			b=new Image.Builder();
			setBuilderFactory(b);
			((Image.Builder)b).setBitmapKey(key.concat(".png"));
			b.init();
		}
		return b;
	}
	/**
	 * 用配置文件的key,返回一个BitmapElement对象
	 */
	public static BitmapElement getElement(String key) {
		IFactory<BitmapElement.Builder<?>> gfactory = FactoryManager.getInstance().getGFactory();
		if(gfactory==null){
			throw new FactoryException("GFactory not found, set GFactory first.");
		}
		// Each call builds a new element from the builder, so callers do not share one element
		// object.
		return gfactory.getBuilder(key).build();
	}
	
	public Bitmap loadBitmap(String resPath){
		// The name is resolved against GFactory's class, so a bitmapPath without a leading slash
		// is looked up relative to this package.
		return BitmapFactory.decodeStream(GFactory.class.getResourceAsStream(bitmapPath.concat(resPath)));
	}
	/**
	 * 清空GBuffer
	 */
	public static void clearGBuffer() {
		((XMLFactory<?>)FactoryManager.getInstance().getGFactory()).buffer.clear();
	}
}
