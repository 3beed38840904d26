/*
 * Unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, so methods throwing it need not declare it.
 */
package oracle.apps.bi.extractservice.exception;

/**
  The Exception class
 */
public class CsvUserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CsvUserException() {
        super();
    }

    public CsvUserException(String mesg) {
        super(mesg);
    }

    public CsvUserException(String mesg, Throwable e) {
        super(mesg, e);
    }

    public CsvUserException(Throwable e) {
        super(e);
    }

}
