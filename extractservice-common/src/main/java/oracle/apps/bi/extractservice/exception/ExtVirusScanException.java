/*
 * Unchecked exception carrying only a message and a cause, both handed unchanged to
 * RuntimeException, so it can be thrown without a throws clause and caught by its own type.
 */
package oracle.apps.bi.extractservice.exception;

/**
 The Exception class
 */
public class ExtVirusScanException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExtVirusScanException() {
        super();
    }
    public ExtVirusScanException(String message) {
        super(message);
    }
    public ExtVirusScanException(String message, Throwable e) {
        super(message, e);
    }
    public ExtVirusScanException(Throwable e) {
        super(e);
    }

}
