package oracle.apps.bi.extractservice.model;

import java.io.Serializable;

/**
 * The group a data store belongs to.
 */
public class DataStoreGroupInfo implements Serializable {
    /**
     * Serialized instances stay readable only while this value is unchanged.
     */
    private static final long serialVersionUID = 1L;
}
