/*
 * Gzip output stream whose compression level the caller chooses.
 */
package oracle.apps.bi.extractservice.extract.datahandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class ExtGZipOutputStream extends GZIPOutputStream
{
    public ExtGZipOutputStream(OutputStream out, int deflaterLevel) throws IOException
    {
        super(out);
        
        // def is the inherited Deflater, and its setLevel throws IllegalArgumentException for
        // levels outside 0 to 9 and -1.
        def.setLevel(deflaterLevel);
    } 
}
