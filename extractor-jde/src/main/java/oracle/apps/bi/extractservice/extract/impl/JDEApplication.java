/*
 * Starts a Spring Boot application whose component scan begins at this package, so the extractor
 * beans here get registered.
 */
package oracle.apps.bi.extractservice.extract.impl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class JDEApplication {
    public static void main(String[] args) {
        SpringApplication.run(JDEApplication.class, args);
    }
}
