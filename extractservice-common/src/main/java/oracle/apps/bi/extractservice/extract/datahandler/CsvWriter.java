/*
 * Static helpers that turn JDBC result set data into CSV text. writeRow appends each value in
 * double quotes to a StringBuilder the caller supplies, calling putColumnValue, which picks a
 * formatting rule by SQL type. It then writes the whole line in one call and clears the buffer.
 * Headers are written unquoted, comma-separated and flushed. escapeValue and fastReplace double
 * quotes and strip line breaks from text values.
 */
package oracle.apps.bi.extractservice.extract.datahandler;

import java.io.IOException;
import java.io.Writer;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.apps.bi.extractservice.extract.dataExtract.DataExtractException;

public class CsvWriter
{

/**
 * colIndex is the one-based JDBC index. A SQL NULL appends nothing, so it shows up as an empty
 * quoted field.
 */
static void putColumnValue(ResultSet rs, int colType, int colIndex, SimpleDateFormat datefmt, SimpleDateFormat dateOnlyfmt, DecimalFormat decfmt, StringBuilder sb) throws SQLException
{
    int i;
    
    switch(colType)
    {
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CHAR:
            // Only the text types and the default branch are escaped.
            String str = rs.getString(colIndex);

            if(str != null)
                sb.append(escapeValue(str));
            break;
        case Types.DECIMAL:
        case Types.NUMERIC:
            // DECIMAL and NUMERIC keep the driver's string form, so precision is not lost through
            // a double.
            String value = rs.getString(colIndex);
            
            if(value != null)
                sb.append(value);
            
            break;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            i = rs.getInt(colIndex);
            
            // getInt returns 0 for NULL, so wasNull is what tells a real zero from a missing
            // value.
            if(!rs.wasNull())
                sb.append(i);
            
            break;
        
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            double d = rs.getDouble(colIndex);
            
            if(!rs.wasNull())
            {
                // Whole-number doubles print without a fraction: 3.0 becomes 3 while 2.5 stays
                // 2.5. A value beyond the long range, such as 1e20, saturates in the cast, fails
                // the comparison and prints as 1.0E20.
                long l = (long)d;
                
                if(d == l)
                    sb.append(l);
                else
                    sb.append(d);
            }

            break;
            
        case Types.TIMESTAMP: 
            
            Timestamp timestamp = rs.getTimestamp(colIndex); 
            
            if(timestamp != null)
                sb.append(datefmt.format(timestamp));          
            
            break;

        case Types.DATE:
            Date date = rs.getDate(colIndex);
            
            if(date != null)
                sb.append(dateOnlyfmt.format(date));
            
            break;
        // Other types fall back to getObject().toString(), escaped like text.
        default:
        {
            Object obj = rs.getObject(colIndex);

            if(obj != null)
            {
                String objStr = obj.toString();
                sb.append(escapeValue(objStr));
            }
        }
    }
}

/**
 * Order matters: quotes are doubled first, then CR is removed, then LF becomes a space, so say
 * "hi" CR LF there turns into say ""hi"" there on one line.
 */
public static String escapeValue(String str)
{
    if(str.length() > 0)
    {
        str = fastReplace(str, "\"", "\"\"");
        str = fastReplace(str, "\r", ""); //remove CR
        str = fastReplace(str, "\n", " "); //replace LF with space
    }

    return str;
}

/**
 * Doubles quotes only and leaves line breaks in place.
 */
static String escapeQuotes(String str)
{
    if(str.length() > 0)
    {
        str = fastReplace(str, "\"", "\"\"");
    }

    return str;
}
    
/**
 * Replaces every occurrence from left to right without regular expressions, and returns input
 * itself when replace is empty or never occurs.
 */
static String fastReplace(String input, String replace, String replacement)
{
    int replaceLength =  replace.length();

    if(replaceLength == 0)
        return input;
    
    int idx2 = input.indexOf(replace);	
    
    //If not found, return
    if(idx2 < 0)
        return input;

    int idx1 = 0;
    // Starting capacity is the input length when the result cannot grow, and twice that when it
    // might.
    StringBuilder sb = new StringBuilder(replaceLength > replacement.length() ? input.length() : (input.length() * 2));

    do
    {
        sb.append(input, idx1, idx2);
        sb.append(replacement);

        idx1 = idx2 + replaceLength;
        // After the first match idx1 is at least 1, so any later hit is above 0, and the test ends
        // the loop only when indexOf returns -1.
        idx2 = input.indexOf(replace, idx1);

    } while (idx2 > 0);

    // Copies the tail after the last match.
    sb.append(input, idx1, input.length());
    
    return sb.toString();
}
    
/**
 * Takes metadata the caller already fetched; element i-1 holds the type of column i.
 */
public static int[] getResultMetaDataColumnTypes(ResultSetMetaData rsMeta)
{
    try
    {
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

/**
 * Errors surface here as plain RuntimeException.
 */
static List<String> getResultSetColumnNames(ResultSetMetaData rsMeta)
{
    try
    {
        int colCount = rsMeta.getColumnCount();
        List<String> colNames = new ArrayList<>(colCount);

        for(int i = 1; i <= colCount; i++)
        {	
            colNames.add(rsMeta.getColumnName(i));
        }

        return colNames;
    }
    catch (SQLException e)
    {
        throw new RuntimeException("Unable to get column header from ResultSetMetaData", e);
    }
}

/**
 * Writes a prebuilt header line as it stands, then flushes.
 */
static void writeHeader(String header, Writer writer) throws IOException
{
    writer.write(header);
    writer.write("\n");
    writer.flush();	
}
    
/**
 * Names are joined with commas, unquoted and unescaped, followed by a newline and a flush.
 */
static void writeHeader(List<String> columns, Writer writer) throws IOException
{  
    int colCount = columns.size();
    int colCountMinusOne = colCount - 1;
    
    for(int i = 0; i < colCount; i++)
    {	
        writer.write(columns.get(i));
        
        if(i < colCountMinusOne)
            writer.write(",");
    }
    
    writer.write("\n");
    writer.flush();
}

/**
 * Writes every result set column and reads each type from metadata on each row; every field is
 * quoted and the line ends with a newline.
 */
static void writeRow(ResultSetMetaData rsMeta, ResultSet rs, Writer writer, StringBuilder sb, SimpleDateFormat datefmt, SimpleDateFormat dateOnlyfmt, DecimalFormat decfmt) throws SQLException, IOException
{
    int colCount = rsMeta.getColumnCount();
    
    for(int i = 1; i <= colCount; i++)
    {	
        sb.append("\"");
        putColumnValue(rs, rsMeta.getColumnType(i), i, datefmt, dateOnlyfmt, decfmt, sb);
        sb.append("\"");

        if(i < colCount)
            sb.append(",");
        else
            sb.append("\n");	
    }
    
    writer.write(sb.toString());
    sb.setLength(0);
}

    /**
     * Writes one field per extract column and takes types from a precomputed array; rsColIndex is
     * zero-based, so adding 1 gives the JDBC index.
     */
    static void writeRow(int[] extractColsIndex, int[] rsMetaColTypes, ResultSet rs, Writer writer, StringBuilder sb, SimpleDateFormat datefmt, SimpleDateFormat dateOnlyfmt, DecimalFormat decfmt) throws SQLException, IOException
    {
        int colCount = extractColsIndex.length;
        int colCountMinusOne = colCount -1;
        int rsColIndex = -1;  
        
        for(int i = 0; i < colCount; i++)
        {
            sb.append("\"");
            
            // missing columns (index -1) are written as empty values
            if(extractColsIndex[i] > -1)
            { 
                rsColIndex = extractColsIndex[i];
                putColumnValue(rs, rsMetaColTypes[rsColIndex], rsColIndex +1, datefmt, dateOnlyfmt, decfmt, sb);
            }

            sb.append("\"");

            if(i < colCountMinusOne)
                sb.append(",");
            else
                sb.append("\n");
        }
        
        // The row reaches the writer in one call, then the buffer is reset for the next row.
        writer.write(sb.toString());
        sb.setLength(0);
    }
}
