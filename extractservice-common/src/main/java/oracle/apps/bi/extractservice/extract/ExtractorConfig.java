/*
 * Mutable settings holder for one extraction job, with Lombok-generated getters, setters and
 * toString.
 */
package oracle.apps.bi.extractservice.extract;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ExtractorConfig {

    Map<String, String> config;

    /**
     * Starts as an empty map, while config stays null until set.
     */
    Map<String, Object> adhocConfig = new HashMap<>(0);

    private Long jobId;

    private String requestId;

    private String jobType;

    private String tenantId;

}
