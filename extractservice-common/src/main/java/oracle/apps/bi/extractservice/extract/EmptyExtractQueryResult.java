/*
 * Gives extractors a query result with no rows: an empty ResultSet, and no missing data store or
 * columns reported.
 */
package oracle.apps.bi.extractservice.extract;

import java.sql.ResultSet;
import java.util.Set;

import oracle.apps.bi.extractservice.extract.resultset.EmptyResultSet;
import oracle.apps.bi.extractservice.util.ExtractUtil;

public class EmptyExtractQueryResult implements ExtractQueryResult {

  EmptyResultSet emptyResultSet = new EmptyResultSet();

  @Override
  public ResultSet getResultSet() {
    return emptyResultSet;
  }

  @Override
  public boolean isMissingDataStore() {
    return false;
  }

  @Override
  public boolean isMissingAllColumns() {
    return false;
  }

  @Override
  public boolean hasMissingColumns() {
    return false;
  }

  @Override
  public Set<String> getMissingColumns() {
    // Returns null rather than an empty set; hasMissingColumns is false, so callers that check it
    // first skip this call.
    return null;
  }

  @Override
  public void close() {
    // Frees its empty result set, so this instance should not be reused.
    ExtractUtil.free(emptyResultSet);
  }
}
