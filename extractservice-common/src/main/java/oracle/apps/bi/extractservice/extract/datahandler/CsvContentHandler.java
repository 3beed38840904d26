/*
 * Contract for a CSV sink that writes a header and rows, reports a byte count and can continue in
 * a new file.
 */
package oracle.apps.bi.extractservice.extract.datahandler;

import java.io.File;

public interface CsvContentHandler extends AutoCloseable
{
    void writeHeader() throws Exception;
    void writeRow() throws Exception;
    long getByteCount();
    File getFile();
    CsvContentHandler newInstance();
    
}
