package obvatia.newprintingengine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the reports each open engine has opened (the report and its subreports), keyed by the engine's hash code.
 */
public class PrintingEngineManager {

    private static final PrintingEngineManager instance = new PrintingEngineManager();

    /**
     * Guarded by this object's monitor; every access goes through the synchronized methods.
     */
    private final HashMap<Integer, ArrayList<String>> openedReports = new HashMap<Integer, ArrayList<String>>();

    public static PrintingEngineManager getInstance() {
        return instance;
    }

    public synchronized void addToOpenedReports(int engineHash, String report) {
        // Duplicates are kept: a report added twice is listed twice.
        openedReports.computeIfAbsent(engineHash, k -> new ArrayList<String>()).add(report);
    }

    public synchronized void removeFromOpenedReports(int engineHash) {
        // Drops all of the engine's reports at once; an unknown hash changes nothing.
        openedReports.remove(engineHash);
    }

    /**
     * @return a copy of the opened reports, safe to walk while engines come and go
     */
    public synchronized HashMap<Integer, ArrayList<String>> getOpenedReports() {
        HashMap<Integer, ArrayList<String>> copy = new HashMap<Integer, ArrayList<String>>();
        // The lists are copied too, since add changes them in place.
        openedReports.forEach((k, v) -> copy.put(k, new ArrayList<String>(v)));
        return copy;
    }
}
