/*
 * Builds a MySQL JDBC data source from extract properties and opens connections through the base
 * client's retry helper. The constructor copies the database, host, port, user and password into
 * the MysqlDataSource and parses the source data type mapping. It then turns on SSL with identity
 * verification before applying any pass-through JDBC properties, so those are applied after the
 * defaults. createConnection stores the connection in both conn and volatileConn, and the two
 * getters supply the SQL fragments for parsing timestamps.
 */
package oracle.apps.bi.extractservice.extract.impl.client;

import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.DATABASE_PROPERTY;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.KEY_EXRTSVC_MYSQL_SOURCE_DATATYPES;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.MYSQL_TIMESTAMP_FORMAT;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.VERIFY_IDENTITY;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.SSL_MODE;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.STR_TO_DATE_WITH_BRACKET;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.USE_SSL;
import static oracle.apps.bi.extractservice.extract.impl.constant.MySqlConstant.VERIFY_SERVER_CERTIFICATE;

import com.mysql.cj.conf.RuntimeProperty;
import com.mysql.cj.jdbc.MysqlDataSource;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.Getter;

import oracle.apps.bi.extractservice.extract.impl.DBClient;
import oracle.apps.bi.extractservice.model.DataStoreColumnMeta;
import oracle.apps.bi.extractservice.util.ExtractUtil;

public class MySqlClient extends DBClient {
    /**
     * Driver property names of the three SSL settings that populateJDBCProperties sets by default.
     */
    public final static Set<String> ALREADY_CONFIGURED_KEY_SET = Set.of(USE_SSL, SSL_MODE, VERIFY_SERVER_CERTIFICATE);
    /**
     * Parsed once in the constructor from the EXRTSVC_MYSQL_SOURCE_DATATYPES property, keyed by
     * source data type.
     */
    @Getter
    private final Map<String, DataStoreColumnMeta> jmcColumnTypeToOracleTypeMap;
    @Getter
    MysqlDataSource dataSource = new MysqlDataSource();

    public MySqlClient(Properties props) {
        super(props);

        dataSource.setDatabaseName(props.getProperty(DATABASE_PROPERTY));
        dataSource.setServerName(props.getProperty("HOSTNAME"));
        // A missing PORT_NUMBER falls back to 3306, but a non-numeric value throws
        // NumberFormatException out of the constructor.
        int portNumber = Integer.parseInt(props.getProperty("PORT_NUMBER", "3306"));
        dataSource.setPortNumber(portNumber);
        dataSource.setUser(props.getProperty("USERNAME"));
        dataSource.setPassword(props.getProperty("PASSWORD"));

        String jmcDataTypeValues = props.getProperty(KEY_EXRTSVC_MYSQL_SOURCE_DATATYPES);
        jmcColumnTypeToOracleTypeMap = ExtractUtil.parseJmcDataTypeValues(jmcDataTypeValues);

        // Runs after the identity fields are set, so the SSL defaults and any extra JDBC
        // properties are applied last.
        populateJDBCProperties(props, dataSource);
    }

    private void populateJDBCProperties(Properties properties, MysqlDataSource dataSource) {
        /*
        Default properties set
        */
        try {
            // These setters declare SQLException, so it is wrapped unchecked to keep the
            // constructor free of a throws clause.
            dataSource.setUseSSL(true);
            dataSource.setVerifyServerCertificate(true);
            dataSource.setSslMode(VERIFY_IDENTITY);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        Properties jdbcProperties = ExtractUtil.getJDBCConnProperties(properties);

        populateOtherJDBCProperties(jdbcProperties, dataSource);
    }

    private void populateOtherJDBCProperties(Properties jdbcProperties, MysqlDataSource dataSource) {
        for (String key : jdbcProperties.stringPropertyNames()) {
            String value = jdbcProperties.getProperty(key);
            // The key is looked up by its driver property name; a null result is logged and
            // skipped, so one unknown key does not stop the others.
            RuntimeProperty<Object> runtimeProperty = dataSource.getProperty(key);
            if (runtimeProperty != null) {
                // The driver's property definition parses the text into the property's type
                // (integer, boolean, enum and so on).
                runtimeProperty.setValue(runtimeProperty.getPropertyDefinition().parseObject(value, null));
                dataSource.addProperty(runtimeProperty);
            } else {
                logger.error("Jdbc connection property: {} Not Supported in MySQL", key);
            }
        }
    }

    @Override
    public void createConnection(String premsg) throws Exception {
        long time = System.currentTimeMillis();

        logger.info("{}Create DB jdbc connection", premsg);
        // Retry count, delay and overall time limit come from the base class, and each attempt
        // calls getConnection afresh.
        conn = volatileConn = callWithRetry(premsg, dataSource::getConnection, connRetryLimit,
                connRetryDelayInMillis, connRetryTimeLimitInMillis);

        // The measured time includes every failed attempt and retry delay.
        long execTime = System.currentTimeMillis() - time;

        logger.info("{}CreateDBConnTimeInMs={}", premsg, execTime);
    }

    @Override
    public void close() {
        super.close();
        logger.info("Closing MySqlExtractorImpl");
    }

    /**
     * Opens both the function call and the string literal, so the caller must append the value, a
     * closing quote, a comma and getTimeStampFormat().
     */
    public String getStringToDateFunctionName() {
        return STR_TO_DATE_WITH_BRACKET;
    }

    public String getTimeStampFormat() {
        return MYSQL_TIMESTAMP_FORMAT;
    }
}
