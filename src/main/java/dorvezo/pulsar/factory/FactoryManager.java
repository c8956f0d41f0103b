/*
 * Process-wide singleton registry that maps string ids to builder factories, plus a separate slot
 * for the factory of BitmapElement builders. Factories are added and removed by id, and
 * clearAllBuffer tells each registered factory to drop its cached builders. Each single map
 * operation is synchronized by Hashtable.
 */
package dorvezo.pulsar.factory;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import dorvezo.pulsar.gfx.gelement.BitmapElement;

public class FactoryManager {

	private static FactoryManager instance = new FactoryManager();

	public static FactoryManager getInstance() {
		return instance;
	}

	private Hashtable<String, IFactory<?>> factories;

	private IFactory<BitmapElement.Builder<?>> gFactory;

	private FactoryManager() {
		factories = new Hashtable<String, IFactory<?>>();
	}

	/**
	 * 获取对应id的构造器工厂，若不存在，返回null
	 * 
	 * @param id
	 * @return
	 */
	public IFactory<?> getFactory(String id) {
		return factories.get(id);
	}

	/**
	 * 加入构造器工厂，以便于调用他的工厂管理器管理
	 * 
	 * @param id
	 * @param factory
	 */
	public void addFactory(String id, IFactory<?> factory) {
		factories.put(id, factory);
	}

	public void removeFactory(String id) {
		factories.remove(id);
	}

	public IFactory<BitmapElement.Builder<?>> getGFactory() {
		return gFactory;
	}

	public void setGFactory(IFactory<BitmapElement.Builder<?>> factory) {
		gFactory = factory;
	}

	public void clearAllFactory() {
		factories.clear();
	}

	public void clearAllBuffer() {
		Iterator<Map.Entry<String, IFactory<?>>> iter = factories.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, IFactory<?>> entry = iter.next();
			// Assumes every registered factory is an XMLFactory; any other IFactory type throws
			// ClassCastException here. The gFactory slot is not visited.
			XMLFactory<?> factory = (XMLFactory<?>) entry.getValue();
			factory.clearBuffer();
		}

	}
}
