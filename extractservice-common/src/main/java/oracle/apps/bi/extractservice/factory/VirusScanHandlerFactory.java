package oracle.apps.bi.extractservice.factory;

import java.util.Properties;

import oracle.apps.bi.extractservice.util.ExtractUtil;
import oracle.apps.bi.extractservice.virusscan.VirusScanHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the virus scan handler by reflection, so no static reference to its implementation is needed.
 */
public class VirusScanHandlerFactory {
    private static final Logger logger = LoggerFactory.getLogger(VirusScanHandlerFactory.class);

    /**
     * Initializes the {@link VirusScanHandler}
     * @param properties {@link Properties} containing job parameters
     * @return {@link VirusScanHandler}, or null in the Remote Agent flow
     */
    public static VirusScanHandler createHandler(final Properties properties) {
        // Any value under the agent id key, even an empty string, marks the Remote Agent flow;
        // only an absent key lets scanning proceed.
        final boolean isRemoteAgent = properties.getProperty(ExtractUtil.keyAgentId()) != null;
        if (isRemoteAgent) {
            logger.debug("Virus Scan is not supported in Remote Agent flow.");
            // Callers must handle null here, since this is the only path that returns no handler.
            return null;
        }

        try {
            // Loaded by name, so a missing class surfaces only at run time, as the exception
            // below.
            Class<?> clazz = Class.forName("oracle.apps.bi.extractservice.virusscan.AppVirusScanHandler");
            return (VirusScanHandler) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            logger.error("Failed to load VirusScanHandler: ", e);
            // Every load or construction failure becomes an unchecked exception, so callers never
            // get null from this path.
            throw new RuntimeException(e);
        }
    }
}
