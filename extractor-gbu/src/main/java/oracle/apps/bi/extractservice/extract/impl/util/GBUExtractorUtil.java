/*
 * Builds the metadata and the extraction SQL for a source whose schema is described by CI_MD_*
 * metadata tables, and pivots its characteristic rows into "FAW_PIVOT_" data stores.
 * fillGBUDataStoreCols turns the rows of the column query and the pivot-column query into
 * DataStoreMeta entries. Each pivot table receives the source table's key columns and a
 * HISTORY_COLUMN option. fillDataStoreColumnLinks then adds foreign-key links to those same metas
 * and publishes them, so it relies on the map fillGBUDataStoreCols filled. At extract time,
 * getCustomColumnsQuery turns one pivot data store into SELECTs that yield one name/value row per
 * characteristic, and modifyColumnsForDataFile reshapes the data store's columns to match that row
 * shape.
 */
package oracle.apps.bi.extractservice.extract.impl.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.extract.ExtractDataStore;
import oracle.apps.bi.extractservice.extract.impl.DBClient;
import oracle.apps.bi.extractservice.extract.impl.constant.DBExtractConstant;
import oracle.apps.bi.extractservice.extract.util.ExtractorUtil;
import oracle.apps.bi.extractservice.model.ColumnOption;
import oracle.apps.bi.extractservice.model.DataStoreColumn;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.model.DataStoreInfo;
import oracle.apps.bi.extractservice.model.DataStoreMeta;
import oracle.apps.bi.extractservice.model.DataStoreOptions;
import oracle.apps.bi.extractservice.model.TableLink;
import oracle.apps.bi.extractservice.util.ExtractUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Every field and method is static, so the Spring bean instance holds no state of its own; the
 * query strings and lookup tables are shared by all callers.
 */
@Component
public class GBUExtractorUtil {
	
	
	public static final String IS_YES = "Y";
	
	/**
	 * These two values match the VALUE_FLD column produced by COLUMNS_OF_PIVOT_TABLES, which
	 * becomes each pivot column's option value and decides which SELECT template reads it.
	 */
	public static final String ADHOC_CHAR_VAL="ADHOC_CHAR_VAL";
	
	public static final String CHAR_VAL="CHAR_VAL";
	
	private static final Logger logger = LoggerFactory.getLogger(GBUExtractorUtil.class);
	/**
	 * Opens a WITH clause that defines SCOPE as every maintenance object except four excluded
	 * codes; each metadata query below starts with it, and any extra CTE must begin with a comma
	 * to continue the same WITH.
	 */
	public static String PREFIX_OF_QUERIES=
			"WITH\n" + 
			  "SCOPE as (\n" + 
			  "select M.MAINT_OBJ_CD\n" + 
			 ", M.OWNER_FLG from CI_MD_MO M\n" + 
			"where not M.MAINT_OBJ_CD in ('C1-FT-MN-A', 'C1-FTGL-MN-A', 'F1-CALENDDM', 'F1-TIMEDMN')\n" + 
			")";
	
	/**
	 * Two UNIONed branches: tables of in-scope maintenance objects with type TBL whose trimmed
	 * name does not end in "_K", marked EXTENSION_SW 'N', and tables with owner flag CM, marked
	 * 'Y'. The Java "\\_" becomes SQL "\_" with ESCAPE '\', so the underscore is matched literally
	 * rather than as a one-character wildcard. The inner join on the ENG label drops any table
	 * without an English description.
	 */
	public static String LIST_DATASTORES= PREFIX_OF_QUERIES +
			" select MT.TBL_NAME as TBL_NAME\n" + 
			 ", L.DESCR as LABEL\n" + 
			 ", 'N' as EXTENSION_SW\n" + 
			 "from SCOPE S\n" + 
			 "inner join CI_MD_MO_TBL MT on S.MAINT_OBJ_CD = MT.MAINT_OBJ_CD\n" + 
			 "inner join CI_MD_TBL T on MT.TBL_NAME = T.TBL_NAME\n" + 
			 "inner join CI_MD_TBL_L L on (L.TBL_NAME = T.TBL_NAME and L.LANGUAGE_CD = 'ENG')\n" + 
			 "where T.TBL_TYPE_FLG = 'TBL'\n" + 
			 "and not trim(MT.TBL_NAME) like '%\\_K' ESCAPE '\\'\n" + 
			 "\n" + 
			 "UNION\n" + 
			 "\n" + 
			 "select T.TBL_NAME as TBL_NAME\n" + 
			 ", L.DESCR as LABEL\n" + 
			 ", 'Y' as EXTENSION_SW\n" + 
			 "from CI_MD_TBL T\n" + 
			 "inner join CI_MD_TBL_L L on (L.TBL_NAME = T.TBL_NAME and L.LANGUAGE_CD = 'ENG')\n" + 
			 "where T.OWNER_FLG = 'CM'";
	
	/**
	 * Adds a TABLES CTE with the same two branches as LIST_DATASTORES but names only, so the
	 * column and link queries cover the same table set; its leading comma means it must follow
	 * PREFIX_OF_QUERIES.
	 */
	public static String PREFIX_OF_COL_LINKS_QUERIES = 
			",\n" + 
			"TABLES as (\n" + 
			"select MT.TBL_NAME as TBL_NAME\n" + 
			"from SCOPE S\n" + 
			"inner join CI_MD_MO_TBL MT on S.MAINT_OBJ_CD = MT.MAINT_OBJ_CD\n" + 
			"inner join CI_MD_TBL T on MT.TBL_NAME = T.TBL_NAME\n" + 
			"inner join CI_MD_TBL_L L on (L.TBL_NAME = T.TBL_NAME and L.LANGUAGE_CD = 'ENG')\n" + 
			"where T.TBL_TYPE_FLG = 'TBL'\n" + 
			"and not trim(MT.TBL_NAME) like '%\\_K' ESCAPE '\\'\n" + 
			"\n" + 
			"UNION\n" + 
			"\n" + 
			"select T.TBL_NAME as TBL_NAME\n" + 
			"from CI_MD_TBL T\n" + 
			"inner join CI_MD_TBL_L L on (L.TBL_NAME = T.TBL_NAME and L.LANGUAGE_CD = 'ENG')\n" + 
			"where T.OWNER_FLG = 'CM'\n" + 
			")";
	/**
	 * Yields one row per table field with English labels, preferring the table-field label over
	 * the field label. When a field has BASE_FLD_NAME, precision and scale come from the base
	 * field F2, and the type does whenever the field's own type is blank. IS_PK and KEY_SEQUENCE
	 * come from the table's PK constraint; creation-date flags DATE/DTTM fields named like
	 * CRE%_DT% or LOG_DTTM on "_LOG" tables, and last-update flags A1_TGT_UPD_DTTM or that same
	 * LOG_DTTM case.
	 */
	public static String LIST_DATASTORES_COLS = PREFIX_OF_QUERIES+
			PREFIX_OF_COL_LINKS_QUERIES +
			  " SELECT trim(T.TBL_NAME)  AS TBL_NAME,\n" + 
			  "         trim(TF.FLD_NAME) AS FLD_NAME,\n" + 
			  "         nvl(trim(F.DATA_TYPE_FLG), trim(F2.DATA_TYPE_FLG)) AS DATA_TYPE_FLG,\n" + 
			  "         CASE WHEN trim(F.BASE_FLD_NAME) is not null\n" + 
			  "              THEN F2.FLD_PRECISION ELSE F.FLD_PRECISION END AS PRECISION,\n" + 
			  "         CASE WHEN trim(F.BASE_FLD_NAME) is not null\n" + 
			  "              THEN F2.FLD_SCALE ELSE F.FLD_SCALE END AS SCALE,\n" + 
			  "         TF.NULLABLE_SW AS NULLABLE_SW,\n" + 
			  "         nvl(TRIM(TFL.LABEL_LONG), TRIM(FL.LABEL_LONG)) AS LABEL,\n" + 
			  "         case WHEN trim(TCF.FLD_NAME) is not null\n" + 
			  "              THEN 'Y' ELSE 'N' END AS IS_PK,\n" + 
			  "         TCF.SEQ_NUM AS KEY_SEQUENCE,\n" + 
			  "         CASE WHEN F.FLD_NAME like 'CRE%\\_DT%' ESCAPE '\\'\n" + 
			  "               AND nvl(trim(F.DATA_TYPE_FLG), trim(F2.DATA_TYPE_FLG)) in ('DATE', 'DTTM')  THEN 'Y'\n" + 
			  "              WHEN trim(T.TBL_NAME) like '%\\_LOG' escape '\\'\n" + 
			  "               AND F.FLD_NAME = 'LOG_DTTM'\n" + 
			  "               AND nvl(trim(F.DATA_TYPE_FLG), trim(F2.DATA_TYPE_FLG)) in ('DATE', 'DTTM') THEN 'Y'\n" + 
			  "             ELSE 'N' END AS CREATION_DATE_SW,\n" + 
			  "         CASE WHEN trim(TF.FLD_NAME) = 'A1_TGT_UPD_DTTM'\n" + 
			  "                OR (trim(T.TBL_NAME) like '%\\_LOG' escape '\\'\n" + 
			  "               AND F.FLD_NAME = 'LOG_DTTM'\n" + 
			  "               AND nvl(trim(F.DATA_TYPE_FLG), trim(F2.DATA_TYPE_FLG)) in ('DATE', 'DTTM'))\n" + 
			  "              THEN 'Y' ELSE 'N' END  AS LAST_UPDATED_SW\n" + 
			  "   FROM TABLES T\n" + 
			  "         inner join CI_MD_TBL_FLD TF on (T.TBL_NAME = TF.TBL_NAME)\n" + 
			  "         inner join CI_MD_TBL_FLD_L TFL on (TF.TBL_NAME = TFL.TBL_NAME AND TF.FLD_NAME = TFL.FLD_NAME)\n" + 
			  "         inner join CI_MD_FLD F on (TF.FLD_NAME = F.FLD_NAME)\n" + 
			  "         inner join CI_MD_FLD_L FL on (TF.FLD_NAME = FL.FLD_NAME)\n" + 
			  "         left outer join CI_MD_FLD F2 on (F.BASE_FLD_NAME = F2.FLD_NAME)\n" + 
			  "         left outer join CI_MD_CONST TC on (T.TBL_NAME = TC.TBL_NAME and TC.CONST_TYPE_FLG = 'PK')\n" + 
			  "         left outer join CI_MD_CONST_FLD TCF on (TC.CONST_ID = TCF.CONST_ID and TCF.FLD_NAME = TF.FLD_NAME)\n" + 
			  "   WHERE FL.LANGUAGE_CD = 'ENG'\n" + 
			  "     AND TFL.LANGUAGE_CD = 'ENG'"
			  ;
	
	
	
	
	/**
	 * Columns whose trimmed type flag equals one of these exactly are skipped by
	 * fillGBUDataStoreCols, so they get no column entry at all; the check happens after a missing
	 * flag has been replaced by the string type.
	 */
	private static List<String> ignoredDataTypes = new ArrayList<>( Arrays.asList("CLOB", "XML", "VERSION")); 
	
	/**
	 * One row per foreign-key field of an in-scope table: the FK constraint, its field, the
	 * constraint it references through REF_CONST_ID, and the target field with the same SEQ_NUM,
	 * so the n-th field of a composite key pairs with the n-th target field. DISTINCT drops
	 * repeated join rows.
	 */
	public static String LIST_DSCOLS_LINKS = PREFIX_OF_QUERIES+
			PREFIX_OF_COL_LINKS_QUERIES +
			"	select distinct\n" + 
			"trim(T.TBL_NAME) as TBL_NAME\n" + 
			", trim(TF.FLD_NAME) AS FK_FIELD_NAME\n" + 
			", trim(TC.CONST_ID) as FK_NAME\n" + 
			", trim(TTC.TBL_NAME) as TARGET_TBL_NAME\n" + 
			", trim(TTCF.FLD_NAME) as TARGET_FLD_NAME\n" + 
			", TCF.SEQ_NUM\n" + 
			"from TABLES T\n" + 
			"inner join CI_MD_TBL_FLD TF on (T.TBL_NAME = TF.TBL_NAME)\n" + 
			"inner join CI_MD_CONST TC on (T.TBL_NAME = TC.TBL_NAME and TC.CONST_TYPE_FLG = 'FK')\n" + 
			"inner join CI_MD_CONST_FLD TCF on (TC.CONST_ID = TCF.CONST_ID and TCF.FLD_NAME = TF.FLD_NAME)\n" + 
			"inner join CI_MD_CONST TTC on (TC.REF_CONST_ID = TTC.CONST_ID)\n" + 
			"inner join CI_MD_CONST_FLD TTCF on (TTC.CONST_ID = TTCF.CONST_ID )\n" + 
			"where TCF.SEQ_NUM = TTCF.SEQ_NUM";
	
	/**
	 * One logical pivot data store per in-scope table that has a characteristic entity flag and
	 * whose name does not end in "_LOG"; a source table T1 yields TBL_NAME FAW_PIVOT_T1 and
	 * SRC_TBL_NAME T1, the pair a pivot-to-source map needs.
	 */
	public static String LIST_OF_PIVOT_TABLES=PREFIX_OF_QUERIES +
			
			"	 select 'FAW_PIVOT_' || trim(T.TBL_NAME) as TBL_NAME\n" + 
			"     , trim(T.TBL_NAME) as SRC_TBL_NAME\n" + 
			"     , 'Pivot - ' || trim(DESCR) as LABEL\n" + 
			"     , 'Y' as LOGICAL_SW\n" + 
			"     , 'Y' as EXTENSION_SW\n" + 
			"from SCOPE S\n" + 
			"     inner join CI_MD_MO_TBL MT on S.MAINT_OBJ_CD = MT.MAINT_OBJ_CD\n" + 
			"     inner join CI_MD_TBL T on MT.TBL_NAME = T.TBL_NAME\n" + 
			"     inner join CI_MD_TBL_L L on (L.TBL_NAME = T.TBL_NAME)\n" + 
			"where not trim(T.TBL_NAME) like '%\\_LOG' escape '\\'\n" + 
			"  and not trim(T.CHAR_ENTITY_FLG) is null\n" + 
			"and L.LANGUAGE_CD = 'ENG'";
	
	
	/**
	 * One pivot column per characteristic type of flag ADV or DFV linked to the table's entity.
	 * FLD_NAME is the code trimmed with spaces and hyphens removed, so "CM-TYPE 1" becomes
	 * "CM-TYPE1" and then "CMTYPE1", while RAW_FLD_NAME keeps the code as stored. ADV types read
	 * ADHOC_CHAR_VAL with precision 254; DFV types read CHAR_VAL with precision 64; all are
	 * nullable VARCHAR.
	 */
	public static String COLUMNS_OF_PIVOT_TABLES=PREFIX_OF_QUERIES +
			
			"	select 'FAW_PIVOT_' || trim(T.TBL_NAME) as TBL_NAME\n" + 
			"     , replace(replace(trim(CT.CHAR_TYPE_CD), ' ', ''), '-', '') as FLD_NAME\n" + 
			"     , CT.CHAR_TYPE_CD as RAW_FLD_NAME\n" + 
			"     , CASE when CT.CHAR_TYPE_FLG = 'ADV'\n" + 
			"       then 'ADHOC_CHAR_VAL'\n" + 
			"       else 'CHAR_VAL' end VALUE_FLD\n" + 
			"    , CT.CHAR_TYPE_FLG as CUSTOM_TYPE\n" + 
			"    , 'VARCHAR' as DATA_TYPE_FLG\n" + 
			"    , CASE when CT.CHAR_TYPE_FLG = 'ADV'\n" + 
			"      then 254\n" + 
			"      else 64 end as PRECISION\n" + 
			"    , 0 as SCALE\n" + 
			"    , 'Y' as NULLABLE_SW\n" + 
			"    , CL.DESCR as LABEL\n" + 
			"from SCOPE S\n" + 
			"     inner join CI_MD_MO_TBL MT on S.MAINT_OBJ_CD = MT.MAINT_OBJ_CD\n" + 
			"     inner join CI_MD_TBL T on MT.TBL_NAME = T.TBL_NAME\n" + 
			"     inner join CI_CHAR_ENTITY E on T.CHAR_ENTITY_FLG = E.CHAR_ENTITY_FLG\n" + 
			"     inner join CI_CHAR_TYPE CT on CT.CHAR_TYPE_CD = E.CHAR_TYPE_CD\n" + 
			"     inner join CI_CHAR_TYPE_L CL on CL.CHAR_TYPE_CD = CT.CHAR_TYPE_CD\n" + 
			"where not trim(T.TBL_NAME) like '%\\_LOG' escape '\\'\n" + 
			"  and not trim(T.CHAR_ENTITY_FLG) is null\n" + 
			"  and CT.CHAR_TYPE_FLG in ('ADV', 'DFV')\n" + 
			"  and CL.LANGUAGE_CD = 'ENG' "
			;
	
	
/**
 * Template for predefined characteristic values: the inner select reads key columns with the
 * "tbl." prefix plus the normalized type code and the English value description, and the outer
 * select renames them to column_name and column_value. The LEFT OUTER JOIN keeps source rows whose
 * value has no English description, with a null value.
 */
public static String    SELECT_STATEMENT_PREDEFINED_VALUE="select <select_column_list>,char_type_cd as column_name, descr as column_value from (SELECT <select_column_list_with_prefix>, replace(replace(trim(tbl.CHAR_TYPE_CD), ' ', ''), '-', '') as char_type_cd,L.descr from <source_table> <versions_between_clause> tbl\n" + 
		"LEFT OUTER JOIN CI_CHAR_VAL_L L ON (tbl.CHAR_TYPE_CD = L.CHAR_TYPE_CD AND tbl.CHAR_VAL = L.CHAR_VAL AND L.LANGUAGE_CD='ENG')\n" + 
		"where tbl.char_type_cd in (<predefined_value_columns_list>) <versions_startscn_timestamp_filter> <ora_rowscn_filter>)";

	
/**
 * Same row shape as the predefined template, but the value is read straight from adhoc_char_val
 * with no description lookup.
 */
public static String SELECT_STATEMENT_ADHOC_VALUE="select <select_column_list>,char_type_cd as column_name, adhoc_char_val as column_value from (SELECT <select_column_list_with_prefix>, replace(replace(trim(tbl.CHAR_TYPE_CD), ' ', ''), '-', '') as char_type_cd,tbl.adhoc_char_val from <source_table> <versions_between_clause> tbl\n" + 
		" where tbl.char_type_cd in (<adhoc_value_columns_list>) <versions_startscn_timestamp_filter> <ora_rowscn_filter>)";
		
	/**
	 * Variant that getCustomColumnsQuery uses only for ADHOC_SPECIAL_TABLE; it reads the value
	 * from a source column named char_adhoc_val.
	 */
	public static String SELECT_STATEMENT_ADHOC_VALUE_SPECIAL_CASE="select <select_column_list>,char_type_cd as column_name, char_adhoc_val as column_value from (SELECT <select_column_list_with_prefix>, replace(replace(trim(tbl.CHAR_TYPE_CD), ' ', ''), '-', '') as char_type_cd,tbl.char_adhoc_val from <source_table> <versions_between_clause> tbl\n" + 
				" where tbl.char_type_cd in (<adhoc_value_columns_list>) <versions_startscn_timestamp_filter> <ora_rowscn_filter>)";

/**
 * Like SELECT_STATEMENT_PREDEFINED_VALUE, but adds a constant seq_num of 1, so a source table
 * without a SEQ_NUM or EFFDT key still delivers the SEQ_NUM column that getCustomColumnsQuery
 * appends to the data store.
 */
public static String SELECT_STATEMENT_PSEUDO_HISTORYCOLUMN_PREDEFINED_VALUE="select <select_column_list>,SEQ_NUM,char_type_cd as column_name, descr as column_value from (SELECT <select_column_list_with_prefix>, 1 as seq_num,replace(replace(trim(tbl.CHAR_TYPE_CD), ' ', ''), '-', '') as char_type_cd,L.descr from <source_table> <versions_between_clause> tbl\n" + 
		"LEFT OUTER JOIN CI_CHAR_VAL_L L ON (tbl.CHAR_TYPE_CD = L.CHAR_TYPE_CD AND tbl.CHAR_VAL = L.CHAR_VAL AND L.LANGUAGE_CD='ENG')\n" + 
		"where tbl.char_type_cd in (<predefined_value_columns_list>) <versions_startscn_timestamp_filter> <ora_rowscn_filter>)";

	
	/**
	 * Ad hoc counterpart of the pseudo-history template, with the same constant SEQ_NUM of 1.
	 */
	public static String SELECT_STATEMENT_PSEUDO_HISTORYCOLUMN_ADHOC_VALUE="select <select_column_list>,SEQ_NUM,char_type_cd as column_name, adhoc_char_val as column_value from (SELECT <select_column_list_with_prefix>, 1 as seq_num,replace(replace(trim(tbl.CHAR_TYPE_CD), ' ', ''), '-', '') as char_type_cd,tbl.adhoc_char_val from <source_table> <versions_between_clause> tbl\n" + 
			" where tbl.char_type_cd in (<adhoc_value_columns_list>) <versions_startscn_timestamp_filter> <ora_rowscn_filter>)";


	/**
	 * Takes the smallest RELEASE_ID, compared as text, among installed products with the listed
	 * owner flags, and drops its first character. CONNECT BY splits the rest on dots, one level
	 * per part, and sums each part times 10 to the power -(level-1); a remainder "2.7.1" gives 2 +
	 * 0.7 + 0.01 = 2.71.
	 */
	public static  String SRC_VERSION_QUERY = "with\n" + 
			"  VERSIONS as (\n" + 
			"    select to_NUMBER(REGEXP_SUBSTR(V, '[^.]+', 1, level)) * power (10, -level+1) vn from (\n" + 
			"        select SUBSTR (REL, 2, LENGTH(REL)) V from (\n" + 
			"           SELECT MIN(RELEASE_ID) REL FROM CI_INSTALL_PROD WHERE OWNER_FLG IN ('C1','D1','X1','W1')\n" + 
			"        )\n" + 
			"    ) value\n" + 
			"    connect by level <= length ( V ) - length ( replace ( V, '.' ) ) + 1)\n" + 
			"  \n" + 
			"select SUM(vn) from VERSIONS";
	
	/**
	 * The one pivot data store name for which getCustomColumnsQuery uses
	 * SELECT_STATEMENT_ADHOC_VALUE_SPECIAL_CASE.
	 */
	public static String ADHOC_SPECIAL_TABLE="FAW_PIVOT_CI_DV_TEST_CHAR";
	
	
	/**
	 * Placeholder tokens are substituted with String.replace, which replaces every occurrence.
	 * Because "<select_column_list>" ends in ">" and the prefixed token continues with
	 * "_with_prefix>", neither token contains the other, so the order of the replace calls does
	 * not matter.
	 */
	public static String SELECT_COLUMN_LIST="<select_column_list>";
	
	public static String SELECT_COLUMN_LIST_WITH_PREFIX= "<select_column_list_with_prefix>";
	
	public static String PREDEFINED_COLUMN_LIST="<predefined_value_columns_list>";
	
	public static String ADHOC_COLUMN_LIST="<adhoc_value_columns_list>";
	
	/**
	 * Must equal the literal 'FAW_PIVOT_' in the pivot queries; getCustomColumnsQuery strips its
	 * 10 characters to find the source table, so FAW_PIVOT_T1 reads from T1.
	 */
	public static String PIVOT_TABLE_PREFIX="FAW_PIVOT_";
	
	/**
	 * Sole key that updateDataStoreOptions writes; its value is SEQ_NUM, EFFDT or
	 * PSEUDO_HISTORY_SEQ_NUM.
	 */
	public static String HISTORY_COLUMN_KEY="HISTORY_COLUMN";
	
	public static String SOURCE_TABLE="<source_table>";
	
	/**
	 * In every path of getCustomColumnsQuery each of these three tokens is replaced, either by
	 * flashback text, by a row-SCN filter or by an empty string, so no token reaches the database.
	 */
	public static String VERSIONS_BETWEEN_CLAUSE ="<versions_between_clause>";
	
	public static String VERSIONS_STARTSCN_TIMESTAMP_FILTER= "<versions_startscn_timestamp_filter>";
	
	public static String ORA_ROWSCN_FILTER="<ora_rowscn_filter>";
	
	/**
	 * Option name given to each pivot column's single option; the option's value is the column's
	 * VALUE_FLD.
	 */
	public static String DEFAULT_COLUMN_OPTION_NAME="SYSTEM_GENERATED";
	
	/**
	 * The prefix is contained in PSEUDO_HISTORY_COLUMN, so a contains test on the prefix
	 * recognizes that option value; it must be tested before "SEQ_NUM", which the same value also
	 * contains.
	 */
	public static String PSEUDO_HISTORY_COLUMN_PREFIX="PSEUDO_HISTORY";
	
	public static String PSEUDO_HISTORY_COLUMN="PSEUDO_HISTORY_SEQ_NUM";
	
	/**
	 * Shared mutable list, filled once at class load by the static block with a single pivot data
	 * store name.
	 */
	public static List<String> ignoredDataStores=new ArrayList<String>();
	
	static {
		ignoredDataStores.add("FAW_PIVOT_CI_DST_RULE");
	}
	
	/**
	 * Maps raw type flags to ExtractorUtil type codes and is passed to setFawDataTypeAndSize; VARC
	 * and VARCHAR both map to the string type, and DTTM and TM both map to the timestamp type. It
	 * is filled in an anonymous HashMap subclass's instance initializer, hence its
	 * serialVersionUID, and the ExtractorUtil codes are read once at class load.
	 */
	private static Map<String,String> typeNameToTypeCode = new HashMap<String,String>() {private static final long serialVersionUID = -8819579540085202365L;
	
		{
			this.put("NUMB", ExtractorUtil.getNumericDataType());
			this.put("DATE", ExtractorUtil.getDateDataType());
			this.put("CHAR", ExtractorUtil.getCharDataType());
			this.put("DTTM", ExtractorUtil.getTimestampDataType());
			this.put("VARC", ExtractorUtil.getStringDataType());
			this.put("VARCHAR", ExtractorUtil.getStringDataType());
			this.put("TM", ExtractorUtil.getTimestampDataType());
		}
	};
	
	/**
	 * Reads both result sets to the end and fills dataStoreNameToMetaMap keyed by trimmed table
	 * name. Columns are gathered in tableColumnMap first and set on each meta only in the last
	 * pass, after every pivot table has had its source table's key columns added. Each column list
	 * follows HashMap iteration order, not the order of the query rows. Every name in
	 * pivotTableToSourceTableMap that reaches the history step needs an entry in
	 * pivotTableDataStoreInfoMap.
	 */
	public static void fillGBUDataStoreCols(Map<String,DataStoreMeta> dataStoreNameToMetaMap,ResultSet rs,ResultSet pivotTableColumnsResultSet,
			Map<String,String> pivotTableToSourceTableMap,Map<String,DataStoreInfo> pivotTableDataStoreInfoMap,Properties properties) throws SQLException {
		// Shared by both loops, so a table name met in either result set gets exactly one meta and
		// one column map.
		Set<String> prevDataStoreNameSet=new HashSet<String>();
		Map<String,Map<String,DataStoreColumnMeta>> tableColumnMap = new HashMap<>();
		
		// The parsed property is passed, together with typeNameToTypeCode, to every
		// setFawDataTypeAndSize call below.
		String jmcDataTypeValues = properties.getProperty("EXRTSVC_GBU_SOURCE_DATATYPES");
		Map<String, DataStoreColumnMeta> jmcColumnTypeToOracleTypeMap = ExtractUtil.parseJmcDataTypeValues(jmcDataTypeValues);
		
		// Rows of one table need not be adjacent, because each row looks up its table by name.
		while(rs.next()) {
			String tableName = rs.getString("TBL_NAME").trim();
			String columnName = rs.getString("FLD_NAME").trim();
			String columnLabel= rs.getString("LABEL")==null?null:rs.getString("LABEL").trim();
			Map<String,DataStoreColumnMeta> columnMap=null;
			if(!prevDataStoreNameSet.contains(tableName)) {
				DataStoreMeta dataStoreMeta = new DataStoreMeta();
				dataStoreMeta.setName(tableName);
				prevDataStoreNameSet.add(tableName);
				dataStoreNameToMetaMap.put(tableName, dataStoreMeta);
				
				columnMap = new HashMap<>();
				tableColumnMap.put(tableName, columnMap);
			}else {
				columnMap = tableColumnMap.get(tableName);
			}
				
			// For a repeated table/field pair the first row wins and later duplicates are ignored.
			if(!columnMap.containsKey(columnName)) {
				DataStoreColumnMeta dataStoreColumnMeta= new DataStoreColumnMeta();
				dataStoreColumnMeta.setName(columnName);
				dataStoreColumnMeta.setLabel(columnLabel);

				// A missing precision falls back to DEFAULT_VARCHAR_SIZE; the same value is passed
				// twice to setFawDataTypeAndSize, in both of its precision/size positions.
				String columnPrecision = rs.getString("PRECISION")==null?String.valueOf(ExtractorUtil.DEFAULT_VARCHAR_SIZE):rs.getString("PRECISION").trim();
				String columnScale = rs.getString("SCALE")==null?null:rs.getString("SCALE").trim();
				String dataTypeFlag = rs.getString("DATA_TYPE_FLG")==null?null:rs.getString("DATA_TYPE_FLG").trim();
				String isPrimaryKey = rs.getString("IS_PK")==null?null:rs.getString("IS_PK").trim();
				String isCreationDate = rs.getString("CREATION_DATE_SW")==null?null:rs.getString("CREATION_DATE_SW").trim();
				String isLastUpdateDate = rs.getString("LAST_UPDATED_SW")==null?null:rs.getString("LAST_UPDATED_SW").trim();
				String keySequence = rs.getString("KEY_SEQUENCE")==null?null:rs.getString("KEY_SEQUENCE").trim();
				
				// The raw flag is compared with ExtractorUtil's char type code, and a match wraps
				// the column in trim(...) as its conversion, since Oracle CHAR values are
				// blank-padded to their width.
				if(ExtractorUtil.getCharDataType().equals(dataTypeFlag)) {
					String columnConversion = "trim("+columnName+")";
					dataStoreColumnMeta.setColConversion(columnConversion);
				}
				
				if("Y".equals(isPrimaryKey)) {
					dataStoreColumnMeta.setIsPrimaryKey(true);
				}
				
				if("Y".equals(isCreationDate)) {
					dataStoreColumnMeta.setIsCreationDate(true);
				}
				
				if("Y".equals(isLastUpdateDate)) {
					dataStoreColumnMeta.setIsLastUpdateDate(true);
				}
				if(keySequence!=null)
					dataStoreColumnMeta.setKeySequence(keySequence);
				
				// A column with no type flag is kept as a string column instead of being dropped.
				if(dataTypeFlag==null)
					dataTypeFlag=ExtractorUtil.getStringDataType();
				// Skipping here leaves the table's meta and column map in place, so a table whose
				// every column is ignored still gets a meta with an empty column list.
				if(ignoredDataTypes.contains(dataTypeFlag))
					continue;
				
				ExtractUtil.setFawDataTypeAndSize(dataStoreColumnMeta,columnPrecision,columnScale,columnPrecision,dataTypeFlag, typeNameToTypeCode,jmcColumnTypeToOracleTypeMap);
				columnMap.put(columnName, dataStoreColumnMeta);
				tableColumnMap.put(tableName, columnMap);
			}
		}
		
		// Each row is one characteristic column of a FAW_PIVOT_ table. There is no duplicate
		// check, so a later row whose normalized name matches an earlier one replaces it; "CM-A"
		// and "CMA" both become "CMA".
		while(pivotTableColumnsResultSet.next()) {
			String tableName = pivotTableColumnsResultSet.getString("TBL_NAME").trim();
			String columnName = pivotTableColumnsResultSet.getString("FLD_NAME").trim();
			String columnLabel= pivotTableColumnsResultSet.getString("LABEL")==null?null:pivotTableColumnsResultSet.getString("LABEL").trim();
			// The alias keeps the raw type code, which getCustomColumnsQuery places in the
			// char_type_cd IN list; the normalized FLD_NAME is what the templates emit as
			// column_name.
			String alias =  pivotTableColumnsResultSet.getString("RAW_FLD_NAME").trim();
			String columnPrecision = pivotTableColumnsResultSet.getString("PRECISION")==null?String.valueOf(ExtractorUtil.DEFAULT_VARCHAR_SIZE):pivotTableColumnsResultSet.getString("PRECISION").trim();
			String columnScale = pivotTableColumnsResultSet.getString("SCALE")==null?null:pivotTableColumnsResultSet.getString("SCALE").trim();
			String dataTypeFlag = pivotTableColumnsResultSet.getString("DATA_TYPE_FLG")==null?null:pivotTableColumnsResultSet.getString("DATA_TYPE_FLG").trim();
			String valueField = pivotTableColumnsResultSet.getString("VALUE_FLD")==null?null:pivotTableColumnsResultSet.getString("VALUE_FLD").trim();
			
			
			// A row without a value field is skipped before any meta is created for its table.
			if(valueField==null)
				continue;
			
			Map<String,DataStoreColumnMeta> columnMap=null;
			if(!prevDataStoreNameSet.contains(tableName)) {
				DataStoreMeta dataStoreMeta = new DataStoreMeta();
				dataStoreMeta.setName(tableName);
				prevDataStoreNameSet.add(tableName);
				dataStoreNameToMetaMap.put(tableName, dataStoreMeta);
				
				columnMap = new HashMap<>();
				tableColumnMap.put(tableName, columnMap);
			}else {
				columnMap = tableColumnMap.get(tableName);
			}
				
				DataStoreColumnMeta dataStoreColumnMeta= new DataStoreColumnMeta();
				dataStoreColumnMeta.setName(columnName);
				dataStoreColumnMeta.setLabel(columnLabel);
				dataStoreColumnMeta.setAlias(alias);
				
				// getCustomColumnsQuery reads this option's value to choose between the predefined
				// and the ad hoc template.
				ColumnOption columnOption = new ColumnOption();
				columnOption.setOptionName(DEFAULT_COLUMN_OPTION_NAME);
				columnOption.setOptionValue(valueField);
				
				dataStoreColumnMeta.getOrCreateColumnOption().add(columnOption);
				
				
				if(dataTypeFlag==null)
					dataTypeFlag=ExtractorUtil.getStringDataType();
				
				if(ignoredDataTypes.contains(dataTypeFlag))
					continue;
				
				
				ExtractUtil.setFawDataTypeAndSize(dataStoreColumnMeta, columnPrecision, columnScale, columnPrecision, dataTypeFlag, typeNameToTypeCode,  jmcColumnTypeToOracleTypeMap);
				columnMap.put(columnName, dataStoreColumnMeta);
				tableColumnMap.put(tableName, columnMap);
		}
		
		// Runs after both loops, so a pivot's source columns are complete whichever result set
		// held them.
		for(String tableName:dataStoreNameToMetaMap.keySet()) {
			DataStoreMeta dataStoreMeta = dataStoreNameToMetaMap.get(tableName);
			Map<String,DataStoreColumnMeta> columnMap = tableColumnMap.get(tableName);
			List<DataStoreColumnMeta> columns = new ArrayList<>(columnMap.values());
			
			// Only pivot tables have a source name; ordinary tables keep just their own columns.
			if(pivotTableToSourceTableMap.get(tableName)!=null) {
				String sourceTableName = pivotTableToSourceTableMap.get(tableName);
				// If the source table produced no columns, the pivot keeps only its characteristic
				// columns and gets no HISTORY_COLUMN option.
				if(tableColumnMap.get(sourceTableName)!=null) {
					List<DataStoreColumnMeta> sourceTableColumns= new ArrayList<>(tableColumnMap.get(sourceTableName).values());
					// The null check never fires, because the list was just built. An empty source
					// column map skips the key copy; the pivot keeps its own columns.
					if(sourceTableColumns==null || sourceTableColumns.size()==0) {
						dataStoreMeta.setColumns(columns);
						continue;
					}
					
					boolean isHistoryColumnPresent=false;
					for(DataStoreColumnMeta dataStoreColumnMeta:sourceTableColumns) {
						// The special column is excluded by comparing the upper-cased name; each
						// other key column is rebuilt as a new DataStoreColumnMeta, so the pivot
						// has its own object.
						if(dataStoreColumnMeta.isIsPrimaryKey() && !dataStoreColumnMeta.getName().toUpperCase().equals(ExtractUtil.GBU_SPECIAL_COLUMN)) {
							// SEQ_NUM and EFFDT keys are not copied; they become the history
							// option instead. If a source has both, updateDataStoreOptions runs
							// twice and the key met later in HashMap order wins, because each call
							// replaces the options.
							if(!(dataStoreColumnMeta.getName().equals("SEQ_NUM") || dataStoreColumnMeta.getName().equals("EFFDT"))) {
								DataStoreColumnMeta copyDatastoreColumnMeta = new DataStoreColumnMeta(dataStoreColumnMeta);
								columns.add(copyDatastoreColumnMeta);
							} else {
								isHistoryColumnPresent=true;
								updateDataStoreOptions(pivotTableDataStoreInfoMap.get(tableName),dataStoreMeta,dataStoreColumnMeta.getName());
							}
						}
					}
					if(!isHistoryColumnPresent) {
						//no SEQ_NUM/EFFDT key in the source table, so mark the table with a pseudo history column
						updateDataStoreOptions(pivotTableDataStoreInfoMap.get(tableName),dataStoreMeta,PSEUDO_HISTORY_COLUMN);
					}
				}
			}
			dataStoreMeta.setColumns(columns);
			// Putting under a key that already exists does not change the map's structure, so it
			// is allowed while iterating keySet.
			dataStoreNameToMetaMap.put(tableName, dataStoreMeta);
		}
	}

	/**
	 * Adds FK links to existing columns and copies source-column links onto pivot columns with the
	 * same name. It then appends every meta to dataStoreMetas. Any exception is logged and
	 * rethrown as a DataExtractException.
	 */
	public static void fillDataStoreColumnLinks(List<DataStoreMeta> dataStoreMetas,Map<String,DataStoreMeta> dataStoreNameToMetaMap,Map<String,String> pivotTableToSourceTableMap,ResultSet rs) {
		try {
			// Each row is one foreign-key field of a table in TABLES, paired with the target field
			// of the referenced constraint.
			while(rs.next()) {
				String tableName = rs.getString("TBL_NAME").trim();
				String foreignKeyName = rs.getString("FK_NAME").trim();
				String foreignKeyColumnName = rs.getString("FK_FIELD_NAME").trim();
				String targetTable = rs.getString("TARGET_TBL_NAME")==null?null:rs.getString("TARGET_TBL_NAME").trim();
				String targetFieldName = rs.getString("TARGET_FLD_NAME")==null?null:rs.getString("TARGET_FLD_NAME").trim();
				
				// Rows without a target table or field are skipped; FK_NAME and FK_FIELD_NAME are
				// trimmed without a null check.
				if(targetTable!=null && targetFieldName!=null) {
					DataStoreMeta dataStoreMeta = dataStoreNameToMetaMap.get(tableName);
					// A table or column absent from the map gets no link, for example a column
					// dropped earlier as CLOB.
					if(dataStoreMeta==null)
						continue;
					DataStoreColumnMeta dataStoreColumnMeta = dataStoreMeta.getDataStoreColumnMetaByName(foreignKeyColumnName);
					if(dataStoreColumnMeta==null)
						continue;
				
					TableLink tableLink = new TableLink();
					tableLink.setFktable_name(targetTable);
					tableLink.setFkcolumn_name(targetFieldName);
					tableLink.setFk_name(foreignKeyName);
					tableLink.setType("keys");
					// A column in several foreign keys receives one link per constraint.
					dataStoreColumnMeta.getOrCreateTableLink().add(tableLink);
					
				}
			}

			// A pivot's key columns were built from source columns in fillGBUDataStoreCols, before
			// any links existed, so links are carried over here by matching column names after all
			// source links are in place.
			for(String dataStoreName:dataStoreNameToMetaMap.keySet()) {
				if(pivotTableToSourceTableMap.containsKey(dataStoreName)) {
					DataStoreMeta pivotTable = dataStoreNameToMetaMap.get(dataStoreName);
					String sourceTableName = pivotTableToSourceTableMap.get(dataStoreName);
					if(sourceTableName==null)
						continue;
					DataStoreMeta sourceTable = dataStoreNameToMetaMap.get(sourceTableName);
					if(sourceTable==null)
						continue;
					
					for(DataStoreColumnMeta pivotTableColumn:pivotTable.getColumns()) {
						// Compares every pivot column with every source column; each source link
						// becomes a new TableLink on the matching pivot column.
						for(DataStoreColumnMeta sourceTableColumn:sourceTable.getColumns()) {
							
							if(pivotTableColumn.getName().equals(sourceTableColumn.getName())) {
								List<TableLink> tableLinks=sourceTableColumn.getTableLink();
								if(tableLinks==null)
									continue;
								
								for(TableLink tableLink:tableLinks) {
									TableLink pivotTableLink = new TableLink(tableLink);
									pivotTableColumn.getOrCreateTableLink().add(pivotTableLink);
								}
							}
						}
					}
					
				}
			}
			// Appends every meta, pivots included, in the map's iteration order.
			dataStoreMetas.addAll(dataStoreNameToMetaMap.values());
		}catch(Exception e) {
			logger.error("Error fillDataStoreColumnLinks",e);
			throw new DataExtractException("Error fillDataStoreColumnLinks", e);
		}

	}
	
	

	/**
	 * Builds the extraction SQL for one pivot data store. It sorts the data store's columns into
	 * key columns, predefined-value and ad hoc characteristic columns, picks a history column,
	 * fills the matching templates and UNIONs them when both kinds exist. As side effects it
	 * appends SEQ_NUM or EFFDT columns to the data store's own column list, and adds flashback
	 * version columns that the chosen mode cannot deliver to missingColumns. It throws
	 * DataExtractException when no characteristic column qualifies.
	 */
	public static String getCustomColumnsQuery(ExtractDataStore extractDataStore,DBClient dbClient,
			Map<String, DataStoreColumnMeta> jmcFlashbackVersionColumnsMap,List<String> missingColumns) {
		logger.info("GBUExtractorUtil-getCustomColumnsQuery");
		String dataStoreName=extractDataStore.getDataStore().getName();
		List<DataStoreColumn> columns= extractDataStore.getDataStore().getColumns();
		List<String> adhocColumns= new ArrayList<>();
		List<String> predefinedColumns= new ArrayList<>();
		List<String> selectColumns = new ArrayList<>();
		List<String> flashBackRelatedColumns=new ArrayList<>();
		String timestampToScn = null;
		// Flashback mode is checked first; the row-SCN lookup happens only when flashback is off.
		if(extractDataStore.getDataStore().getIsFlashbackIncremental()) {
			dbClient.validateVersionColumnsAvailability(jmcFlashbackVersionColumnsMap);
		} else if (extractDataStore.isRowScnIncrementalExtract()) {
			// A null SCN leaves timestampToScn unset; the later isNotBlank test then falls through
			// to a full read with no filter.
			timestampToScn = dbClient.getTimestampToScn(extractDataStore.getLastExtractDate());
			if(timestampToScn==null) {				
				logger.info("RowScnIncrementExtract enabled.Valid row scn not found. Full extract will be performed for pivot table:"+dataStoreName);
			}
		}
		Map<String,String>columnToConversionMap=extractDataStore.nullSafeColumnToConversionMap();
		Map<String,String> columnOptionMap=extractDataStore.nullSafeColumnOptionMap();
		
		//check for historyColumn
		DataStoreOptions dataStoreOptions= extractDataStore.getDataStore().getDataStoreOptions();
		String dataStoreOptionValue=null;
		// Only the first entry the iterator returns is used; options written by
		// updateDataStoreOptions hold just the HISTORY_COLUMN entry.
		if(dataStoreOptions!=null && dataStoreOptions.getDsOptions()!=null && dataStoreOptions.getDsOptions().size()>0) {
			Iterator<String> iterator = dataStoreOptions.getDsOptions().keySet().iterator();
			if(iterator.hasNext()) {
				String optionName = iterator.next();
				dataStoreOptionValue= dataStoreOptions.getDsOptions().get(optionName);
			}
		}
		
		String historyColumn =null; 
		
		for(DataStoreColumn column:columns) {
			// The alias comes from the column itself, then from the alias map, and finally from
			// the column name.
			String alias= column.getAlias()!=null?column.getAlias():extractDataStore.nullSafeColumnAliasMap().get(column.getName());
			if(alias==null)
				alias=column.getName();
			// A column without an option in either place is not a characteristic column: it is
			// treated as a flashback version column, as a key column when it is a primary key
			// other than the special column, or else dropped.
			if(columnOptionMap.get(alias)==null && (column.getColumnOption()==null || column.getColumnOption().size()<=0)) {
				alias= dbClient.getFlashbackVersionColumnAlias(column.getName());
				boolean isFlashbackVersionColumn = DBExtractConstant.DEFAULT_FLASHBACK_VERSION_COLUMN_MAP.containsKey(alias);
				if(isFlashbackVersionColumn) {
					// Version columns are selected only in flashback mode; otherwise they are
					// reported as missing, because a query without VERSIONS BETWEEN cannot produce
					// them.
					if(extractDataStore.isFlashbackIncrementalExtract()) {
						flashBackRelatedColumns.add(alias);
					} else {
						missingColumns.add(column.getName());
					}
					continue;
				}
				if(column.isIsPrimaryKey() && !column.getName().equals(ExtractUtil.GBU_SPECIAL_COLUMN)) {
					selectColumns.add(column.getName());
				}
				continue;
			}
			
			String columnOption=null;
			// An option in columnOptionMap takes precedence over the column's own first option; a
			// column whose first option value is null is skipped.
			if(columnOptionMap.get(alias)!=null) {
				columnOption=columnOptionMap.get(alias);
			} else {
				columnOption=column.getColumnOption().get(0).getOptionValue();
				if(columnOption==null) 
					continue;
			}
			
			// The ad hoc test must come first because "ADHOC_CHAR_VAL" contains "CHAR_VAL"; in the
			// opposite order every ad hoc column would be classed as predefined.
			if(columnOption.contains(ADHOC_CHAR_VAL)) {
				adhocColumns.add(alias);
			}else if(columnOption.contains(CHAR_VAL)) {
				predefinedColumns.add(alias);
			}
			//determine the history column from the data store option, else from the column option
			if(historyColumn==null) {
				if(dataStoreOptionValue!=null) {
					// The pseudo prefix is tested before "SEQ_NUM" because
					// "PSEUDO_HISTORY_SEQ_NUM" contains both.
					if(dataStoreOptionValue.contains(PSEUDO_HISTORY_COLUMN_PREFIX)) {
						historyColumn=PSEUDO_HISTORY_COLUMN;
					}
					else if(dataStoreOptionValue.contains("SEQ_NUM")) {
						historyColumn="SEQ_NUM";
					}
					else if(dataStoreOptionValue.contains("EFFDT")) {
						historyColumn="EFFDT";						
					}
				}else  if(columnOption!=null) {
					if(columnOption.contains(PSEUDO_HISTORY_COLUMN_PREFIX)) {
						historyColumn=PSEUDO_HISTORY_COLUMN;
					}else if(columnOption.contains("SEQ_NUM")) {
						historyColumn="SEQ_NUM";						
					}
					else if(columnOption.contains("EFFDT")) {
						historyColumn="EFFDT";
					}
				}
			}
		}
		// Sorting makes key order deterministic; the history and flashback columns added after
		// this stay at the end, history first.
		Collections.sort(selectColumns);
		
		if(historyColumn!=null) {
			// For pseudo history, SEQ_NUM is added to the data store but not to selectColumns,
			// because the pseudo templates already emit a constant SEQ_NUM.
			if(historyColumn.equals(PSEUDO_HISTORY_COLUMN)) {
				DataStoreColumn sequenceNumberColumn = createColumn("SEQ_NUM", "SEQ_NUM", "NUMBER");
				extractDataStore.getDataStore().getColumns().add(sequenceNumberColumn);
			} else if(historyColumn.equals("EFFDT")) {
				selectColumns.add("EFFDT");
				//add column to the data store
				DataStoreColumn effDateColumn = createColumn("EFFDT", "EFFDT", ExtractorUtil.getDateDataType());
				extractDataStore.getDataStore().getColumns().add(effDateColumn);
			}
			else if(historyColumn.equals("SEQ_NUM")) {
				selectColumns.add("SEQ_NUM");
				//add column to the data store
				DataStoreColumn sequenceNumberColumn = createColumn("SEQ_NUM", "SEQ_NUM", "NUMBER");
				extractDataStore.getDataStore().getColumns().add(sequenceNumberColumn);
			}
		}
		if(flashBackRelatedColumns!=null && flashBackRelatedColumns.size()>0)
			selectColumns.addAll(flashBackRelatedColumns);
		// The outer select uses bare names and the inner select uses "tbl." names; a key with a
		// conversion, such as K1, becomes "nvl(trim(tbl.K1),'-1') as K1" inside and "K1" outside.
		String selectColumnList=getSelectColumnList(selectColumns,columnToConversionMap,false);
		String selectColumnListWithPrefix=getSelectColumnList(selectColumns,columnToConversionMap,true);
		
		// Assumes the name begins with FAW_PIVOT_; a name shorter than the prefix throws
		// StringIndexOutOfBoundsException.
		String sourceTable= dataStoreName.substring(PIVOT_TABLE_PREFIX.length());
		// An empty list yields an empty string, which skips that query below.
		String predefinedColumnList=getColumnList(predefinedColumns);
		String adHocColumnList=getColumnList(adhocColumns);
		
		String preDefinedColumnsQuery="";
		String adHocColumnsQuery="";
		
		StringBuilder versionsStartSCNTimestampFilter = new StringBuilder();
		// Built once and shared by both queries, but inserted only in flashback mode.
		dbClient.constructIncrFlashbackQueryFilter(versionsStartSCNTimestampFilter, extractDataStore, true);
		
		if(predefinedColumnList!=null && predefinedColumnList.length()>0) {
			if(PSEUDO_HISTORY_COLUMN.equals(historyColumn)) {
				preDefinedColumnsQuery=SELECT_STATEMENT_PSEUDO_HISTORYCOLUMN_PREDEFINED_VALUE.replace(SOURCE_TABLE,sourceTable)
						.replace(SELECT_COLUMN_LIST,selectColumnList)
						.replace(SELECT_COLUMN_LIST_WITH_PREFIX, selectColumnListWithPrefix)
						.replace(PREDEFINED_COLUMN_LIST, predefinedColumnList);
			} else {
				preDefinedColumnsQuery=SELECT_STATEMENT_PREDEFINED_VALUE.replace(SOURCE_TABLE,sourceTable)
						.replace(SELECT_COLUMN_LIST,selectColumnList)
						.replace(SELECT_COLUMN_LIST_WITH_PREFIX, selectColumnListWithPrefix)
						.replace(PREDEFINED_COLUMN_LIST, predefinedColumnList);
			}
			
			// Flashback mode scans all row versions with a start filter, row-SCN mode adds " AND
			// ora_rowscn>= scn", and otherwise all three tokens are cleared for a full read.
			if (extractDataStore.isFlashbackIncrementalExtract()) {
				preDefinedColumnsQuery = preDefinedColumnsQuery.replace(VERSIONS_BETWEEN_CLAUSE, " VERSIONS BETWEEN SCN MINVALUE AND MAXVALUE ");
				preDefinedColumnsQuery = preDefinedColumnsQuery.replace(VERSIONS_STARTSCN_TIMESTAMP_FILTER, versionsStartSCNTimestampFilter.toString());
				preDefinedColumnsQuery = preDefinedColumnsQuery.replace(ORA_ROWSCN_FILTER,"");
			} else if (StringUtils.isNotBlank(timestampToScn)) {
				String rowScnFilter = getRowScnFilter(timestampToScn);
	            preDefinedColumnsQuery = preDefinedColumnsQuery.replace(VERSIONS_BETWEEN_CLAUSE, "");
				preDefinedColumnsQuery = preDefinedColumnsQuery.replace(VERSIONS_STARTSCN_TIMESTAMP_FILTER, "");
				preDefinedColumnsQuery = preDefinedColumnsQuery.replace(ORA_ROWSCN_FILTER, rowScnFilter);
			} else {
				preDefinedColumnsQuery = preDefinedColumnsQuery.replace(VERSIONS_BETWEEN_CLAUSE, "");
				preDefinedColumnsQuery = preDefinedColumnsQuery.replace(VERSIONS_STARTSCN_TIMESTAMP_FILTER, "");
				preDefinedColumnsQuery = preDefinedColumnsQuery.replace(ORA_ROWSCN_FILTER, "");
			}
		}
		
		if(adHocColumnList!=null && adHocColumnList.length()>0) {
			// Checked before the pseudo-history case, so this table takes the special template
			// whatever its history column.
			if(dataStoreName.equals(ADHOC_SPECIAL_TABLE)) {
				adHocColumnsQuery=SELECT_STATEMENT_ADHOC_VALUE_SPECIAL_CASE.replace(SOURCE_TABLE,sourceTable)
						.replace(SELECT_COLUMN_LIST,selectColumnList)
						.replace(SELECT_COLUMN_LIST_WITH_PREFIX, selectColumnListWithPrefix)
						.replace(ADHOC_COLUMN_LIST, adHocColumnList);
			} else  if(PSEUDO_HISTORY_COLUMN.equals(historyColumn)) {
  
				adHocColumnsQuery=SELECT_STATEMENT_PSEUDO_HISTORYCOLUMN_ADHOC_VALUE.replace(SOURCE_TABLE,sourceTable)
						.replace(SELECT_COLUMN_LIST,selectColumnList)
						.replace(SELECT_COLUMN_LIST_WITH_PREFIX, selectColumnListWithPrefix)
						.replace(ADHOC_COLUMN_LIST, adHocColumnList);
			}else {
				adHocColumnsQuery=SELECT_STATEMENT_ADHOC_VALUE.replace(SOURCE_TABLE,sourceTable)
						.replace(SELECT_COLUMN_LIST,selectColumnList)
						.replace(SELECT_COLUMN_LIST_WITH_PREFIX, selectColumnListWithPrefix)
						.replace(ADHOC_COLUMN_LIST, adHocColumnList);
			}
			
			if (extractDataStore.isFlashbackIncrementalExtract()) {
				adHocColumnsQuery = adHocColumnsQuery.replace(VERSIONS_BETWEEN_CLAUSE, " VERSIONS BETWEEN SCN MINVALUE AND MAXVALUE ");
				adHocColumnsQuery = adHocColumnsQuery.replace(VERSIONS_STARTSCN_TIMESTAMP_FILTER, versionsStartSCNTimestampFilter.toString());
				adHocColumnsQuery = adHocColumnsQuery.replace(ORA_ROWSCN_FILTER,"");
			} else if (StringUtils.isNotBlank(timestampToScn)) {
				String rowScnFilter = getRowScnFilter(timestampToScn);
				adHocColumnsQuery = adHocColumnsQuery.replace(VERSIONS_BETWEEN_CLAUSE, "");
				adHocColumnsQuery = adHocColumnsQuery.replace(VERSIONS_STARTSCN_TIMESTAMP_FILTER, "");
				adHocColumnsQuery = adHocColumnsQuery.replace(ORA_ROWSCN_FILTER, rowScnFilter);
			} else {
				adHocColumnsQuery = adHocColumnsQuery.replace(VERSIONS_BETWEEN_CLAUSE, "");
				adHocColumnsQuery = adHocColumnsQuery.replace(VERSIONS_STARTSCN_TIMESTAMP_FILTER, "");
				adHocColumnsQuery = adHocColumnsQuery.replace(ORA_ROWSCN_FILTER, "");
			}
			
		}
		
		logger.info("Predefined Columns Query:"+preDefinedColumnsQuery);
		logger.info("AdHocColumnsQuery Columns Query:"+adHocColumnsQuery);
		// Both parts come from the same select lists, so their columns line up by position; UNION,
		// unlike UNION ALL, also removes identical rows.
		if(preDefinedColumnsQuery.length()>0 && adHocColumnsQuery.length()>0) {
			return preDefinedColumnsQuery+"\nUNION\n"+adHocColumnsQuery;
		}else if(preDefinedColumnsQuery.length()>0) {
			return preDefinedColumnsQuery;
		}else if(adHocColumnsQuery.length()>0) {
			return adHocColumnsQuery;
		}
		// Reached only when neither characteristic list had a column.
		throw new DataExtractException("Error in data extraction for pivot Table:"+dataStoreName);
	}

	/**
	 * Returns text that starts with " AND" because the templates place it after the char_type_cd
	 * IN predicate; an SCN 500 gives " AND ora_rowscn>= 500".
	 */
	private static String getRowScnFilter(String timestampToScn) {
		StringBuilder rowScnFilter = new StringBuilder();
		rowScnFilter.append(" AND ");
		rowScnFilter.append("ora_rowscn");
		rowScnFilter.append(">= ");
		rowScnFilter.append(timestampToScn);
		return rowScnFilter.toString();		
	}

	/**
	 * Quotes each entry and doubles embedded quotes, so ["A", "O'X"] gives 'A','O''X'; null
	 * entries are skipped.
	 */
	private static String getColumnList(List<String> columns) {
		
		StringBuilder columnList= new StringBuilder();
		for(int index=0;index<columns.size();index++) {
			if(columns.get(index)!=null) {
				columnList.append("'"+columns.get(index).replace("'", "''")+"'");
				if(index!=(columns.size()-1)) {
					columnList.append(",");
				}
			}
		}
		return columnList.toString();
	}
	
	/**
	 * Joins names with commas; with withPrefix set, names gain "tbl." and converted columns become
	 * nvl(trim(...),'-1') aliased back to the bare name, so a blank or null key yields '-1'. For
	 * ["A","B"] without the prefix the result is "A,B".
	 */
	private static String getSelectColumnList(List<String>columns, Map<String, String> columnToConversionMap, boolean withPrefix) {
		StringBuilder columnsList= new StringBuilder();
		String prefix = "";
		if(withPrefix) {
			prefix = "tbl.";
		}
		for(int index=0;index<columns.size();index++) {
			if(columns.get(index)!=null) {
				String columnName= prefix+columns.get(index);
				if(withPrefix && columnToConversionMap.get(columns.get(index))!=null) {
					columnName = "nvl(trim("+columnName+"),'-1') as "+columns.get(index);
				}
				if(index!=(columns.size()-1)) {
					columnsList.append(columnName).append(",");
				}else {
					columnsList.append(columnName);
				}
			}
		}
		return columnsList.toString();
	}
	
	/**
	 * Rewrites the data store's columns as primary keys in their existing order, then
	 * EFFDT/SEQ_NUM columns, then flashback version columns, then the pivot name and value
	 * columns. The same name list becomes both the alias list and the column order. Non-key
	 * characteristic columns are left out because their values arrive as rows of name and value.
	 */
	public static void modifyColumnsForDataFile(ExtractDataStore extractDataStore,DBClient dbClient) {
		List<DataStoreColumn> columns = extractDataStore.getDataStore().getColumns();
		List<DataStoreColumn> updatedColumns = new ArrayList<>();
		List<String> updatedColumnOrder = new ArrayList<>();
		
		
		List<DataStoreColumn> flashBackRelatedColumns=new ArrayList<>();
		for (DataStoreColumn dataStoreColumn: columns) {
			// The special column is dropped here by upper-case comparison; a fresh one is appended
			// at the end as the name column.
			if(dataStoreColumn.getName().toUpperCase().equals(ExtractUtil.GBU_SPECIAL_COLUMN)) {
				continue;
			}
			if(dataStoreColumn.isIsPrimaryKey()) {
				updatedColumns.add(dataStoreColumn);
				updatedColumnOrder.add(dataStoreColumn.getName());
				continue;
			}
			
			String alias= dbClient.getFlashbackVersionColumnAlias(dataStoreColumn.getName());
			boolean isFlashbackVersionColumn = DBExtractConstant.DEFAULT_FLASHBACK_VERSION_COLUMN_MAP.containsKey(alias);
			if(isFlashbackVersionColumn) {
				flashBackRelatedColumns.add(dataStoreColumn);
			}
			
		}
		// Reads from the original list by exact name, which includes SEQ_NUM or EFFDT columns that
		// getCustomColumnsQuery appended.
		List<DataStoreColumn> historyColumns = extractDataStore.getDataStore().getColumns().stream().filter(column -> column.getName().equals("EFFDT")|| column.getName().equals("SEQ_NUM")).collect(Collectors.toList());
		if(historyColumns!=null && historyColumns.size()>0) {
			updatedColumns.addAll(historyColumns);
			updatedColumnOrder.addAll(historyColumns.stream().map(column -> column.getName()).collect(Collectors.toList()));
		}
		if(flashBackRelatedColumns!=null && flashBackRelatedColumns.size()>0) {
			updatedColumns.addAll(flashBackRelatedColumns);
			updatedColumnOrder.addAll(flashBackRelatedColumns.stream().map(column -> column.getName()).collect(Collectors.toList()));
		}
		
		// The name column carries GBU_SPECIAL_COLUMN as its alias; the value column gets no alias.
		// Both are string typed.
		DataStoreColumn columnName = createColumn(ExtractUtil.GBU_PIVOT_COLUMN_NAME, ExtractUtil.GBU_SPECIAL_COLUMN,ExtractorUtil.getStringDataType());
		updatedColumns.add(columnName);
		updatedColumnOrder.add(columnName.getName());
		
		DataStoreColumn columnValue = createColumn(ExtractUtil.GBU_PIVOT_COLUMN_VALUE,null,ExtractorUtil.getStringDataType());
		updatedColumns.add(columnValue);
		updatedColumnOrder.add(columnValue.getName());
		
		extractDataStore.getDataStore().setColumns(updatedColumns);
		extractDataStore.setAliasColumns(updatedColumnOrder);
		extractDataStore.setColumnOrder(updatedColumnOrder);
	}

	

	/**
	 * A null alias leaves the alias unset; the column is not marked as a primary key.
	 */
	private static DataStoreColumn createColumn(String name, String alias, String dataType) {
		DataStoreColumn column = new DataStoreColumn();
		column.setName(name);
		if(alias!=null)
			column.setAlias(alias);
		column.setDataType(dataType);
		return column;
	}
	
	/**
	 * Each call replaces any earlier options on both objects with one shared new options object
	 * holding only the HISTORY_COLUMN entry, so the last call wins; pivotTableDataStoreInfo must
	 * not be null.
	 */
	private static void updateDataStoreOptions(DataStoreInfo pivotTableDataStoreInfo,
			DataStoreMeta dataStoreMeta, String historyColumnName) {
		Map<String,String> dsOptions = new HashMap<>();
		dsOptions.put(HISTORY_COLUMN_KEY,historyColumnName);
		DataStoreOptions dataStoreOptions = new DataStoreOptions();
		dataStoreOptions.setDsOptions(dsOptions);
		pivotTableDataStoreInfo.setDataStoreOptions(dataStoreOptions);
		dataStoreMeta.setDataStoreOptions(dataStoreOptions);
		
	}
	
}
