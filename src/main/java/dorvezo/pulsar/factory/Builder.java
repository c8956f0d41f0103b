/*
 * Minimal contract for any object that produces a T on demand.
 */
package dorvezo.pulsar.factory;

public interface Builder<T> {

	T build();

}
