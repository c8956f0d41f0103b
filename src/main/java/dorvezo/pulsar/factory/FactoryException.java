/*
 * Unchecked exception for builder creation, lookup and registration failures; its four constructor
 * forms pass straight to RuntimeException.
 */
package dorvezo.pulsar.factory;

/**
 * 工厂构建过程中出现问题时抛出的异常
 * 
 */
public class FactoryException extends RuntimeException {
	private static final long serialVersionUID = 5684588720718390145L;

	public FactoryException() {

	}

	public FactoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public FactoryException(String message) {
		super(message);
	}

	public FactoryException(Throwable cause) {
		super(cause);
	}

}
