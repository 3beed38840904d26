/*
 * Supplies the name for each new output file.
 */
package oracle.apps.bi.extractservice.extract.datahandler;

public interface FileNameHandler
{
    public String newFileName();
}
