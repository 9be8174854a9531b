// Stand-in for the reporting engine's API: the provider of the Factur-X profile models (no member is called).
package com.inet.report.renderer.factur;

public interface FacturModelProvider {
}
