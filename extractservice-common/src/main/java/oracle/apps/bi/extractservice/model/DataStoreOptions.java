/*
 * A data store's options as a string-to-string map, with Lombok data methods.
 */
package oracle.apps.bi.extractservice.model;

import java.util.Map;

import lombok.Data;

@Data
public class DataStoreOptions {
    private Map<String, String> dsOptions;
}
