/*
 * Builds file names from the prefix, a hyphen and a formatted time. The calendar is kept as state,
 * so each call moves at least one second past the previous one.
 */
package oracle.apps.bi.extractservice.extract.datahandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataFileNameHandler implements FileNameHandler
{	
	String filePrefixName;
	SimpleDateFormat fileNameDateFmt;
	Calendar calendar;
	
	public DataFileNameHandler(String filePrefixName, Calendar calendar, SimpleDateFormat fileNameDateFmt)
	{
		this.filePrefixName = filePrefixName;
		this.calendar = calendar;
		this.fileNameDateFmt = fileNameDateFmt;
	}
	
	@Override
	public String newFileName()
	{
		Date now = new Date();

		// Jumps to the current time only once it has passed the last issued time; two calls at
		// instant T give T+1s and then T+2s, so names differ whenever the format shows seconds.
		if(now.after(calendar.getTime()))
			calendar.setTime(now);
		
		calendar.add(Calendar.SECOND, 1);
		
		return filePrefixName + "-" + fileNameDateFmt.format(calendar.getTime());
	}
}
