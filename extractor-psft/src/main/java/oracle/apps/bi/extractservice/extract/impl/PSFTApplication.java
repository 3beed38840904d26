/*
 * Starts the PSFT extractor as a Spring Boot application, scanning this package and below for
 * components.
 */
package oracle.apps.bi.extractservice.extract.impl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class PSFTApplication {
	public static void main(String[] args) {
		SpringApplication.run(PSFTApplication.class, args);//NOSONAR
	}
}
