/*
 * Opens JDBC connections to SQL Server on top of DBClient. The constructor settles what is reused
 * later: connection properties with encrypt and trustServerCertificate defaults filled in, a
 * driver instance loaded by reflection, and a datatype mapping parsed from one property.
 * createConnection then builds the URL from the inherited properties and passes it, with those
 * connection properties, to the driver inside callWithRetry.
 */
package oracle.apps.bi.extractservice.extract.impl.client;

import static java.util.Map.entry;
import static oracle.apps.bi.extractservice.extract.impl.constant.SQLServerConstant.CONVERT_TO_DATE;
import static oracle.apps.bi.extractservice.extract.impl.constant.SQLServerConstant.DRIVER_CLASS_NAME;
import static oracle.apps.bi.extractservice.extract.impl.constant.SQLServerConstant.ENCRYPT;
import static oracle.apps.bi.extractservice.extract.impl.constant.SQLServerConstant.JMC_SQLSERVER_DATATYPES;
import static oracle.apps.bi.extractservice.extract.impl.constant.SQLServerConstant.SQLSERVER_TIMESTAMP_FORMAT;
import static oracle.apps.bi.extractservice.extract.impl.constant.SQLServerConstant.TRUST_SERVER_CERTIFICATE;

import java.lang.reflect.InvocationTargetException;
import java.sql.Driver;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;

import oracle.apps.bi.extractservice.extract.impl.DBClient;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.util.ExtractUtil;

@Getter
public class SQLServerClient extends DBClient {
  private final Driver sqlServerDriver;
  private final Properties connectionProperties;
  private final Map<String, DataStoreColumnMeta> jmcColumnTypeToOracleTypeMap;
  /**
   * Immutable; its values fill only keys the caller left unset, encrypt true and
   * trustServerCertificate false.
   */
  private final Map<String, String> defaultProperties = Map.ofEntries(
      entry("encrypt", ENCRYPT),
      entry("trustServerCertificate", TRUST_SERVER_CERTIFICATE));

  public SQLServerClient(Properties props) {
    super(props);

    try {
      // defaultProperties is already set here, since field initializers run after super(props) and
      // before this body.
      this.connectionProperties = this.getConnectionProperties(props);
      // A missing driver class or constructor ends construction with an unchecked exception; the
      // instance is called directly rather than through DriverManager.
      this.sqlServerDriver = (Driver) Class.forName(DRIVER_CLASS_NAME).getDeclaredConstructor().newInstance();
      String jmcDataTypeValues = props.getProperty(JMC_SQLSERVER_DATATYPES);
      this.jmcColumnTypeToOracleTypeMap = ExtractUtil.parseJmcDataTypeValues(jmcDataTypeValues);
    } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException |
             ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void createConnection(String premsg) throws Exception {
    long time = System.currentTimeMillis();
    logger.info("{}Create DB jdbc connection", premsg);
    String url = buildJDBCUrl(this.properties);
    // Both connection fields get the same connection; each attempt calls the driver with the URL
    // and properties built before it.
    this.conn = this.volatileConn = callWithRetry(premsg,
        () -> sqlServerDriver.connect(url, connectionProperties),
        connRetryLimit, connRetryDelayInMillis, connRetryTimeLimitInMillis);
    // Timed from before the first attempt, so the logged time includes any retries.
    long execTime = System.currentTimeMillis() - time;
    logger.info("{}CreateDBConnTimeInMs={}", premsg, execTime);
  }

  /**
   * Example: JDBC properties {encrypt=false} come back as {encrypt=false,
   * trustServerCertificate=false}; when none are given, a new set holds both defaults.
   */
  private Properties getConnectionProperties(Properties props) {
    Properties jdbcProperties = ExtractUtil.getJDBCConnProperties(props);
    if (!jdbcProperties.isEmpty()) {
      for (Map.Entry<String, String> property : defaultProperties.entrySet()) {
        if (jdbcProperties.getProperty(property.getKey()) == null) {
          jdbcProperties.put(property.getKey(), property.getValue());
        }
      }
      return jdbcProperties;
    }
    Properties defaults = new Properties();
    ExtractUtil.putAllMap(defaults, defaultProperties);
    return defaults;
  }

  private String buildJDBCUrl(Properties props) {
    // Only the port has a fallback, 1433; a missing server, database, user or password becomes the
    // text "null" in the URL. User and password are put in braces, a '}' in them doubled, so a ';',
    // '=' or brace in them stays part of the value.
    return "jdbc:sqlserver://" + props.getProperty("serverName") +
        ":" + props.getProperty("portNumber", "1433") +
        ";database=" + props.getProperty("databaseName") +
        ";username={" + String.valueOf(props.getProperty("username")).replace("}", "}}") +
        "};password={" + String.valueOf(props.getProperty("password")).replace("}", "}}") +
        "};";
  }

  /**
   * Returns only the opening of a convert call, ending in a quote, so the caller must append the
   * date text and close the quote and parenthesis.
   */
  public String getStringToDateFunctionName() {
    return CONVERT_TO_DATE;
  }

  public String getTimeStampFormat() {
    return SQLSERVER_TIMESTAMP_FORMAT;
  }

  @Override
  public void close() {
    super.close();
  }
}
