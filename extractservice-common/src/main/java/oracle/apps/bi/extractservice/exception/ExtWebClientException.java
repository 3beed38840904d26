/*
 * RuntimeException subclass with the usual four constructors; its fixed serial version of 1 keeps
 * serialized instances readable while the class's fields stay unchanged.
 */
package oracle.apps.bi.extractservice.exception;

/**
 The Exception class
 */
public class ExtWebClientException extends RuntimeException {

	  private static final long serialVersionUID = 1L;

	  public ExtWebClientException() {
	    super();
	  }
	  public ExtWebClientException(String message) {
	    super(message);
	  }
	  public ExtWebClientException(String message, Throwable e) {
	    super(message, e);
	  }
	  public ExtWebClientException(Throwable e) {
	    super(e);
	  }

	}
