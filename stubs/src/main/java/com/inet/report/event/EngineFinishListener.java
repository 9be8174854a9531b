// Stand-in for the reporting engine's API: told when an engine has run its report.
package com.inet.report.event;

public interface EngineFinishListener {
    void engineFinish( EngineFinishEvent event );
}
