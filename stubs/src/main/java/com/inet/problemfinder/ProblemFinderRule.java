// Stand-in for the reporting engine's problem finder: a rule that checks a report's Factur-X output.
package com.inet.problemfinder;

import com.inet.report.FacturXSettings;

import java.util.List;

public interface ProblemFinderRule {
    /**
     * @param settings the report's Factur-X settings
     * @param xml the Factur-X XML made without stopping at errors, or null
     * @return the problems found, one message each
     */
    List<String> check( FacturXSettings settings, byte[] xml );
}
