/*
 * Registers one named Reactor Netty connection pool as a Spring bean, so that the HTTP clients
 * which inject it share a single bounded set of pooled connections.
 */
package oracle.apps.bi.extractservice.common.config;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import reactor.netty.resources.ConnectionProvider;

@Configuration
@Slf4j
public class WebClientConfig {

    @Bean("webClientConnectionProvider")
    ConnectionProvider webClientConnectionProvider(){
        // Each idle connection is closed after ten minutes, and a background sweep runs every ten
        // minutes. Every fifteen minutes, pools that have been inactive for ten minutes are
        // disposed. At most 500 connections are open at once, and up to 1000 further acquire
        // requests may wait for one.
        ConnectionProvider.Builder connectionProviderBuilder = ConnectionProvider.builder("WebClientConnectionProvider")
                .maxIdleTime(Duration.ofMinutes(10))
                .evictInBackground(Duration.ofMinutes(10))
                .disposeInactivePoolsInBackground(Duration.ofMinutes(15), Duration.ofMinutes(10))
                .pendingAcquireMaxCount(1000)
                .maxConnections(500);

        return connectionProviderBuilder.build();
    }
}
