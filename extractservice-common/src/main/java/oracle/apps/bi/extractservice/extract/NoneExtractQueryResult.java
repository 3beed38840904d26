/*
 * Implements ExtractQueryResult with fixed answers, so a caller gets a non-null result in which
 * every check is false.
 */
package oracle.apps.bi.extractservice.extract;

import java.sql.ResultSet;
import java.util.Set;

/**
 * Empty query result: carries no result set and reports nothing as missing.
 */
public class NoneExtractQueryResult implements ExtractQueryResult {

    @Override
    public ResultSet getResultSet() {
        // Callers must null-check this before reading rows.
        return null;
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
        // Returns null rather than an empty set, so iterating it without a check throws
        // NullPointerException.
        return null;
    }

    @Override
    public void close() {
    }

}
