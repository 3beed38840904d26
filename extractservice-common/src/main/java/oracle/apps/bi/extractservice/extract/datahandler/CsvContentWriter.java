/*
 * Streams the rows of one extract query result into gzip-compressed UTF-8 CSV files, one file at a
 * time. The constructor works out which extract columns the result set really holds and their SQL
 * types, then opens the first file. writeHeader and writeRow hand formatting to CsvWriter, passing
 * the shared cursor, the formatters and one reused StringBuilder. Callers can watch getByteCount
 * and call newInstance to close the current file and carry on in a fresh one with the same object.
 * writeRow never advances the cursor, so the caller must move it before each call.
 */
package oracle.apps.bi.extractservice.extract.datahandler;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.ExtractQueryResult;
import oracle.apps.bi.extractservice.extract.dataExtract.DataExtractException;
import oracle.apps.bi.extractservice.extract.job.ExtractJobContext;
import oracle.apps.bi.extractservice.extract.resultset.EmptyResultSet;
import oracle.apps.bi.extractservice.util.ExtractUtil;

public class CsvContentWriter implements CsvContentHandler
{
    /**
     * Milliseconds are followed by three literal zeros, so timestamps print six fractional digits.
     */
    SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS000");
    SimpleDateFormat dateOnlyfmt = new SimpleDateFormat("yyyy-MM-dd");
    DecimalFormat decfmt = new DecimalFormat("#.########################################");
    
    ExtractJobContext extractJobContext;
    ExtractDataStore extractDataStore;
    ExtractQueryResult extractQueryResult;
    ResultSet resultSet;
        
        /**
         * Header names: the data store's alias columns, or the result set's own column names when
         * no aliases are given.
         */
        List<String> columns;
    /**
     * One slot per header column, holding its zero-based result set position, or -1 for a column
     * the query could not return.
     */
    private int[] extractColsIndex;
    /**
     * SQL type codes of the result set columns, indexed by zero-based result set position.
     */
    private int[] colDataTypes;
    FileNameHandler dataFileNameHandler;
    String extractDirPath;
    int fileWriteBufferSize;
    final int fileCompressLevel;
    
    File file;
    /**
     * Sits above the gzip stream, so whatever it counts is uncompressed UTF-8 text rather than
     * compressed file bytes.
     */
    ByteCountOutputStream byteCountOutputStream;
    
    Writer writer;
    
    /**
     * Holds one row at a time; CsvWriter clears it after each write.
     */
    StringBuilder sb = new StringBuilder();
        
    public CsvContentWriter(ExtractJobContext extractJobContext, ExtractDataStore extractDataStore, 
            ExtractQueryResult extractQueryResult,
            FileNameHandler dataFileNameHandler)
    {	       
        this.extractJobContext = extractJobContext;
        this.extractDataStore = extractDataStore;
        this.extractQueryResult = extractQueryResult;
        this.resultSet = extractQueryResult.getResultSet();        
        this.dataFileNameHandler = dataFileNameHandler;
        this.extractDirPath = extractJobContext.getExtractDirPath();
        this.fileWriteBufferSize = extractJobContext.getFileWriteBufferSize();
        this.fileCompressLevel = extractJobContext.getFileCompressLevel();
        
        this.columns = extractDataStore.getAliasColumns();
        
        // For an EmptyResultSet no index or type arrays are built, and only the file is opened.
        if(!(resultSet instanceof EmptyResultSet))
        {
            if(columns == null || columns.isEmpty())
            {
                this.columns = getResultSetColumnNames(resultSet);                
            } 

            this.extractColsIndex = new int[columns.size()];
            
            Set<String> missingColumns = Collections.emptySet();
                
            // A new int array starts at all zeros; only missing columns get -1 here, and the loop
            // below overwrites the rest.
            if(extractQueryResult.hasMissingColumns())
            {
                missingColumns = extractQueryResult.getMissingColumns();
            
                int searchFromIndex = 0;
                int missColIndex;

                for(String missingCol : missingColumns)
                {
                    // The missing name is looked up in the data store's column order, which must
                    // line up position for position with columns for the -1 to land on the right
                    // slot.
                    missColIndex = ExtractUtil.indexOfIgnoreCase(extractDataStore.getColumnOrder(), searchFromIndex, missingCol);

                    if(missColIndex > -1)
                    {
                        extractColsIndex[missColIndex] = -1; //set -1 to missing column
                    }
                }
            }

            int index = 0;

            // map each present extract column to its result set column index
            for(int i = 0; i < extractColsIndex.length; i++)
            {
                // Present columns are numbered consecutively, skipping -1 slots. Example: columns
                // A, B, C with B missing go from [0,-1,0] to [0,-1,1], so A reads JDBC column 1
                // and C reads JDBC column 2.
                if(extractColsIndex[i] > -1)
                {
                    extractColsIndex[i] = index;
                    index++;
                }

                colDataTypes = getResultMetaDataColumnTypes(resultSet);
            }
            
        }
        
        // Every constructor path ends by opening the first output file.
        buildNewFile();			
    }

    /**
     * Uses getColumnName, not the column label, and rethrows SQL errors as DataExtractException.
     */
    public static List<String> getResultSetColumnNames(ResultSet rs)
    {
        try
        {
            ResultSetMetaData rsmeta = rs.getMetaData();
            
            int colCount = rsmeta.getColumnCount();
            List<String> colNames = new ArrayList<>(colCount);

            for(int i = 1; i <= colCount; i++)
            {	
            colNames.add(rsmeta.getColumnName(i));
            }

            return colNames;
        }
        catch (SQLException e)
        {
            throw new DataExtractException("Unable to get column header from result set", e);
        }
    }

    /**
     * The result is zero-based: element 0 holds the type of JDBC column 1.
     */
    public static int[] getResultMetaDataColumnTypes(ResultSet resultSet)
    {
        try
        {
            ResultSetMetaData rsMeta = resultSet.getMetaData();

            int colCount = rsMeta.getColumnCount();
            int[] rsMetaColumnTypes = new int[colCount];

            for(int i = 1; i <= colCount; i++)
            {	
                    rsMetaColumnTypes[i-1] = rsMeta.getColumnType(i);	
            }

            return rsMetaColumnTypes;
        } 
        catch (SQLException e)
        {
            throw new DataExtractException("Error in read ResultSetMetaData columnTypes", e);
        }

    }
    
    @Override
    public void writeHeader() throws Exception
    {
        CsvWriter.writeHeader(columns, writer);
    }

    @Override
    public void writeRow() throws Exception
    {
        // Formats the row at the current cursor position into the buffered writer without flushing
        // it.
        CsvWriter.writeRow(extractColsIndex, colDataTypes, resultSet, writer, sb, datefmt, dateOnlyfmt, decfmt);
    }
    
    @Override
    public long getByteCount()
    {
        // Bytes still held in the BufferedWriter have not reached the counter yet, so the figure
        // can trail what writeRow has been given.
        return byteCountOutputStream.getCount();
    }
    
    @Override
    public File getFile()
    {
        return this.file;
    }

    @Override
    public CsvContentHandler newInstance()
    {
        // Closing first finishes the current file before the fields point at a new one; the same
        // object comes back, not a copy.
        close();
        buildNewFile();
        return this;
    }
    
    @Override
    public void close()
    {
        // Only the outermost writer is held, so the gzip and file streams beneath it are reached
        // through it.
        ExtractUtil.free(writer);
    }
    
    
    /**
     * Names the file prefix-time.csv.gz and stacks writer, UTF-8 encoder, byte counter, buffer,
     * gzip, buffer and file stream, with the configured buffer size on each buffered layer.
     */
    void buildNewFile()
    {
        if(dataFileNameHandler != null)
        {
            String fileNameNoExt = dataFileNameHandler.newFileName();
            String fileNameCsvExt = fileNameNoExt + ".csv";
            String fileNameGzipExt = fileNameCsvExt + ".gz";

            FileOutputStream fout = null;
            try
            {
                file = new File(extractDirPath, fileNameGzipExt);
                fout = new FileOutputStream(file);
                GZIPOutputStream gout = new ExtGZipOutputStream(new BufferedOutputStream(fout, fileWriteBufferSize), fileCompressLevel);
                this.byteCountOutputStream = new ByteCountOutputStream(new BufferedOutputStream(gout, fileWriteBufferSize));	
                writer = new BufferedWriter(new OutputStreamWriter(byteCountOutputStream, StandardCharsets.UTF_8), this.fileWriteBufferSize);
            }
            catch (Exception e)
            {
                // Only the raw file stream is released on failure, since the wrappers above it may
                // not exist yet.
                ExtractUtil.free(fout);
                throw new RuntimeException("Error CsvFileCreation", e);
            }	
        }		
        else
        {
            // Without a file name source no file can be opened, so construction and rollover both
            // fail here.
            throw new RuntimeException("Error CsvFileCreation, dataFileNameHandler is null");
        }
    }
        
}
