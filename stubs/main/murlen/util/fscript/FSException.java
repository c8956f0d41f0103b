/*
 * Small replacement for the FScript library's exception (the library itself cannot be had here).
 */
package murlen.util.fscript;

public class FSException extends Exception {
	public FSException(String message) {
		super(message);
	}
}
