package oracle.apps.bi.extractservice.exception;

/**
 * Unchecked, so callers need not declare it.
 */
public class ExtractServiceException extends RuntimeException {
    private static final long serialVersionUID = -395347256110251957L;

    public ExtractServiceException(String message){
        super(message);
    }
    public ExtractServiceException(String message, Throwable cause){
        super(message, cause);
    }
}
