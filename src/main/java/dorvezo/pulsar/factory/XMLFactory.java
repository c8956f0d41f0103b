/*
 * Loads builders from XML resources named base + name + ".xml" with one shared XStream, caches
 * them by name and returns them through getBuilder. Each newly loaded builder gets its factory
 * pointer before init, so its link lookups go through this factory and its cache. Classes passed
 * to register or batchRegister have their XStream annotations processed, and only types under the
 * listed package wildcards may be deserialized.
 */
package dorvezo.pulsar.factory;

import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.InputStream;
import java.util.Hashtable;

public class XMLFactory<T extends XMLBuilder<?>> implements IFactory<T> {

	private XStream xstream;// 公共xstream
	public Hashtable<String, T> buffer;// 缓存
	private String xmlBase;

	public XMLFactory() {
		xstream = new XStream(new PureJavaReflectionProvider(), new DomDriver());
		// Deserialization is limited to classes that match these wildcard package patterns.
		xstream.allowTypesByWildcard(new String[] { "com.velverel.**", "dorvezo.**", "test.**" });
		buffer = new Hashtable<String, T>();
	}

	public XMLFactory(String xmlBase) {
		this();
		setXmlBase(xmlBase);
	}

	public XMLFactory(String xmlBase, Class<?>[] preRegisters) {
		this(xmlBase);
		batchRegister(preRegisters);
	}

	/**
	 * 获取制定名称的构造器，若构造器未初始化，则现场进行初始化
	 * 
	 * @param name
	 */
	@Override
	public T getBuilder(String name) {
		// A cache miss loads from the resource; failures are not cached, so a missing name is
		// looked up again on every call.
		T builder = buffer.get(name);
		if (builder == null) {
			// 构造器缓冲池空缺时，去资源目录寻找制定builder。
			builder = newBuilder(name);
			// Hashtable不接受null值
			if (builder != null)
				buffer.put(name, builder);
		}
		if (builder == null) {
			Log.e("FACTORY", "Builder " + name + " Not Found");
			return null;
		}
		return builder;
	}

	@SuppressWarnings("unchecked")
	protected T newBuilder(String key) {
		try {
			InputStream is = XMLFactory.class
					.getResourceAsStream(xmlBase.concat(key).concat(".xml"));
			if (is == null) {
				Log.w("FACTORY", key + ".xml not found");
				return null;
			}
			T result = (T) xstream.fromXML(is);
			// The factory must be set before init, since initLink asks it for the linked builder;
			// that nested getBuilder may load and cache the link as well.
			setBuilderFactory(result);
			result.init();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("FACTORY", "Builder Type Error while building " + key + ".");
		}
		return null;
	}

	public void clearBuffer() {
		buffer = null;
		buffer = new Hashtable<String, T>();
	}

	public void register(Class<? extends XMLBuilder<?>> clazz) {
		xstream.processAnnotations(clazz);
	}

	public void batchRegister(Class<?>[] clazzs) {
		for (Class<?> clazz : clazzs)
			try {
				@SuppressWarnings("unchecked")
				Class<? extends XMLBuilder<?>> casted = (Class<? extends XMLBuilder<?>>) clazz;
				register(casted);
			} catch (ClassCastException e) {
				e.printStackTrace();
				throw new FactoryException(
						"Error builder type while registering.");
			}
	}

	protected void setBuilderFactory(XMLBuilder<?> result) {
		// 引导构造器的factory至本工厂
		result.factory = this;

	}

	public String getXmlBase() {
		return xmlBase;
	}

	/**
	 * Appends a trailing slash when it is missing, so newBuilder can join the key directly; a null
	 * base throws NullPointerException.
	 */
	public void setXmlBase(String xmlBase) {
		this.xmlBase = xmlBase;
		if (!this.xmlBase.endsWith("/"))
			this.xmlBase += "/";
	}

}
