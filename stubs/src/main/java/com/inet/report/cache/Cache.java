// Stand-in for the reporting engine's report cache: holds the factory that creates the engines of requests.
package com.inet.report.cache;

import java.util.Properties;

import com.inet.report.Engine;
import com.inet.report.ReportException;

public class Cache {
    private static volatile EngineFactoryImpl engineFactory;

    public static void setEngineFactory( EngineFactoryImpl factory ) {
        engineFactory = factory;
    }

    /** The engine for a request (properties "report" and "export_fmt"), made by the factory set. */
    public static Engine createEngine( Properties request ) throws ReportException {
        EngineFactoryImpl factory = engineFactory;
        if( factory == null ) {
            throw new ReportException( "The engine is not started", 0 );
        }
        return factory.createEngine( request );
    }
}
