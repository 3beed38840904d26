/*
 * Unchecked exception for extraction failures whose four constructors mirror RuntimeException's,
 * so callers need not declare it and may wrap a cause.
 */
package oracle.apps.bi.extractservice.extract.dataExtract;

public class DataExtractException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataExtractException() {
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
