package oracle.apps.bi.extractservice.extract.util;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for Extractor
 */
public class ExtractorUtil {
  public static final int DEFAULT_VARCHAR_SIZE = 4000;
  public static final int DEFAULT_NUMERIC_PRECISION = 38;
  public static final int DEFAULT_NUMERIC_SCALE = 12;
  public static final int DEFAULT_BOOLEAN_SIZE = 5;
  public static final String NUMBER_TYPE = "NUMBER";
  public static final String VARCHAR_TYPE = "VARCHAR2";
  public static final String BOOLEAN = "BOOLEAN";
  public static final String VARCHAR2_SIZE_72 = "72";
  public static final String SYSTEM_GENERATED_SURROGATE_KEY = "SYSTEM_GENERATED_SURROGATE_KEY";
  public static final String SYSTEM_GENERATED_SURROGATE_KEY_LABEL = "System generated surrogate key";
  public static final String FAW_VERSIONED_SOURCES = "FAW_VERSIONED_SOURCES";
  public static final String EXRT = "EXRT";
  public static final String LOCODE_BUCKET_DIR = "LOCODE_BUCKET_DIR";
  public static final String SETUP_NOT_ALLOWED_METAEXTRACT_DATASOURCES = "SETUP_NOT_ALLOWED_METAEXTRACT_DATASOURCES";

  /**
   * Filled by an instance initializer that calls the type name getters, so the keys are VARCHAR2,
   * BOOLEAN, NUMBER, DATE and TIMESTAMP; a lookup of any other name, CHAR and FLOAT included,
   * returns null.
   */
  public static Map<String, Integer> typeNameToTypeCode = new HashMap<String, Integer>() {
      private static final long serialVersionUID = -8819579540085202365L;

      {
        put(getStringDataType(), Types.VARCHAR);
        put(getBooleanDataType(), Types.BOOLEAN);
        put(getNumericDataType(), Types.NUMERIC);
        put(getDateDataType(), Types.DATE);
        put(getTimestampDataType(), Types.TIMESTAMP);
      }
  };

  /**
   * Gets the string data type.
   *
   * @return the string data type
   */
  public static String getStringDataType() {
    // Returns the database type name VARCHAR2, not the JDBC name VARCHAR, so this value matches
    // the check in getSize.
    return VARCHAR_TYPE;
  }

  /**
   * Gets the char data type.
   *
   * @return the char data type
   */
  public static String getCharDataType() {
    return JDBCType.CHAR.getName();
  }

  /**
   * Gets the boolean data type.
   *
   * @return the boolean data type
   */
  public static String getBooleanDataType() {
    return JDBCType.BOOLEAN.getName();
  }

  /**
   * Gets the Numeric data type.
   *
   * @return the Numeric data type
   */
  public static String getNumericDataType() {
    return NUMBER_TYPE;
  }

  /**
   * Gets the date data type.
   *
   * @return the date data type
   */
  public static String getDateDataType() {
    return JDBCType.DATE.getName();
  }

  /**
   * Gets the timestamp data type.
   *
   * @return the timestamp data type
   */
  public static String getTimestampDataType() {
    return JDBCType.TIMESTAMP.getName();
  }

  /**
   * Gets the float data type.
   *
   * @return the float data type
   */
  public static String getFloatDataType() {
    return JDBCType.FLOAT.getName();
  }

  /**
   * Gets the size.
   *
   * @param type the type
   * @return the size
   */
  public static int getSize(String type) {
    // Only VARCHAR2 and BOOLEAN have a size; every other type gives 0, and a null type also gives
    // 0 because equals is called on the constant.
    if (VARCHAR_TYPE.equals(type)) {
      return DEFAULT_VARCHAR_SIZE;
    } else if (BOOLEAN.equals(type)) {
      return DEFAULT_BOOLEAN_SIZE;
    }
    return 0;
  }

  /**
   * Gets the precision.
   *
   * @param type the type
   * @return the precision
   */
  public static int getPrecision(String type) {
    // Unlike getSize, equals is called on the argument here, so a null type throws
    // NullPointerException. NUMBER gives precision 38.
    if (type.equals(NUMBER_TYPE)) {
      return DEFAULT_NUMERIC_PRECISION;
    }
    return 0;
  }

  /**
   * Gets the scale.
   *
   * @param type the type
   * @return the scale
   */
  public static int getScale(String type) {
    // NUMBER gives scale 12, leaving 26 digits before the point under precision 38; a null type
    // throws as in getPrecision.
    if (type.equals(NUMBER_TYPE)) {
      return DEFAULT_NUMERIC_SCALE;
    }
    return 0;
  }
}
