package dorvezo.pulsar.factory;

public interface IFactory<T extends Builder<?>> {

	/**
	 * 根据name获取特定的构造器
	 * 
	 * @param name
	 * @return
	 */
	public T getBuilder(String name);

}
