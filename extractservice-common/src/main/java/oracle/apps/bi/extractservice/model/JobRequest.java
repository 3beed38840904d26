/*
 * Wraps a job's status and tenant id around its data definition.
 */
package oracle.apps.bi.extractservice.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class JobRequest {
    private String status;

    private String tenantId;

    private JobDataDefinition jobDataDefinition;
}
