/*
 * Holds shared string constants: a correlation header name plus tenant and remote-agent keys.
 */
package oracle.apps.bi.extractservice.util;

public class RemoteAgentConstants {
	public static final String INACTIVE_TENANT = "INACTIVE_TENANT";
	/**
	 * Hyphenated header-style value, unlike the underscore-style values of the other constants.
	 */
	public static final String CORRELATION_ID = "X-Correlation-Id";
	public static final String X_TENANT_ID = "X_TENANT_ID";
	public static final String REMOTE_AGENT = "REMOTE_AGENT";
}
