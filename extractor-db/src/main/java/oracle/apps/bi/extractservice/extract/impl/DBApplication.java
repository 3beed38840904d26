/*
 * Boots the Spring application context for the DB extractor through SpringApplication.run with
 * this class.
 */
package oracle.apps.bi.extractservice.extract.impl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DBApplication {

    public static void main(String[] args) {
        SpringApplication.run(DBApplication.class, args);
    }
}
