// Stand-in for the reporting engine's API: the event of an engine that has run its report.
package com.inet.report.event;

import com.inet.report.Engine;

public class EngineFinishEvent {
    private final Engine engine;

    public EngineFinishEvent( Engine engine ) {
        this.engine = engine;
    }

    public Engine getEngine() {
        return engine;
    }
}
