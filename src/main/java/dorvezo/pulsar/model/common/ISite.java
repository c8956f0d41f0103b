/*
 * Contract for objects that expose a Site holding their position.
 */
package dorvezo.pulsar.model.common;

public interface ISite {
	public Site getSite();
}
