/*
 * Forwards every write to the wrapped stream and adds its length to a running total, which
 * getCount returns; the total rises only after the inner write returns, so a write that throws is
 * not counted.
 */
package oracle.apps.bi.extractservice.extract.datahandler;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through it; closing it closes the inner stream.
 */
public class ByteCountOutputStream extends FilterOutputStream
{
    private long count;

    public ByteCountOutputStream(OutputStream out)
    {
        super(out);
    }

    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        count += len;
    }

    public long getCount()
    {
        return count;
    }
}
