package obvatia;

import java.io.File;

import org.apache.logging.log4j.core.LoggerContext;

/**
 * Starts log4j2 from a given log4j2.xml.
 */
public final class LoggerConfiguration {

    private LoggerConfiguration() {
    }

    /** @return the logger context, or null when the file does not exist */
    public static LoggerContext initLogger(String log4j2XmlPath) {
        File file = new File(log4j2XmlPath);
        if (!file.isFile()) {
            return null;
        }
        // getContext(false) gives the current context; setting its config location reconfigures it
        // from the given file.
        LoggerContext context = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
        context.setConfigLocation(file.toURI());
        return context;
    }
}
