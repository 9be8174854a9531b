// Stand-in for the reporting engine's problem finder: keeps the rules and runs them all.
package com.inet.problemfinder;

import com.inet.report.FacturXSettings;

import java.util.ArrayList;
import java.util.List;

public class ProblemFinder {
    private static final ProblemFinder INSTANCE = new ProblemFinder();

    private final List<ProblemFinderRule> rules = new ArrayList<>();

    public static ProblemFinder getInstance() {
        return INSTANCE;
    }

    public synchronized void addRules( ProblemFinderRule... added ) {
        rules.addAll( List.of( added ) );
    }

    public synchronized List<String> check( FacturXSettings settings, byte[] xml ) {
        List<String> problems = new ArrayList<>();
        for( ProblemFinderRule rule : rules ) {
            problems.addAll( rule.check( settings, xml ) );
        }
        return problems;
    }
}
