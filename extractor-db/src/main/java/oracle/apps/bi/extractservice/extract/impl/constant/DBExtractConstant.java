/*
 * Holds property keys, SQL fragments and Oracle data-dictionary queries used to build DB extract
 * statements. The metadata queries filter on the literal SCHEMA_PREFIX_PLACEHOLDER, which has to
 * be replaced with the upper-case schema name before running, since UPPER(owner) is compared
 * against that text. Each synonym query returns the same columns as its table counterpart, so the
 * two can be joined with STR_UNION. The flashback fragments are pieces meant for concatenation
 * into a larger statement rather than complete SQL.
 */
package oracle.apps.bi.extractservice.extract.impl.constant;

import java.util.Map;

public class DBExtractConstant {

    public static final String LAST_UPDATED_DATE_PATTERN = "LUD_PATTERN";

    public static final String INITIAL_CREATION_DATE_PATTERN = "IED_PATTERN";

    /**
     * Oracle flashback version query clause spanning every SCN; the surrounding spaces let it be
     * appended straight after a table name.
     */
    public static final String VERSIONS_BETWEEN_CLAUSE = " VERSIONS BETWEEN SCN MINVALUE AND MAXVALUE ";

    /**
     * Ends inside TO_TIMESTAMP(' so the text that follows must supply the timestamp, a closing
     * quote, a format such as ORACLE_TIMESTAMP_FORMAT and both closing parentheses.
     */
    public static final String VERSIONS_STARTSCN_TIMESTAMP_FILTER =
            "VERSIONS_STARTSCN IS NOT NULL AND VERSIONS_STARTSCN  >= timestamp_to_scn(TO_TIMESTAMP('";

    /**
     * Carries its own single quotes and uses hh24, so timestamps are read on a 24-hour clock.
     */
    public static final String ORACLE_TIMESTAMP_FORMAT = "'yyyy-mm-dd hh24:mi:ss'";

    /**
     * MessageFormat pattern; {0} receives the names of the missing version columns.
     */
    public static final String FLASHBACK_VERSIONS_COLUMNS_MISSING_ERROR_MSG =
            "Version columns: {0} required for Flashback version Query missing";

    public static final String STREAM_INCREMENTAL_VERSIONS_COLUMNS_MISSING_ERROR_MSG =
            "Version columns: {0} required for Stream Incremental enabled datastore missing";

    /**
     * In MessageFormat doubled single quotes print as one literal quote, so formatting with "D"
     * yields VERSIONS_OPERATION = 'D' with a trailing space.
     */
    public static final String VERSIONS_OPERATION_FORMAT = "VERSIONS_OPERATION = ''{0}'' ";

    public static final String DELETE_OPERATION = "D";

    /**
     * Has only a trailing space, unlike AND, so it fits after a fragment that already ends in a
     * space, such as the formatted operation filter.
     */
    public static final String OR = "OR ";

    /**
     * Immutable map of the pseudo-columns a flashback version query needs, each mapped to true.
     */
    public static final Map<String,Boolean> DEFAULT_FLASHBACK_VERSION_COLUMN_MAP = Map.of("VERSIONS_STARTSCN",true,"VERSIONS_OPERATION",true);

    /**
     * Immutable map of the operation type and timestamp columns a stream-incremental datastore
     * needs, each mapped to true.
     */
    public static final Map<String,Boolean> DEFAULT_STREAM_INCR_VERSION_COLUMN_MAP = Map.of("OP_TYPE",true,"OP_TS",true);

    public static final String All_COLUMNS_PATTERN = "t.*";

    /**
     * The SQL comment travels inside the query text, labelling the statement where the database
     * shows it.
     */
    public static final String SELECT_CLAUSE = "SELECT /* Scheduled OAX query for DB */ ";

    public static final String WHERE = " WHERE ";

    public static final String AND = " AND ";

    public static final String TO_DATE_WITH_BRACKET = "to_date('";

    public static final String USER_TAB_COL_LINKS_ORDER_BY = " ORDER BY TABLE_NAME";

    public static final String ORA_ROWSCN = "ora_rowscn";

    public static final String TIMESTAMP_TO_SCN = "timestamp_to_scn";

    public static final String STR_SCHEMA_PREFIX = "SCHEMA_PREFIX";

    public static final String STR_DATASTORE_PATTERN = "DATASTORE_PATTERN";

    /**
     * Inlined into the label CASE, so only tables and views get a comment as their label.
     */
    private static final String STR_TABLE_VIEW = "'TABLE', 'VIEW'";

    /**
     * Inlined into the object-type filter, so synonyms are listed as datastores as well.
     */
    private static final String STR_TABLE_VIEW_SYNONYM = "'TABLE', 'VIEW', 'SYNONYM'";

    /**
     * The %s slots are filled once at class load: the first with the table and view list, the
     * second with the table, view and synonym list, so a synonym row has a null label.
     */
    public static final String ALL_OBJECT_QUERY_DATASTORES = """
                SELECT
                      ao.object_name AS data_store_name,
                      CASE WHEN ao.object_type IN (%s) THEN atc.comments ELSE NULL END AS data_store_label,
                      ao.object_type AS data_store_type
                    FROM
                      ALL_OBJECTS ao
                    LEFT OUTER JOIN
                      ALL_TAB_COMMENTS atc
                      ON ao.object_name = atc.table_name
                      AND ao.owner = atc.owner
                    WHERE
                      UPPER(ao.owner) = '<--SCHEMA_PREFIX-->'
                      AND ao.object_type IN (%s)
            """.formatted(STR_TABLE_VIEW, STR_TABLE_VIEW_SYNONYM);

    /**
     * One row per column of each table the schema owns; the left joins leave KEY_SEQUENCE and pk
     * null for columns outside the primary key, while IS_LAST_UPDATE_DATE and IS_PRIMARY_KEY are
     * always NULL here.
     */
    public static final String ALL_COLUMNS_QUERY = """
            SELECT
            	alltc.TABLE_NAME AS DATA_STORE_NAME,
            	alltc.COLUMN_NAME,
            	accom.comments AS COLUMN_LABEL,
            	alltc.DATA_TYPE,
            	alltc.DATA_LENGTH AS WIDTH,
            	alltc.DATA_PRECISION AS PRECISION,
            	alltc.DATA_SCALE AS SCALE,
            	NULL AS IS_LAST_UPDATE_DATE,
            	NULL AS IS_PRIMARY_KEY,
            	allcc.position AS KEY_SEQUENCE,
            	allcc.column_name AS pk
            FROM
            	all_tab_columns alltc
            	LEFT OUTER JOIN all_col_comments accom ON alltc.table_name = accom.table_name AND alltc.column_name = accom.column_name AND alltc.owner = accom.owner
            	LEFT OUTER JOIN all_constraints all_const ON alltc.table_name = all_const.table_name AND all_const.constraint_type = 'P' AND all_const.owner = alltc.owner
            	LEFT OUTER JOIN all_cons_columns allcc ON all_const.table_name = allcc.table_name AND all_const.constraint_name = allcc.constraint_name AND allcc.owner = all_const.owner AND allcc.column_name = alltc.column_name
            WHERE
            	UPPER(alltc.owner) = '<--SCHEMA_PREFIX-->'
            """;


    /**
     * Reports the underlying table's columns under the synonym name; the WHERE conditions on als
     * discard rows with no synonym, so that join acts as an inner join.
     */
    public static final String ALL_COLUMNS_SYNONYMS_QUERY = """
            SELECT
            	als.SYNONYM_NAME AS DATA_STORE_NAME,
            	alltc.COLUMN_NAME,
            	accom.comments AS COLUMN_LABEL,
            	alltc.DATA_TYPE,
            	alltc.DATA_LENGTH AS WIDTH,
            	alltc.DATA_PRECISION AS PRECISION,
            	alltc.DATA_SCALE AS SCALE,
            	NULL AS IS_LAST_UPDATE_DATE,
            	NULL AS IS_PRIMARY_KEY,
            	allcc.position AS KEY_SEQUENCE,
            	allcc.column_name AS pk
            FROM
            	ALL_TAB_COLUMNS alltc
            	LEFT OUTER JOIN ALL_SYNONYMS als ON alltc.table_name = als.table_name AND als.table_owner = alltc.owner
            	LEFT OUTER JOIN all_col_comments accom ON alltc.table_name = accom.table_name AND alltc.column_name = accom.column_name AND alltc.owner = accom.owner
            	LEFT OUTER JOIN all_constraints all_const ON alltc.table_name = all_const.table_name AND all_const.constraint_type = 'P' AND all_const.owner = alltc.owner
            	LEFT OUTER JOIN all_cons_columns allcc ON all_const.table_name = allcc.table_name AND all_const.constraint_name = allcc.constraint_name AND allcc.owner = all_const.owner AND allcc.column_name = alltc.column_name
            WHERE
            	UPPER(als.owner) = '<--SCHEMA_PREFIX-->'
            	AND alltc.table_name = als.table_name
            """;

    /**
     * For each referential constraint, ucc_2 supplies the constrained table's columns and ucc,
     * joined through R_CONSTRAINT_NAME, supplies the referenced table and column.
     */
    public static final String ALL_TAB_LINKS_QUERY = """
            SELECT
            	uc.TABLE_NAME,
            	ucc_2.COLUMN_NAME,
            	uc.CONSTRAINT_NAME,
            	ucc.TABLE_NAME AS FK_TABLE_NAME,
            	ucc.COLUMN_NAME AS FK_COLUMN_NAME
            FROM
            	ALL_CONSTRAINTS uc
            	JOIN ALL_CONS_COLUMNS ucc ON uc.R_CONSTRAINT_NAME = ucc.CONSTRAINT_NAME AND uc.CONSTRAINT_TYPE = 'R' AND uc.OWNER = ucc.OWNER
            	JOIN ALL_CONS_COLUMNS ucc_2 ON uc.CONSTRAINT_NAME = ucc_2.CONSTRAINT_NAME AND uc.CONSTRAINT_TYPE = 'R' AND uc.OWNER = ucc_2.OWNER
            WHERE
            	UPPER(uc.OWNER) = '<--SCHEMA_PREFIX-->'
            """;

    /**
     * Same link rows as ALL_TAB_LINKS_QUERY, but the constrained table is reported by the name of
     * a synonym owned by the schema.
     */
    public static final String ALL_SYNONYM_LINKS_QUERY = """
            SELECT
            	als.SYNONYM_NAME as TABLE_NAME,
            	ucc_2.COLUMN_NAME,
            	uc.CONSTRAINT_NAME,
            	ucc.TABLE_NAME AS FK_TABLE_NAME,
            	ucc.COLUMN_NAME AS FK_COLUMN_NAME
            FROM
            	ALL_CONSTRAINTS uc
            JOIN ALL_SYNONYMS als ON uc.table_name = als.table_name AND als.table_owner = uc.owner
            JOIN ALL_CONS_COLUMNS ucc ON uc.R_CONSTRAINT_NAME = ucc.CONSTRAINT_NAME AND uc.CONSTRAINT_TYPE = 'R' AND uc.OWNER = ucc.OWNER
            JOIN ALL_CONS_COLUMNS ucc_2 ON uc.CONSTRAINT_NAME = ucc_2.CONSTRAINT_NAME AND uc.CONSTRAINT_TYPE = 'R' AND uc.OWNER = ucc_2.OWNER
            WHERE
            	UPPER(als.OWNER) = '<--SCHEMA_PREFIX-->' AND uc.table_name = als.table_name
            """;

    /**
     * Must match the marker text in every query above exactly, or replacement leaves the owner
     * filter unchanged.
     */
    public static final String SCHEMA_PREFIX_PLACEHOLDER = "<--SCHEMA_PREFIX-->";

    public static final String STR_UNION =  " UNION ";

    public static final String IS_TABLE_CASE_SENSITIVE = "IS_TABLE_CASE_SENSITIVE";

    /**
     * Yields the comma-separated value "ORACLE_DB,ATP".
     */
    public static final String DB_SOURCE_EXTRACTOR_DEFAULT_SCHEMA_PREFIX = "ORACLE_DB" + "," + "ATP";

    public static final String KEY_EXRTSVC_OVERRIDE_SCHEMA_PREFIX_DB_SOURCES = "EXRTSVC_OVERRIDE_SCHEMA_PREFIX_DB_SOURCES";

    public static final String FDI_LOGICAL_QUERIES_TABLE = "FDI_LOGICAL_QUERIES";

}
