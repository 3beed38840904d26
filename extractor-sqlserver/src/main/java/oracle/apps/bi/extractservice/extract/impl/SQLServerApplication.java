/*
 * Starts the SQL Server extractor as a Spring Boot application, which scans for components from
 * this package downward.
 */
package oracle.apps.bi.extractservice.extract.impl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SQLServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(SQLServerApplication.class, args);
    }
}
