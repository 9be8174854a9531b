// Stand-in for the reporting engine's renderer: the render session of the current thread.
package com.inet.report.renderer.base;

import com.inet.report.Engine;

public class RenderSession {
    private static final ThreadLocal<RenderSession> CURRENT = new ThreadLocal<>();

    private final Engine mainEngine;

    public RenderSession( Engine mainEngine ) {
        this.mainEngine = mainEngine;
    }

    /** @return the session rendering in this thread, or null */
    public static RenderSession getCurrent() {
        return CURRENT.get();
    }

    /** Makes the session the current one of this thread; null ends it. */
    public static void setCurrent( RenderSession session ) {
        CURRENT.set( session );
    }

    public Engine getMainEngine() {
        return mainEngine;
    }
}
