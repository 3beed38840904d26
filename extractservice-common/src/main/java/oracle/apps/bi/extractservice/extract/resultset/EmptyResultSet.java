package oracle.apps.bi.extractservice.extract.resultset;

/**
 * Result set that adds nothing to the AbstractResultSet behaviour.
 */

public class EmptyResultSet extends AbstractResultSet {

}
