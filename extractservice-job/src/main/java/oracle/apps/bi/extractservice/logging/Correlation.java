/*
 * Keeps the current request's RequestInfo in an InheritableThreadLocal so logging and tenant code
 * can read it from any thread without passing it around. getId lazily creates and stores a default
 * entry with tenant REMOTE_AGENT when none is set. Threads created after a value is set start with
 * the same RequestInfo object.
 */
package oracle.apps.bi.extractservice.logging;

import oracle.apps.bi.extractservice.dto.RequestInfo;

public class Correlation {
    private static String applicationName;
    private static final InheritableThreadLocal<RequestInfo> id = new InheritableThreadLocal<>();

    public static RequestInfo getId() {
        RequestInfo current = id.get();
        if(current == null) {
            return initialize();
        } else {
            return current;
        }
    }

    public static void setId(final RequestInfo requestInfo) {
        id.set(requestInfo);
    }

    public static void remove() {
        id.remove();
    }

    public static String getApplicationName() {
        return applicationName;
    }

    public static void setApplicationName(final String applicationName) {
        Correlation.applicationName = applicationName;
    }

    /**
     * Runs current thread in different tenant.
     * @param tenant tenantId
     */
    public static void runAsTenant(final String tenant) {
        RequestInfo requestInfo = getId();
        if (requestInfo == null) {
            throw new RuntimeException("Request info for current context is not initialized");
        }
        // Changes the shared RequestInfo in place, so other threads that inherited the same
        // instance also see the new tenant; initialTenant is unchanged.
        requestInfo.setTenant(tenant);
    }

    public static RequestInfo initialize() {
        RequestInfo requestInfo = new RequestInfo.Builder(applicationName)
                .tenant("REMOTE_AGENT")
                .build();
        setId(requestInfo);
        return requestInfo;
    }
}
