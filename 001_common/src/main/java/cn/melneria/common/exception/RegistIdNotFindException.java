/*
 * A checked exception with the four common Exception constructors and a fixed serialVersionUID,
 * which keeps its serialized form stable when the class is recompiled.
 */
package cn.melneria.common.exception;

public class RegistIdNotFindException extends Exception {

	private static final long serialVersionUID = -4090555737626892949L;

	public RegistIdNotFindException() {
		super();
	}

	public RegistIdNotFindException(String message, Throwable cause) {
		super(message, cause);
	}

	public RegistIdNotFindException(String message) {
		super(message);
	}

	public RegistIdNotFindException(Throwable cause) {
		super(cause);
	}
}
