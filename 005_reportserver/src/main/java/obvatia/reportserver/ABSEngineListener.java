/*
 * Runs when a rendering engine finishes. It logs the engine's record, page, cache and page-limit
 * figures and its timing statistics at debug level, then removes the engine from the printing
 * engine manager's list of opened reports, keyed by the engine's hash code. The engine factory in
 * this document registers one instance on each main engine and one on each subreport engine. Any
 * ReportException thrown while the figures are read is caught and logged, so the removal step
 * still runs.
 */
package obvatia.reportserver;

import obvatia.newprintingengine.PrintingEngineManager;

import com.inet.report.Engine;
import com.inet.report.EngineStatistics;
import com.inet.report.ReportException;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs report & sub-report properties that can be only retrieved when the Rendering engine is finished,
 * and removes the engine from the opened reports.
 * The listener will be registered in the ABSEngineFactory.createEngine() method
 * 
 */
class ABSEngineListener implements EngineFinishListener {

	/** The logger. */
	Logger logger = LogManager.getLogger();

	/**
	 * The finished engine comes from the event, so one listener class serves both main and
	 * subreport engines without holding any engine reference of its own.
	 */
	@Override
	public void engineFinish(EngineFinishEvent event) {	
		
		Engine engine = event.getEngine();	
	
		try {			
			printEngineLogData(engine);			
        } catch (ReportException e) {
            logger.error(e.getMessage(), e);
        }	
		
		// This sits outside the try so that a ReportException while reading statistics does not
		// leave the entry in the opened reports. For a main engine, the key matches the one the
		// factory used with addToOpenedReports.
		PrintingEngineManager.getInstance().removeFromOpenedReports(engine.hashCode());
	}
	
	
	/**
	 * Prints various SDK data after the Engine is done with rendering.
	 *
	 * @param engine the engine
	 * @throws ReportException the report exception
	 */
	private void printEngineLogData(Engine engine) throws ReportException {		
	    
	    // Every message is at debug level, so none of it appears unless debug is enabled for this
	    // logger, but the engine getters below still run either way.
	    logger.debug("===================== Properties from engine finish listener =====================");

		// Getting the record count of the report
		int engineRecordCount = engine.getRecordCount();
		logger.debug("Number of records this report has read from database: {}" , engineRecordCount );
		
		// Getting the page count of the report engine and the document
		int enginePageCount = engine.getPageCount();
		int engineDocumentPageCount = engine.getDocumentPageCount();
		logger.debug("Number of pages or chuncks of the report: {}" , enginePageCount);
		logger.debug("Number of pages for the final document: {}" , engineDocumentPageCount);

		int engineCacheSize = engine.getCacheSize();
		logger.debug("Current cache size: {} bytes" , engineCacheSize);

		boolean isPageLimitExceeded = engine.isPageLimitExceeded();
		logger.debug("Page limit is exceeded: {}" , isPageLimitExceeded);
		
		logger.debug("===================== Properties from engine statistics in engine finish listener =====================");

		EngineStatistics engineStatistics = engine.getStatistics();
		
		long engineRenderStartDate = engineStatistics.getRenderStartDate();

		// The render start is in epoch milliseconds and is converted to a local date-time in the
		// JVM default zone. For example, 0 prints as 01/01/1970 00:00:00 when that zone is UTC.
		String renderStartDate = DateTimeFormatter
                .ofPattern("dd/MM/yyyy HH:mm:ss")
                .format(Instant.ofEpochMilli(engineRenderStartDate)
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime());

		logger.debug("Rendering start date: {}" , renderStartDate);
		
		long engineDataFetchingCpuTime = engineStatistics.getDataFetchingCpuTime();
		// The statistics times are in nanoseconds. TimeUnit.toMillis truncates them, so 2,999,999
		// ns logs as 2 milis.
		logger.debug("CPU time for fetching report data: {}" , TimeUnit.NANOSECONDS.toMillis(engineDataFetchingCpuTime) +" milis");

		
		long engineLoadingCpuTime = engineStatistics.getLoadingCpuTime();
		logger.debug("CPU time for loading rpt file: {}" , TimeUnit.NANOSECONDS.toMillis(engineLoadingCpuTime) +" milis");
		
		long engineMainExecutionCpuTime = engineStatistics.getMainExecutionCpuTime();
		logger.debug("CPU time for rendering main engine: {}" , TimeUnit.NANOSECONDS.toMillis(engineMainExecutionCpuTime) +" milis");

		long totalSubExecutionCpuTime = engineStatistics.getSubExecutionCpuTime();	
		logger.debug("CPU time for rendering all subreports: {}" , TimeUnit.NANOSECONDS.toMillis(totalSubExecutionCpuTime) +" milis");

		long engineCpuTime = engineStatistics.getTotalCpuTime();
		logger.debug("Total CPU time for the report : {}" , TimeUnit.NANOSECONDS.toMillis(engineCpuTime) +" milis");

		long engineDataFetchingSystemTime = engineStatistics.getDataFetchingSystemTime();
		logger.debug("System time for fetching report data: {}" , TimeUnit.NANOSECONDS.toMillis(engineDataFetchingSystemTime) +" milis");
		
		long engineLoadingSystemTime = engineStatistics.getLoadingSystemTime();
		logger.debug("System time for loading rpt file: {}" , TimeUnit.NANOSECONDS.toMillis(engineLoadingSystemTime) +" milis");

		long engineExecutionSystemTime = engineStatistics.getExecutionSystemTime();
		logger.debug("System time for main engine: {}" , TimeUnit.NANOSECONDS.toMillis(engineExecutionSystemTime) +" milis");

		long engineSystemTime = engineStatistics.getTotalSystemTime();		
		logger.debug("Total System time of the report: {}" , TimeUnit.NANOSECONDS.toMillis(engineSystemTime) +" milis");	

	}	
}
