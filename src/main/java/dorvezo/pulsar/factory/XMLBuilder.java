/*
 * Base for builders that XStream deserializes from XML, which may inherit from another builder
 * named in the link attribute. Once init resolves the link through the owning factory, build
 * creates the object with newObject, or with the linked builder's when that returns null, then
 * applies the linked builder's doFill before this one's.
 */
package dorvezo.pulsar.factory;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

public abstract class XMLBuilder<T> implements Builder<T> {

	// 工厂指针在runtime建立。
	@XStreamOmitField
	protected IFactory<?> factory;

	@XStreamAlias("link")
	@XStreamAsAttribute
	protected String link;

	@XStreamOmitField
	protected XMLBuilder<T> linkBuilder;

	@Override
	public final T build() {
		T result = newObject();
		// 若本对象不能新建，尝试从其对象模板新建
		if (linkBuilder != null && result == null)
			result = linkNewObject();
		if (result == null)
			throw new FactoryException("Can not create object.");
		linkFill(result);
		doFill(result);
		return result;
	}

	protected void linkFill(T target) {
		if (linkBuilder != null)
			linkBuilder.doFill(target);
	}

	protected T linkNewObject() {
		return linkBuilder != null ? linkBuilder.newObject() : null;
	}

	protected void fill(T target) {
		linkFill(target);
		doFill(target);
	}

	public void init() {
		initLink();
		doInit();
	}

	/**
	 * Only the direct link is used: linkFill calls linkBuilder.doFill rather than fill, so a
	 * link's own link is not applied.
	 */
	private void initLink() {
		if (link == null)
			return;
		else {
			Builder<?> builder = factory.getBuilder(link);
			try {
				linkBuilder = (XMLBuilder<T>) builder;
			} catch (ClassCastException e) {
				throw new FactoryException("Link Builder Type mismatch:\n"
						+ e.getMessage());
			}
		}
	}

	public IFactory<?> getFactory() {
		return factory;
	}

	/**
	 * 新建对象（模板），若对象新建所需属性非本类成员，甚至派生类，仍直接实现
	 * 
	 * @return
	 */
	protected abstract T newObject();

	/**
	 * 填充对象本体，填充顺序为link，doFill
	 * 
	 * @param target
	 */
	protected abstract void doFill(T target);

	protected abstract void doInit();
}
