/*
 * Distinct unchecked exception type that callers can catch apart from other runtime errors; each
 * constructor forwards its message and cause unchanged to RuntimeException.
 */
package oracle.apps.bi.extractservice.exception;

/**
 The Exception class
 */
public class DataExtractException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public DataExtractException() {
    super();
  }
  public DataExtractException(String mesg) {
    super(mesg);
  }
  public DataExtractException(String mesg, Throwable e) {
    super(mesg, e);
  }
  public DataExtractException(Throwable e) {
    super(e);
  }

}
