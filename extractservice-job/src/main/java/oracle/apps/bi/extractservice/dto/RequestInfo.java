/*
 * Holds the identity of one request for logging and tenant context: user, tenant, application,
 * correlation ID, session ID, and the tenant the request started with. Instances come from the
 * four-argument constructor or from the nested Builder, and Correlation keeps one per thread. The
 * tenant can be changed later through setTenant while initialTenant keeps the first value, so both
 * stay available.
 */
package oracle.apps.bi.extractservice.dto;

import java.io.Serializable;
import java.util.UUID;

public class RequestInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String user;
    private String tenant;
    private String application;
    private String correlationID;
    private String sessionId;
    private String initialTenant;

    /**
     * Sets tenant and initialTenant to the same tenantId; user stays null because this constructor
     * takes none.
     */
    public RequestInfo(final String correlationId, final String sessionId, final String appName, final String tenantId) {
        this.correlationID = correlationId;
        this.application = appName;
        this.sessionId = sessionId;
        this.tenant = tenantId;
        this.initialTenant = tenantId;
    }

    /**
     * Leaves every field null; Builder.build starts from here and fills the fields through the
     * setters.
     */
    public RequestInfo() {

    }

    public String getUser() {
        return this.user;
    }

    public String getTenant() {
        return this.tenant;
    }

    public String getApplication() {
        return this.application;
    }

    public String getCorrelationID() {
        return this.correlationID;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setUser(final String user) {
        this.user = user;
    }

    public void setTenant(final String tenant) {
        this.tenant = tenant;
    }

    public void setApplication(final String application) {
        this.application = application;
    }

    public void setCorrelationID(final String correlationID) {
        this.correlationID = correlationID;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public String getInitialTenant() {
        return initialTenant;
    }

    /**
     * Private, so only the constructor and Builder.build can set initialTenant; Builder can reach
     * it because it is a nested class. After that it no longer follows setTenant.
     */
    private void setInitialTenant(final String initialTenant) {
        this.initialTenant = initialTenant;
    }

    @Override
    public String toString() {
        return "RequestInfo{" +
                "user='" + user + '\'' +
                ", tenant='" + tenant + '\'' +
                ", application='" + application + '\'' +
                ", correlationID='" + correlationID + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", initialTenant='" + initialTenant + '\'' +
                '}';
    }

    /**
     * Fluent builder in which only application is required; each setter-style method returns this
     * so calls chain, as in new Builder(app).tenant(t).build().
     */
    public static class Builder {
        String user;
        String tenant;
        String application;
        String correlationID;
        String sessionId;
        String clientId;

        public Builder(final String application) {
            this.application = application;
        }

        public Builder tenant(final String tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder correlationID(final String correlationID) {
            this.correlationID = correlationID;
            return this;
        }

        public Builder sessionId(final String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public RequestInfo build() {
            RequestInfo requestInfo = new RequestInfo();
            requestInfo.setUser(this.user);
            requestInfo.setApplication(this.application);
            requestInfo.setSessionId(this.sessionId);
            // A missing correlation ID is replaced by a random UUID string, so every built
            // RequestInfo has one; any non-null value is kept as given.
            requestInfo.setCorrelationID(this.correlationID == null ? UUID.randomUUID().toString() : this.correlationID);

            // tenant and initialTenant start out equal here, the same as in the four-argument
            // constructor.
            requestInfo.setTenant(this.tenant);
            requestInfo.setInitialTenant(this.tenant);

            return requestInfo;
        }
    }
}
