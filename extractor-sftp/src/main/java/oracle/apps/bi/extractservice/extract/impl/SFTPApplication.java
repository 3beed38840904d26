/*
 * Starts the SFTP extractor as a Spring Boot application; component scanning begins at this
 * package.
 */
package oracle.apps.bi.extractservice.extract.impl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SFTPApplication {
	public static void main(String[] args) {
        SpringApplication.run(SFTPApplication.class, args);
    }
}
