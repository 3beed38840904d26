/*
 * Unchecked exception for extract failures that carries a message, a wrapped cause, or both, so
 * callers need not declare it.
 */
package oracle.apps.bi.extractservice.exception;

public class ExtractException extends RuntimeException {
    private static final long serialVersionUID = -395347256110251957L;

    public ExtractException(String message){
        super(message);
    }
    public ExtractException(Throwable cause){
        super(cause);
    }
    public ExtractException(String message, Throwable cause){
        super(message, cause);
    }
}
