/*
 * Describes one job: its ids and type, the data stores and offerings it covers, and string maps of
 * job, source, target and secure settings. The has methods check for null before the maps are
 * read.
 */
package oracle.apps.bi.extractservice.model;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class JobDataDefinition {

    private long jobId;

    private String requestId;

    private String jobType;

    private List<DataStore> dataStores;

    private List<Offering> offerings;

    private Map<String, String> jobConfig;

    private Map<String, String> sourceConfig;

    private Map<String, String> targetConfig;

    private Map<String, String> secureContent;

    public boolean hasJobConfig() {
        return this.jobConfig != null && !this.jobConfig.isEmpty();
    }

    public boolean hasTargetConfig() {
        return this.targetConfig != null && !this.targetConfig.isEmpty();
    }

    /**
     * Unlike the other has methods, this one checks only for null, so an empty source map counts
     * as present.
     */
    public boolean hasSourceConfig() {
        return this.sourceConfig != null;
    }

    public boolean hasSecureContent() {
        return this.secureContent != null && !this.secureContent.isEmpty();
    }
}
