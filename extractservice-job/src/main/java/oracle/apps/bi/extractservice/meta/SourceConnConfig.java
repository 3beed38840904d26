/*
 * Mutable Lombok bean that holds an extract type, a tenant ID and two string maps of connection
 * settings, with generated getters, setters and toString.
 */
package oracle.apps.bi.extractservice.meta;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@NoArgsConstructor
@Setter
@ToString
public class SourceConnConfig {
    private String extractType;
    private Map<String, String> config;
    private Map<String, String> sourceConfig;
    private String tenantId;
}
