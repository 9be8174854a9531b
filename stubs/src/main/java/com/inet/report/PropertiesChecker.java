// Stand-in for the reporting engine's API: the class configured as "PropertyChecker" gets the request
// properties of every engine the factory creates.
package com.inet.report;

import java.util.Properties;

public interface PropertiesChecker {
    void checkProperties( Engine engine, Properties request ) throws ReportException;
}
