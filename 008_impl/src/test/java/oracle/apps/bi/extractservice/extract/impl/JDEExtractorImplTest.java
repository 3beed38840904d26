package oracle.apps.bi.extractservice.extract.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.apps.bi.extractservice.extract.Extractor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * JDE data stores on H2 in Oracle mode, ALL_TABLES given as a table.
 */
class JDEExtractorImplTest {

    @Test
    void dataStoresOfTheSchemaNames() throws Exception {
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(JDEApplication.class).web(WebApplicationType.NONE).run();
                Connection conn = DriverManager.getConnection("jdbc:h2:mem:jde_i6;MODE=Oracle")) {
            try (Statement st = conn.createStatement()) {
                st.execute("CREATE TABLE ALL_TABLES (OWNER VARCHAR2(128), TABLE_NAME VARCHAR2(128))");
                st.execute("INSERT INTO ALL_TABLES VALUES ('PRODDTA', 'F0101'), ('PRODCTL', 'F0005'), ('TESTDTA', 'F0011')");
            }
            JDEExtractorImpl extractor = (JDEExtractorImpl) ctx.getBeansOfType(Extractor.class).values().stream()
                    .filter(e -> "JDE".equals(e.getSourceType())).findFirst().orElseThrow();
            Properties props = new Properties();
            props.put("SCHEMA_NAMES", " PRODDTA, PRODCTL ");
            extractor.setProperties(props);
            DBClient client = new DBClient(props);
            client.setConnection(conn);
            extractor.setDBClient(client);

            List<String> found = new ArrayList<>();
            extractor.extractDataStores().forEachRemaining(d -> found.add(d.getOfferingId() + ":" + d.getName() + ":" + d.getLabel()));
            assertEquals(List.of("PRODCTL:PRODCTL.F0005:F0005", "PRODDTA:PRODDTA.F0101:F0101"), found);
        }
    }
}
