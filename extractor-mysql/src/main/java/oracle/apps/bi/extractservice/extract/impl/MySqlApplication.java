/*
 * Starts a Spring Boot application whose configuration and component scanning are rooted at this
 * class.
 */
package oracle.apps.bi.extractservice.extract.impl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MySqlApplication {
	
	
	public static void main(String[] args) {
		SpringApplication.run(MySqlApplication.class, args);
	}

}
