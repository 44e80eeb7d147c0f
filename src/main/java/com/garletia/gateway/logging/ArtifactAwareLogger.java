package com.garletia.gateway.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs in the logging context of an application's class loader, so that each application's entries
 * land in its own log.
 */
public class ArtifactAwareLogger
{
    /**
     * Logs through the logger of the same name in the context of appClassLoader, or through the given
     * logger when appClassLoader is null.
     */
    public static void logInContext(String message, Level level, Logger logger, ClassLoader appClassLoader)
    {
        if (appClassLoader == null)
        {
            logger.log(level, message);
        }
        else
        {
            LogManager.getContext(appClassLoader, false).getLogger(logger.getName()).log(level, message);
        }
    }
}
