/*
 * Query outcome holding the rows and what the data store lacked; close it when done, for example
 * with try-with-resources.
 */
package oracle.apps.bi.extractservice.extract;

import java.sql.ResultSet;
import java.util.Set;

public interface ExtractQueryResult extends AutoCloseable {
  ResultSet getResultSet();

  boolean isMissingDataStore();
  boolean isMissingAllColumns();
  boolean hasMissingColumns();
  Set<String> getMissingColumns();
}
