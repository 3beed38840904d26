/*
 * Holds the string constants for the MySQL extractor: connection property keys, INFORMATION_SCHEMA
 * metadata queries with their column aliases, SSL setting names and values, and the fragments used
 * to build date conversions. Each query takes the schema name as its single parameter.
 */
package oracle.apps.bi.extractservice.extract.impl.constant;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public final class MySqlConstant {

    public static final String EXTRACT_TYPE = "MYSQL";
    public static final String DATA_SOURCE_CLASS_NAME = "com.mysql.cj.jdbc.MysqlDataSource";
    public static final String ENCRYPT = "true";
    public static final String DATABASE_PROPERTY = "DATABASE";

    /**
     * These values match the AS aliases in Q_SEL_COLS, so results can be read by these names.
     */
    public static final String COL_TBL = "TABLE_NAME";
    public static final String COL_NAME = "COLUMN_NAME";
    public static final String COL_LABEL = "LABEL";
    public static final String COL_DATA_TYPE = "DATA_TYPE";
    public static final String COL_SCALE = "SCALE";
    public static final String COL_SIZE = "SIZE";
    public static final String COL_PRECISION = "COL_PRECISION";
    public static final String COL_KEY_TYPE = "KEY_TYPE";
    public static final String COL_KEY_SEQUENCE = "KEY_SEQUENCE";

    /**
     * Returns each table name twice, as NAME and LABEL. INFORMATION_SCHEMA.TABLES also lists
     * views.
     */
    public static final String Q_SEL_TBLS = "SELECT T.TABLE_NAME AS NAME, T.TABLE_NAME AS LABEL FROM INFORMATION_SCHEMA.TABLES T WHERE T.TABLE_SCHEMA = ?;";

    /**
     * Starts from TABLES with left joins, so a column gives one row per key it belongs to. A
     * column in no key still appears with null KEY_TYPE and KEY_SEQUENCE, and a column in two
     * constraints appears twice.
     */
    public static final String Q_SEL_COLS =
            "SELECT \n" +
            "    C.TABLE_NAME AS TABLE_NAME,\n" +
            "    C.COLUMN_NAME AS COLUMN_NAME,\n" +
            "    C.COLUMN_NAME AS LABEL,\n" +
            "    C.DATA_TYPE AS DATA_TYPE,\n" +
            "    C.NUMERIC_SCALE AS SCALE,\n" +
            "    C.NUMERIC_PRECISION AS COL_PRECISION,\n" +
            "    C.CHARACTER_MAXIMUM_LENGTH AS SIZE,\n" +
            "    T.CONSTRAINT_TYPE AS KEY_TYPE,\n" +
            "    K.ORDINAL_POSITION AS KEY_SEQUENCE\n" +
            "FROM\n" +
            "    INFORMATION_SCHEMA.TABLES D\n" +
            "        LEFT JOIN\n" +
            "    INFORMATION_SCHEMA.COLUMNS C ON D.TABLE_SCHEMA = C.TABLE_SCHEMA\n" +
            "        AND D.TABLE_NAME = C.TABLE_NAME\n" +
            "        LEFT JOIN\n" +
            "    INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON C.TABLE_SCHEMA = K.CONSTRAINT_SCHEMA\n" +
            "        AND C.TABLE_NAME = K.TABLE_NAME\n" +
            "        AND C.COLUMN_NAME = K.COLUMN_NAME\n" +
            "        LEFT JOIN\n" +
            "    INFORMATION_SCHEMA.TABLE_CONSTRAINTS T ON K.CONSTRAINT_SCHEMA = T.CONSTRAINT_SCHEMA\n" +
            "        AND K.TABLE_NAME = T.TABLE_NAME\n" +
            "        AND K.CONSTRAINT_NAME = T.CONSTRAINT_NAME\n" +
            "WHERE\n" +
            "        D.TABLE_SCHEMA = ?;";

    /**
     * Filtering on REFERENCED_TABLE_SCHEMA drops key usages with no referenced table, leaving one
     * row per referencing column of each foreign key.
     */
    public static final String Q_SEL_F_KEYS =
            "SELECT \n" +
            "    TABLE_NAME,\n" +
            "    COLUMN_NAME,\n" +
            "    CONSTRAINT_NAME AS FK_NAME,\n" +
            "    REFERENCED_TABLE_NAME AS FKTABLE_NAME,\n" +
            "    REFERENCED_COLUMN_NAME AS FKCOLUMN_NAME\n" +
            "FROM\n" +
            "    INFORMATION_SCHEMA.KEY_COLUMN_USAGE\n" +
            "WHERE\n" +
            "    REFERENCED_TABLE_SCHEMA = ?;";

    /**
     * Driver property names; the values below are sslMode choices, with VERIFY_IDENTITY used as
     * the default.
     */
    public static final String USE_SSL = "useSSL";
    public static final String VERIFY_SERVER_CERTIFICATE = "verifyServerCertificate";
    public static final String SSL_MODE = "sslMode";
    public static final String REQUIRED = "REQUIRED";
    public static final String VERIFY_IDENTITY = "VERIFY_IDENTITY";
    public static final String KEY_EXRTSVC_MYSQL_SOURCE_DATATYPES = "EXRTSVC_MYSQL_SOURCE_DATATYPES";
    public static final String STR_TO_DATE_WITH_BRACKET = "STR_TO_DATE('";
    /**
     * Uses MySQL format specifiers, where %H is the 24-hour hour and %i is minutes. The single
     * quotes are included so the text drops straight into SQL as a literal.
     */
    public static final String MYSQL_TIMESTAMP_FORMAT = "'%Y-%m-%d %H:%i:%s'";
}
