/*
 * Wraps a DataStore definition in the working view an extraction run uses. The constructor
 * converts its extract dates and sorts its columns into order, key, date, conversion, option and
 * alias collections. The has and is methods then combine those fields into the decisions an
 * extractor needs: whether any filter applies, whether the run is incremental, and which flashback
 * or stream path handles a DELETE_ data store. Most fields stay mutable through setters, and the
 * no-argument constructor leaves every field unset, which the null-checking has and nullSafe
 * methods tolerate. Lists of error and oversized files collect output problems during a run.
 */
package oracle.apps.bi.extractservice.extract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.apps.bi.extractservice.extract.dataExtract.TaskExecutionSummary;
import oracle.apps.bi.extractservice.model.ColumnOption;
import oracle.apps.bi.extractservice.model.DataStore;
import oracle.apps.bi.extractservice.model.DataStoreColumn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractDataStore {
  /**
   * Name prefix, matched case-insensitively, that marks a data store as carrying deleted rows for
   * the flashback and stream checks below.
   */
  public static final String DELETE_PREFIX = "DELETE_";
  private DataStore dataStore;
  private String name;
  private String fileName;
  private String filters;

  /**
   * Names of populated columns in definition order; aliasColumns holds their headers at the same
   * positions.
   */
  private List<String> columnOrder;
  private List<String> creationDateColumns;

  private List<String> lastUpdateColumns;
  private List<String> effectiveStartDateColumns;
  private Map<String, String> columnToConversionMap;
  private Map<String, Boolean> columnExtensionMap;
  private Map<String, String> columnAliasMap;
  private Map<String, String> columnToDataTypeMap;
  private Map<String, String> columnToOptionMap;
  /**
   * Output headers parallel to columnOrder: entry i is the header for column i, or the column name
   * when the column has no header.
   */
  private List<String> aliasColumns;

  private List<String> pkColumns;
  private String query;

  /**
   * Set by the constructor in yyyy-MM-dd HH:mm:ss form; stays null when the source value is absent
   * or fails to parse, and then isIncrementalExtract and the flashback incremental checks report
   * false.
   */
  private String lastExtractDate;
  /**
   * Same format and null rule as lastExtractDate; it only yields a filter together with creation
   * date columns.
   */
  private String initialExtractDate;
  private int groupNumber;
  private int groupItemPriority;
  private TaskExecutionSummary taskExecutionSummary;
  private boolean chunkExtractParallel;

  private boolean isLogicalDataStore;

  private String sourceTableName;
  // for Write file error


  private List<String> errorFiles;

    public List<String> getErrorFiles() {
        return errorFiles;
    }

    public void setErrorFiles(List<String> errorFiles) {
        this.errorFiles = errorFiles;
    }

    public List<String> getFilesExceedingSizeLimit() {
        return filesExceedingSizeLimit;
    }

    public void setFilesExceedingSizeLimit(List<String> filesExceedingSizeLimit) {
        this.filesExceedingSizeLimit = filesExceedingSizeLimit;
    }

    /**
     * Creates the list on first use, so getFilesExceedingSizeLimit returns null until a name is
     * added or a list is set; duplicate names are kept.
     */
    public void addFileExceedingSizeLimit(String fileName) {
        if (filesExceedingSizeLimit == null) {
            filesExceedingSizeLimit = new ArrayList<>();
        }
        filesExceedingSizeLimit.add(fileName);
    }

    private List<String> filesExceedingSizeLimit;

  private static final Logger logger = LoggerFactory.getLogger(ExtractDataStore.class);

  /**
   * Columns are copied into new collections here, so later changes to the DataStore's column list
   * do not reach the derived lists and maps.
   */
  public ExtractDataStore(final DataStore ds) {
    this.dataStore = ds;
    // Fresh formatter instances on every construction, because SimpleDateFormat keeps mutable
    // parse state and must not be shared across threads.
    SimpleDateFormat fromDateFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    SimpleDateFormat toDateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Turns text of the form yyyy-MM-dd'T'HH:mm:ss.SSS into yyyy-MM-dd HH:mm:ss, dropping the T
    // separator and the milliseconds; on a parse error only a warning is logged and the field
    // stays null.
    if (ds.hasInitialExtractDate()) {
            try {
                Date date = fromDateFmt.parse(ds.getInitialExtractDate());
                this.initialExtractDate = toDateFmt.format(date);
            } catch (ParseException e) {
                logger.warn("Error parsing InitialExtractDate: {}", e.getMessage(), e);
            }
    }
    // If this parse fails, lastExtractDate stays null, so the isFull...ForDeleted checks can
    // return true and the incremental checks return false.
    if (ds.hasLastExtractDate()) {
            try {
                Date date = fromDateFmt.parse(ds.getLastExtractDate());
                this.lastExtractDate = toDateFmt.format(date);
            } catch (ParseException e) {
                logger.warn("Error parsing LastExtractDate: {}", e.getMessage(), e);
            }
    }
    this.name = ds.getName();
    this.fileName = ds.getFileName();
    this.filters = ds.getFilters();
    this.query = ds.getQuery();
    this.groupNumber = ds.getGroupNumber();
    this.groupItemPriority = ds.getGroupItemPriority();
    this.isLogicalDataStore = ds.isLogicalDataStore();
    this.sourceTableName = ds.getSourceTableName();

    // Each list and map below is built fresh, so two ExtractDataStore instances made from one
    // DataStore never share collections.
    List<String> columnHeaders = new ArrayList<String>();
    List<String> columnNames = new ArrayList<String>();
    List<String> lastUpdateDateCols = new ArrayList<String>();
    List<String> pkCols = new ArrayList<String>();
    List<String> effectiveStartDateCols = new ArrayList<String>(0);
    List<String> creationDateCols = new ArrayList<String>(0);
    Map<String, String> columnToConversionMap = new HashMap<String, String>();
    Map<String, String> columnToOptionMap = new HashMap<String, String>();
    Map<String, String> columnAliasMap = new HashMap<String, String>();
    this.columnToDataTypeMap = new HashMap<String, String>();
    // With a null or empty column list, every collection is left empty but non-null, so
    // hasColumnOrder and the other has checks return false.
    if (ds.getColumns() != null && !ds.getColumns().isEmpty()) {
      for (final DataStoreColumn col : ds.getColumns()) {
        final String colName = col.getName();
        // A column with no header uses its own name, so a column AMOUNT without a header yields
        // AMOUNT in both columnOrder and aliasColumns.
        final String colHeader = col.hasColumnHeader() ? col.getColumnHeader() : colName;
        // Only populated columns reach the output order; the key, date, conversion and other
        // collections below take every column regardless of this flag.
        if (col.isIsPopulate()) {
          columnNames.add(colName);
          columnHeaders.add(colHeader);
        }

        if (col.isIsLastUpdateDate()) {
          lastUpdateDateCols.add(colName);
        }

        if (col.isIsPrimaryKey()) {
          pkCols.add(colName);
        }

        if (col.isIsEffStartDate()) {
          effectiveStartDateCols.add(colName);
        }

        if (col.isIsCreationDate()) {
          creationDateCols.add(colName);
        }

        // Empty conversion strings are skipped, so only columns with a non-empty conversion appear
        // in the map.
        if (col.getConversion() != null && col.getConversion().length() > 0) {
          columnToConversionMap.put(colName, col.getConversion());
        }

        // Data types go straight into the field rather than through a local map and a setter; the
        // result is the same.
        if (col.getDataType() != null) {
          this.columnToDataTypeMap.put(colName, col.getDataType());
        }

        // Only the option value is stored, and each put replaces the previous one, so a column
        // with several options keeps the value of the last.
        if (col.getColumnOption() != null) {
          for (ColumnOption columnOption : col.getColumnOption()) {
            columnToOptionMap.put(colName, columnOption.getOptionValue());
          }
        }

        if (col.getAlias() != null) {
          columnAliasMap.put(colName, col.getAlias());
        }
      }
    }

    // The setters store these references directly, so the lists built above become the instance's
    // state.
    setColumnOrder(columnNames);
    setAliasColumns(columnHeaders);
    setLastUpdateColumns(lastUpdateDateCols);
    setPkColumns(pkCols);
    setEffectiveStartDateColumns(effectiveStartDateCols);
    setCreationDateColumns(creationDateCols);
    setColumnToConversionMap(columnToConversionMap);

    setColumnToOptionMap(columnToOptionMap);
    setColumnAliasMap(columnAliasMap);
    // Extension flags start empty; nothing in this constructor sets them.
    setColumnExtensionMap(new HashMap<String, Boolean>());
  }

  /**
   * Null and "" both count as no filter, but whitespace-only text counts as a filter because it is
   * not trimmed.
   */
  public boolean hasFilters() {
    return this.filters != null && this.filters.length() > 0;
  }

  /**
   * Unlike hasFilters, an empty query string still counts as present.
   */
  public boolean hasQuery() {
    return this.query != null;
  }

  public boolean hasColumnOrder() {
    return this.columnOrder != null && !this.columnOrder.isEmpty();
  }

  public boolean hasLastUpdateColumns() {
    return this.lastUpdateColumns != null && !this.lastUpdateColumns.isEmpty();
  }

  public boolean hasPkColumns() {
    return this.pkColumns != null && !this.pkColumns.isEmpty();
  }

  public boolean hasEffectiveStartDateColumns() {
    return this.effectiveStartDateColumns != null && !this.effectiveStartDateColumns.isEmpty();
  }

  public boolean hasCreationDateColumns() {
    return this.creationDateColumns != null && !this.creationDateColumns.isEmpty();
  }

  public Map<String, String> nullSafeColumnToConversionMap() {
    return this.columnToConversionMap != null ? this.columnToConversionMap : Collections.emptyMap();
  }

  public Map<String, String> nullSafeColumnAliasMap() {
    return this.columnAliasMap != null ? this.columnAliasMap : Collections.emptyMap();
  }

  /**
   * Both parts are needed: an initial date with no creation date column, or the reverse, yields no
   * initial filter.
   */
  public boolean hasInitialExtractFilter() {
    return this.hasInitialExtractDate() && this.hasCreationDateColumns();
  }

  /**
   * Trims before checking, so a date made only of spaces counts as absent.
   */
  public boolean hasInitialExtractDate() {
    return this.initialExtractDate != null && !this.initialExtractDate.trim().isEmpty();
  }

  /**
   * For example, with no filter text and no initial date, but with a last extract date and one
   * last update column, this returns true through the incremental check.
   */
  public boolean hasAnyFilter() {
    return this.hasFilters() || this.hasInitialExtractFilter() || this.isIncrementalExtract();
  }

  /**
   * Tests only for null, so an empty last extract date still counts here, while hasLastExtractDate
   * treats it as absent.
   */
  public boolean isIncrementalExtract() {
    return this.lastExtractDate != null && this.hasLastUpdateColumns();
  }


  /**
   * Needs no last update columns, unlike isIncrementalExtract; the DataStore's flashback flag
   * takes their place.
   */
  public boolean isFlashbackIncrementalExtract() {
    return this.lastExtractDate != null && this.dataStore.getIsFlashbackIncremental();
  }

  /**
   * The name comes from the wrapped DataStore, not from the name field, so setName does not change
   * this result; delete_orders and DELETE_ORDERS both match.
   */
  public boolean isFlashbackIncrementalExtractForDeleted() {
    return this.lastExtractDate != null && this.dataStore.getIsFlashbackIncremental()
      && this.dataStore.getName().toUpperCase().startsWith(DELETE_PREFIX);
  }

  /**
   * Full-extract counterpart of the check above: same flag and prefix, but true only while
   * lastExtractDate is null.
   */
  public boolean isFlashbackFullExtractForDeleted() {
    return this.lastExtractDate == null && this.dataStore.getIsFlashbackIncremental()
      && this.dataStore.getName().toUpperCase().startsWith(DELETE_PREFIX);
  }

  /**
   * Mirrors isFlashbackFullExtractForDeleted, with the stream flag in place of the flashback flag.
   */
  public boolean isStreamFullExtractForDeleted() {
    return this.lastExtractDate == null && this.dataStore.getIsStreamIncremental()
      && this.dataStore.getName().toUpperCase().startsWith(DELETE_PREFIX);
  }


  /**
   * Ignores the extract date, so it is true in both the incremental and the full case of the two
   * flashback delete checks.
   */
  public boolean isFlashbackExtractForDeleted() {
    return this.dataStore.getIsFlashbackIncremental() && this.dataStore.getName().toUpperCase().startsWith(DELETE_PREFIX);
  }

  public boolean isStreamExtractForDeleted() {
    return this.dataStore.getIsStreamIncremental() && this.dataStore.getName().toUpperCase().startsWith(DELETE_PREFIX);
  }

  public Map<String, String> getColumnToDataTypeMap() {
    return columnToDataTypeMap;
  }

  public void setColumnToDataTypeMap(final Map<String, String> columnToDataTypeMap) {
    this.columnToDataTypeMap = columnToDataTypeMap;
  }

  public Map<String, Boolean> nullSafeColumnExtensionMap() {
    return this.columnExtensionMap != null ? this.columnExtensionMap : Collections.emptyMap();
  }

  public Map<String, String> getColumnToOptionMap() {
    return columnToOptionMap;
  }

  public void setColumnToOptionMap(final Map<String, String> columnToOptionMap) {
    this.columnToOptionMap = columnToOptionMap;
  }

  /**
   * Safe to return an empty map when the column to option map is null
   *
   * @return a map of object columns to column options
   */
  public Map<String, String> nullSafeColumnOptionMap() {
    return this.columnToOptionMap != null ? this.columnToOptionMap : Collections.emptyMap();
  }

  public boolean hasLastExtractDate() {
    return lastExtractDate != null && !lastExtractDate.isEmpty();
  }

  /**
   * Relies on columnOrder being set, which the DataStore constructor always does; a bypass data
   * store with no populated columns returns false.
   */
  public boolean isBypassSource() {
    return getDataStore().isBypassSource() && !getColumnOrder().isEmpty();
  }

  public boolean isSMDDataStore() {
    return getDataStore().isSMDDataStore();
  }

  //todo use optional
  public boolean hasTaskExecutionSummary() {
    return this.taskExecutionSummary != null;
  }

  /**
   * Uses hasLastExtractDate, so here an empty date string counts as absent, unlike in
   * isIncrementalExtract.
   */
  public boolean isRowScnIncrementalExtract(){
    return hasLastExtractDate() && dataStore.getIsRowScnIncremental();
  }

  public boolean isStreamIncrementalExtract(){
    return hasLastExtractDate() && dataStore.getIsStreamIncremental();
  }

  //Should chunk extract use parallel processing
  public boolean isChunkExtractParallel() {
    return chunkExtractParallel;
  }
  public void setChunkExtractParallel(boolean chunkExtractParallel) {
    this.chunkExtractParallel = chunkExtractParallel;
  }

  //Logical Data Store
  public boolean isLogicalDataStore() {
    return isLogicalDataStore;
  }
  public void setLogicalDataStore(boolean logicalDataStore) {
    isLogicalDataStore = logicalDataStore;
  }

  public String getSourceTableName() {
    return sourceTableName;
  }
  public void setSourceTableName(String sourceTableName) {
    this.sourceTableName = sourceTableName;
  }

  @Override
  public String toString() {
    // Builds the text through the getters and includes the whole wrapped DataStore and its query,
    // so log lines that use it can be long.
    return "ExtractDataStore(dataStore=" + this.getDataStore() + ", name=" + this.getName() + ", fileName=" + this.getFileName() + ", filters=" + this.getFilters() + ", columnOrder=" + this.getColumnOrder() + ", creationDateColumns=" + this.getCreationDateColumns() + ", lastUpdateColumns=" + this.getLastUpdateColumns() + ", effectiveStartDateColumns=" + this.getEffectiveStartDateColumns() + ", columnToConversionMap=" + this.getColumnToConversionMap() + ", columnExtensionMap=" + this.getColumnExtensionMap() + ", columnAliasMap=" + this.getColumnAliasMap() + ", columnToDataTypeMap=" + this.getColumnToDataTypeMap() + ", columnToOptionMap=" + this.getColumnToOptionMap() + ", aliasColumns=" + this.getAliasColumns() + ", pkColumns=" + this.getPkColumns() + ", query=" + this.getQuery() + ", lastExtractDate=" + this.getLastExtractDate() + ", initialExtractDate=" + this.getInitialExtractDate() + ", groupNumber=" + this.getGroupNumber() + ", groupItemPriority=" + this.getGroupItemPriority() + ", taskExecutionSummary=" + this.getTaskExecutionSummary() + ", chunkExtractParallel=" + this.isChunkExtractParallel() + ", isLogicalDataStore=" + this.isLogicalDataStore() + ", sourceTableName=" + this.getSourceTableName() + ", errorFiles=" + this.getErrorFiles() + ", filesExceedingSizeLimit=" + this.getFilesExceedingSizeLimit() + ")";
  }

  public DataStore getDataStore() {
    return this.dataStore;
  }

  public String getName() {
    return this.name;
  }

  public String getFileName() {
    return this.fileName;
  }

  public String getFilters() {
    return this.filters;
  }

  public List<String> getColumnOrder() {
    return this.columnOrder;
  }

  public List<String> getCreationDateColumns() {
    return this.creationDateColumns;
  }

  public List<String> getLastUpdateColumns() {
    return this.lastUpdateColumns;
  }

  public List<String> getEffectiveStartDateColumns() {
    return this.effectiveStartDateColumns;
  }

  public Map<String, String> getColumnToConversionMap() {
    return this.columnToConversionMap;
  }

  public Map<String, Boolean> getColumnExtensionMap() {
    return this.columnExtensionMap;
  }

  public Map<String, String> getColumnAliasMap() {
    return this.columnAliasMap;
  }

  public List<String> getAliasColumns() {
    return this.aliasColumns;
  }

  public List<String> getPkColumns() {
    return this.pkColumns;
  }

  public String getQuery() {
    return this.query;
  }

  public String getLastExtractDate() {
    return this.lastExtractDate;
  }

  public String getInitialExtractDate() {
    return this.initialExtractDate;
  }

  public int getGroupNumber() {
    return this.groupNumber;
  }

  public int getGroupItemPriority() {
    return this.groupItemPriority;
  }

  public TaskExecutionSummary getTaskExecutionSummary() {
    return this.taskExecutionSummary;
  }

  public void setDataStore(final DataStore dataStore) {
    this.dataStore = dataStore;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setFileName(final String fileName) {
    this.fileName = fileName;
  }

  public void setFilters(final String filters) {
    this.filters = filters;
  }

  public void setColumnOrder(final List<String> columnOrder) {
    this.columnOrder = columnOrder;
  }

  public void setCreationDateColumns(final List<String> creationDateColumns) {
    this.creationDateColumns = creationDateColumns;
  }

  public void setLastUpdateColumns(final List<String> lastUpdateColumns) {
    this.lastUpdateColumns = lastUpdateColumns;
  }

  public void setEffectiveStartDateColumns(final List<String> effectiveStartDateColumns) {
    this.effectiveStartDateColumns = effectiveStartDateColumns;
  }

  public void setColumnToConversionMap(final Map<String, String> columnToConversionMap) {
    this.columnToConversionMap = columnToConversionMap;
  }

  public void setColumnExtensionMap(final Map<String, Boolean> columnExtensionMap) {
    this.columnExtensionMap = columnExtensionMap;
  }

  public void setColumnAliasMap(final Map<String, String> columnAliasMap) {
    this.columnAliasMap = columnAliasMap;
  }

  public void setAliasColumns(final List<String> aliasColumns) {
    this.aliasColumns = aliasColumns;
  }

  public void setPkColumns(final List<String> pkColumns) {
    this.pkColumns = pkColumns;
  }

  public void setQuery(final String query) {
    this.query = query;
  }

  public void setLastExtractDate(final String lastExtractDate) {
    this.lastExtractDate = lastExtractDate;
  }

  public void setInitialExtractDate(final String initialExtractDate) {
    this.initialExtractDate = initialExtractDate;
  }

  public void setGroupNumber(final int groupNumber) {
    this.groupNumber = groupNumber;
  }

  public void setGroupItemPriority(final int groupItemPriority) {
    this.groupItemPriority = groupItemPriority;
  }

  public void setTaskExecutionSummary(final TaskExecutionSummary taskExecutionSummary) {
    this.taskExecutionSummary = taskExecutionSummary;
  }

  /**
   * Leaves every field at its default: null references, zero group values and false flags; checks
   * that read getDataStore, such as isBypassSource, need a DataStore set first.
   */
  public ExtractDataStore() {
  }
}
