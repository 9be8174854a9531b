package obvatia.reportserver;

import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import java.util.Properties;

/**
 * Passes the properties of a report request on to the engine. Registered as the engine's "PropertyChecker",
 * so every engine the engine factory creates gets them.
 */
public class ABSPropertiesChecker implements PropertiesChecker {

    /** Request keys "prompt.&lt;name&gt;" carry the values of the report's prompts. */
    private static final String PROMPT_PREFIX = "prompt.";

    /**
     * The report folders below ReportsPath, in the order they are searched: reports made for the customer and
     * modified reports come before the standard ones.
     */
    public enum ReportLocationType {
        /**
         * The declaration order is the search order, and values() returns them in it.
         */
        CUSTOMER("customer"), ABSMODIFIED("absmodified"), STANDARD("standard");

        private final String folderName;

        ReportLocationType(String folderName) {
            this.folderName = folderName;
        }

        public String getFolderName() {
            return folderName;
        }
    }

    @Override
    public void checkProperties(Engine engine, Properties requestProp) throws ReportException {
        // Called by the engine framework for each new engine; the static method applies the same
        // setup directly.
        setEnginePropertiesFromRequest(engine, requestProp);
    }

    public static void setEnginePropertiesFromRequest(Engine engine, Properties requestProp) throws ReportException {
        // Bind variables are switched on before any prompt value is set.
        enableBindVariablesUsage(engine);
        updateConnectionInfo(engine, requestProp);
    }

    /**
     * Prompt values are bound to the report's statement, never written into its SQL.
     */
    public static void enableBindVariablesUsage(Engine engine) throws ReportException {
        engine.setUseBindVariables(true);
    }

    /**
     * Hands the request's prompt values to the engine, which binds them to its statement on its connection.
     */
    public static void updateConnectionInfo(Engine engine, Properties requestProp) throws ReportException {
        // stringPropertyNames includes the request's defaults; e.g. "prompt.Customer=42" sets
        // prompt "Customer" to "42", and keys without the prefix are ignored.
        for (String key : requestProp.stringPropertyNames()) {
            if (key.startsWith(PROMPT_PREFIX)) {
                engine.setPrompt(key.substring(PROMPT_PREFIX.length()), requestProp.getProperty(key));
            }
        }
    }
}
