/*
 * Holds the fixed strings the SQL Server extractor uses: driver class, connection defaults, a
 * datatype-mapping property key, result column aliases and three catalog queries. Each query binds
 * the schema name to its single '?'. The COL_* values equal the aliases in Q_SEL_COLS, so rows can
 * be read by those names, while Q_SEL_TBLS returns NAME and LABEL. The first two queries read
 * INFORMATION_SCHEMA views with sys.extended_properties descriptions; the foreign key query reads
 * sys catalog views only.
 */
package oracle.apps.bi.extractservice.extract.impl.constant;

import java.util.Arrays;
import java.util.List;

public final class SQLServerConstant {

    public static final String EXTRACT_TYPE = "SQLSERVER";
    public static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    /**
     * Kept as strings because they go into JDBC Properties as the encrypt and
     * trustServerCertificate defaults.
     */
    public static final String ENCRYPT = "true";
    public static final String TRUST_SERVER_CERTIFICATE = "false";
    public static final String CONVERT_TO_DATE = "convert(datetime, '";
    
    public static final String SQLSERVER_TIMESTAMP_FORMAT = "120";
    public static final String COL_TBL = "TABLE_NAME";
    public static final String COL_NAME = "COLUMN_NAME";
    public static final String COL_LABEL = "LABEL";
    public static final String COL_DATA_TYPE = "DATA_TYPE";
    public static final String COL_SCALE = "SCALE";
    public static final String COL_SIZE = "SIZE";
    public static final String COL_PRECISION = "PRECISION";
    public static final String COL_KEY_TYPE = "KEY_TYPE";
    public static final String COL_KEY_SEQUENCE = "KEY_SEQUENCE";

    /**
     * A property key, not a value: SQLServerClient reads the datatype mapping text stored under
     * this name.
     */
    public static final String JMC_SQLSERVER_DATATYPES = "EXRTSVC_SQLSERVER_SOURCE_DATATYPES";


    /**
     * Fixed-size list of lowercase names, so a contains() check matches only that exact case.
     */
    public static final List<String> SQLSERVER_CHAR_DATATYPES
     = Arrays.asList("char", "nchar", "varchar", "nvarchar");

    /**
     * MINOR_ID = 0 picks the table's own description, not a column's; the LEFT JOIN keeps tables
     * without one, with a null LABEL. With no TABLE_TYPE filter, views are listed too.
     */
    public static final String Q_SEL_TBLS
            = "SELECT T.TABLE_NAME AS NAME, P.VALUE AS LABEL "
            + "FROM INFORMATION_SCHEMA.TABLES T "
            + "LEFT JOIN SYS.EXTENDED_PROPERTIES P "
            + "ON P.MAJOR_ID = OBJECT_ID(T.TABLE_SCHEMA + '.' + T.TABLE_NAME) "
            + "AND P.MINOR_ID = 0 "
            + "AND P.NAME = 'MS_DESCRIPTION' "
            + "WHERE T.TABLE_SCHEMA = ?;";

    /**
     * A column in several key constraints yields one row per constraint. KEY_SEQUENCE is filled
     * only for primary key columns, because the index join needs both IS_PRIMARY_KEY and a
     * 'PRIMARY KEY' constraint row.
     */
    public static final String Q_SEL_COLS
            = "SELECT C.TABLE_NAME AS TABLE_NAME, C.COLUMN_NAME AS COLUMN_NAME, P.VALUE AS LABEL, "
            + "C.DATA_TYPE AS DATA_TYPE, C.NUMERIC_SCALE AS SCALE, C.NUMERIC_PRECISION AS PRECISION, "
            +"C.CHARACTER_MAXIMUM_LENGTH AS SIZE, T.CONSTRAINT_TYPE AS KEY_TYPE, IC.KEY_ORDINAL AS KEY_SEQUENCE "
            + "FROM INFORMATION_SCHEMA.TABLES D "
            + "LEFT JOIN INFORMATION_SCHEMA.COLUMNS C "
            + "ON D.TABLE_SCHEMA = C.TABLE_SCHEMA "
            + "AND D.TABLE_NAME = C.TABLE_NAME "
            + "LEFT JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K "
            + "ON C.TABLE_SCHEMA = K.CONSTRAINT_SCHEMA "
            + "AND C.TABLE_NAME = K.TABLE_NAME "
            + "AND C.COLUMN_NAME = K.COLUMN_NAME "
            + "LEFT JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS T "
            + "ON K.CONSTRAINT_SCHEMA = T.CONSTRAINT_SCHEMA "
            + "AND K.TABLE_NAME = T.TABLE_NAME "
            + "AND K.CONSTRAINT_NAME = T.CONSTRAINT_NAME "
            + "LEFT JOIN SYS.EXTENDED_PROPERTIES P "
            + "ON P.MAJOR_ID = OBJECT_ID(C.TABLE_SCHEMA + '.' + C.TABLE_NAME) "
            + "AND P.MINOR_ID = C.ORDINAL_POSITION "
            + "AND P.NAME = 'MS_DESCRIPTION' "
            + "LEFT JOIN SYS.INDEXES I "
            + "ON I.OBJECT_ID = OBJECT_ID(C.TABLE_SCHEMA + '.' + C.TABLE_NAME) "
            + "AND I.IS_PRIMARY_KEY = 1 "
            + "AND T.CONSTRAINT_TYPE = 'PRIMARY KEY' "
            + "LEFT JOIN SYS.INDEX_COLUMNS IC "
            + "ON I.OBJECT_ID = IC.OBJECT_ID "
            + "AND I.INDEX_ID = IC.INDEX_ID "
            + "AND C.COLUMN_NAME = COL_NAME(IC.OBJECT_ID, IC.COLUMN_ID) "
            + "WHERE D.TABLE_SCHEMA = ?;";

    /**
     * One row per column pair of each foreign key. Only the referencing table's schema is
     * filtered, so the referenced table may lie in another schema; unqualified parent_column_id
     * and referenced_column_id resolve to sys.foreign_key_columns.
     */
    public static final String Q_SEL_F_KEYS 
            = "SELECT  O.name AS FK_NAME, T1.name AS TABLE_NAME, C1.name AS COLUMN_NAME, "
            + "T2.name AS FKTABLE_NAME, C2.name AS FKCOLUMN_NAME "
            + "FROM sys.foreign_key_columns F "
            + "JOIN sys.objects O "
            + "ON O.object_id = F.constraint_object_id "
            + "JOIN sys.tables T1 "
            + "ON T1.object_id = F.parent_object_id "
            + "JOIN sys.schemas S "
            + "ON T1.schema_id = S.schema_id "
            + "JOIN sys.columns C1 "
            + "ON C1.column_id = parent_column_id "
            + "AND C1.object_id = T1.object_id "
            + "JOIN sys.tables T2 "
            + "ON T2.object_id = F.referenced_object_id "
            + "JOIN sys.columns C2 "
            + "ON C2.column_id = referenced_column_id "
            + "AND C2.object_id = T2.object_id "
            + "WHERE S.name = ?;";
}
