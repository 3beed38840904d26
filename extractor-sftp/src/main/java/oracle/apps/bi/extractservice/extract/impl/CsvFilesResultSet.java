/*
 * Reads rows on demand: each call to next takes the next record of the open file, and when that
 * file runs out it closes it, opens the next file and rebuilds the header map. The getters look up
 * the requested column in the current file's header map, so the column list given at construction
 * decides what callers see, whatever each file holds. The typed getters parse the text that
 * getString returns, and every read sets the flag that wasNull reports. close releases the file
 * that is still open. readHeaders and typeOf are static helpers for choosing and typing the
 * columns before construction.
 */
package oracle.apps.bi.extractservice.extract.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.sql.rowset.RowSetMetaDataImpl;

import oracle.apps.bi.extractservice.extract.resultset.AbstractResultSet;
import oracle.apps.bi.extractservice.extract.util.ExtractorUtil;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * The rows of local CSV files (plain or gzip), each with its header line, read one file after the
 * other. Columns are found in each file's header by name, case aside; a column a file lacks reads
 * as null in that file's rows, and an empty value reads as null.
 */
public class CsvFilesResultSet extends AbstractResultSet {

	/**
	 * The first record is the header and is not returned as a row, and header names are matched
	 * without regard to case; open, and so readHeaders and the callers of open, all parse with
	 * this format.
	 */
	static final CSVFormat FORMAT = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true)
			.setIgnoreHeaderCase(true).get();

	private final List<String> columns;
	private final int[] columnTypes;
	/**
	 * Only the iterator is kept, so the files are read once, in list order; a second pass needs a
	 * new instance.
	 */
	private final Iterator<String> files;
	private CSVParser parser;
	private Iterator<CSVRecord> records;
	/**
	 * Rebuilt for each file; keys are trimmed and upper-cased, so getString's upper-cased lookup
	 * finds a header written as " id ".
	 */
	private Map<String, Integer> header;
	/**
	 * Null before the first next and after the last, which makes the getters fail with "No current
	 * row".
	 */
	private CSVRecord record;
	/**
	 * Set by every getString call, including those made inside the typed getters.
	 */
	private boolean lastNull;

	/**
	 * @param columnTypes java.sql.Types of the columns, in their order
	 */
	public CsvFilesResultSet(List<String> files, List<String> columns, int[] columnTypes) {
		this.files = files.iterator();
		this.columns = columns;
		this.columnTypes = columnTypes;
	}

	/**
	 * A name ending in .gz is unzipped first, and text is decoded as UTF-8; the caller must close
	 * the returned parser.
	 */
	static CSVParser open(String file) throws IOException {
		InputStream in = new FileInputStream(file);
		if (file.endsWith(".gz")) {
			in = new GZIPInputStream(in);
		}
		Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
		return FORMAT.parse(reader);
	}

	@Override
	public boolean next() throws SQLException {
		try {
			// Loops so that a file with a header but no rows is closed and skipped in the same
			// call, and the next file is opened.
			while (records == null || !records.hasNext()) {
				// Closing first keeps at most one file open at a time.
				closeParser();
				if (!files.hasNext()) {
					record = null;
					return false;
				}
				parser = open(files.next());
				header = new LinkedHashMap<>();
				if (parser.getHeaderMap() != null) {
					parser.getHeaderMap().forEach((name, index) -> header.put(name.trim().toUpperCase(), index));
				}
				records = parser.iterator();
			}
			record = records.next();
			return true;
		} catch (IOException | RuntimeException e) {
			throw new SQLException("Unable to read data file", e);
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Built from the requested columns and types, not from any file's header.
		RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
		meta.setColumnCount(columns.size());
		for (int i = 1; i <= columns.size(); i++) {
			meta.setColumnName(i, columns.get(i - 1));
			meta.setColumnLabel(i, columns.get(i - 1));
			meta.setColumnType(i, columnTypes[i - 1]);
		}
		return meta;
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equalsIgnoreCase(columnLabel)) {
				return i + 1;
			}
		}
		return super.findColumn(columnLabel);
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		if (record == null) {
			throw new SQLException("No current row");
		}
		if (columnIndex < 1 || columnIndex > columns.size()) {
			throw new SQLException("No column " + columnIndex);
		}
		// A column missing from this file, or a short row whose index is past its end, gives null.
		Integer index = header.get(columns.get(columnIndex - 1).toUpperCase());
		String value = index != null && index < record.size() ? record.get(index) : null;
		// An empty field counts as null: in "3,,x" the second column reads null, and wasNull is
		// true.
		lastNull = value == null || value.isEmpty();
		return lastNull ? null : value;
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		// Null gives 0, following the JDBC convention; check wasNull to tell the two apart.
		return value == null ? 0 : parse(value, columnIndex, () -> Integer.parseInt(value.trim()));
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		return value == null ? 0 : parse(value, columnIndex, () -> Double.parseDouble(value.trim()));
	}

	/**
	 * Reads yyyy-mm-dd, with a time of day after a space or a T where given.
	 */
	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		if (value == null) {
			return null;
		}
		// Example: "2024-01-03" is 10 characters long, so it becomes "2024-01-03 00:00:00", and
		// "2024-01-02T10:00:00" becomes "2024-01-02 10:00:00".
		String text = value.trim().replace('T', ' ');
		return parse(value, columnIndex, () -> Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text));
	}

	private interface Parse<T> {
		T get();
	}

	/**
	 * NumberFormatException is an IllegalArgumentException, so a bad number or a bad timestamp
	 * both end here, with the column name and the raw value in the message.
	 */
	private <T> T parse(String value, int columnIndex, Parse<T> parse) throws SQLException {
		try {
			return parse.get();
		} catch (IllegalArgumentException e) {
			throw new SQLException("Column " + columns.get(columnIndex - 1) + ": unreadable value " + value, e);
		}
	}

	@Override
	public boolean wasNull() throws SQLException {
		return lastNull;
	}

	@Override
	public void close() throws SQLException {
		closeParser();
		super.close();
	}

	private void closeParser() throws SQLException {
		if (parser != null) {
			try {
				parser.close();
			} catch (IOException e) {
				throw new SQLException(e);
			}
			// Cleared so that a second close, or the next loop in next, does not close the same
			// parser again.
			parser = null;
		}
	}

	/**
	 * The header names of the files, in the order they first appear.
	 */
	static List<String> readHeaders(List<String> files) throws IOException {
		List<String> names = new ArrayList<>();
		for (String file : files) {
			try (CSVParser csv = open(file)) {
				for (String name : csv.getHeaderNames()) {
					// Names that differ only in case are kept once, in the spelling seen first:
					// "ID" followed later by "id" yields only "ID".
					if (names.stream().noneMatch(name.trim()::equalsIgnoreCase)) {
						names.add(name.trim());
					}
				}
			}
		}
		return names;
	}

	static int typeOf(String dataType) {
		// A null or unknown type name falls back to VARCHAR.
		Integer type = dataType == null ? null : ExtractorUtil.typeNameToTypeCode.get(dataType.toUpperCase());
		return type == null ? Types.VARCHAR : type;
	}
}
