// Stand-in for the reporting engine's default engine factory: loads the report of a request and lets the
// configured PropertyChecker set the request properties on it.
package com.inet.report.cache;

import java.util.Properties;

import com.inet.config.ConfigurationManager;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

public class EngineFactoryImpl {

    public Engine createEngine( Properties request ) throws ReportException {
        Engine engine = new Engine( request.getProperty( "export_fmt" ) );
        engine.setReportFile( request.getProperty( "report" ) );
        String checker = ConfigurationManager.getInstance().getCurrent().getProperties().getProperty( "PropertyChecker" );
        if( checker != null ) {
            try {
                ((PropertiesChecker)Class.forName( checker ).getConstructor().newInstance()).checkProperties( engine, request );
            } catch( ReflectiveOperationException e ) {
                throw new ReportException( "PropertyChecker " + checker + ": " + e, 0 );
            }
        }
        return engine;
    }
}
