// Stand-in for the reporting engine's API: what a Factur-X plug-in registers.
package com.inet.report.renderer.factur;

import com.inet.report.FacturXSettings;
import com.inet.report.ReportException;

public interface FacturProvider {
    FacturWriter createInstance( FacturXSettings settings, FieldManager renderer, boolean errorDeactivate ) throws ReportException;

    FacturModelProvider getModelProvider();
}
