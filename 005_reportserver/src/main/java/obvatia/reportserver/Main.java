/*
 * Starts the report server from the command line. It logs a start time, sets a JDK sort option,
 * initializes arguments and logging through MainReportServer, and then hands control to
 * MainReportServer.mainFunction. Unless a manual version argument is present, it first checks that
 * the server API and server common classes can be loaded and that the resources, SNMP agent and
 * server API library versions fit the report server version. Any exception from these steps,
 * including the RuntimeExceptions thrown by checkVersions, reaches one catch block that reports it
 * and exits with status 1.
 */
package obvatia.reportserver;

import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.VersionEnum;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.swing.JOptionPane;

public class Main {
	/**
	 * Starts the server command line application
	 * @param args arguments
	 */
	public static void main(String[] args) {
		try {
			String message = "Starting at Report Server at "+
					LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEE yyyy-MM-dd HH:mm:ss", Locale.ENGLISH));
			System.out.println(message);
			// Set before any other startup work so that every later object sort in the JVM uses
			// the legacy merge sort; MainUI.main sets the same property.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			MainReportServer.readArgsAndInitLog(args);
			MainReportServer.initLoggerContext();
			// The class-path check and the version check both run only when
			// getVersionManualArgument returns null. The class-path check runs before the
			// properties are initialized, so a missing library is reported first.
			if (Version.getInstance().getVersionManualArgument() == null) {
				checkServerJarIncludes();
			}
			
			// Initializing variables
			ReportServerPropertiesImpl.getInstance();
			
			// Validation of versions
			if (Version.getInstance().getVersionManualArgument() == null)
				checkVersions();

			MainReportServer.mainFunction(args, null);
		} catch (Exception ex) {
			String message = null;
			// A message ending in .jar, in any letter case, is treated as a jar name: a message
			// x.jar yields Jar x.jar not found!. Any other message, including null, is appended as
			// it is.
			if (ex.getMessage() != null && ex.getMessage().toLowerCase().endsWith(".jar"))
				message = "Error initializing Report Server!\nJar "+ex.getMessage()+" not found!";
			else
				message = "Error initializing Report Server!\n" + ex.getMessage();
			ExceptionHandler.handle(ex,message);
			System.exit(1);
		}
	}

	/**
	 * A method to check that the server API and server common libraries are included in the class path
	 */
	private static void checkServerJarIncludes() throws ClassNotFoundException {
		// Each class is loaded by name. On failure a Swing error dialog names the library, and the
		// same exception is rethrown, so main's catch still reports it and exits.
		try {
			Class.forName(VersionEnum.SERVER_API.getClassToInstantiate());
		}
		catch (ClassNotFoundException cnfe) {
			JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() + " should be included in CLASSPATH !","Error", JOptionPane.ERROR_MESSAGE);
			throw cnfe;
		}

		try {
			Class.forName(VersionEnum.SERVER_COMMON.getClassToInstantiate());
		}
		catch (ClassNotFoundException cnfe) {
			JOptionPane.showMessageDialog(null, VersionEnum.SERVER_COMMON.getLibraryName() + " should be included in CLASSPATH !","Error", JOptionPane.ERROR_MESSAGE);
			throw cnfe;
		}

	}


	/**
	 * Reading library versions:
	 * resources.jar should be compatible with the report server version and match its hash value,
	 * the SNMP agent and server API libraries should be compatible with the report server version.
	 */
	private static void checkVersions() throws Exception {
		// The report server version is the reference that every other library is compared with;
		// only the first element of each fillVersion or fillServerVersion result is used.
		VersionDto reportServerVersion = Version.getInstance().fillVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.REPORTSERVER.getModule()).getFirst();
		VersionDto resourcesVersion = Version.getInstance().fillResourcesVersion(ExceptionHandlerBase.getErrorLog());
		VersionDto snmpAgentVersion = Version.getInstance().fillVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.SNMP_AGENT.getModule()).getFirst();
		VersionDto serverApiVersion = Version.getInstance().fillServerVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.SERVER_API).getFirst();
		// Resources must always be compatible with the report server. Their hash must also equal
		// the report server hash unless isNoRevision is true or the resources hash is null.
		if (!resourcesVersion.isVersionCompatibleTo(reportServerVersion) || // with ReportServer
			(!MainReportServer.isNoRevision() && resourcesVersion.getHash()!= null && !resourcesVersion.getHash().equals(reportServerVersion.getHash()))) // check for revision
			throw new RuntimeException("Invalid resources.jar version.\nResources version: " + resourcesVersion + "\nReportServer version: "+ reportServerVersion);
		// The SNMP agent check is skipped when no agent version is found or isNoRevision is true;
		// the server API check below is skipped only when isNoRevision is true.
		if (snmpAgentVersion != null && !MainReportServer.isNoRevision() && !snmpAgentVersion.isVersionCompatibleTo(reportServerVersion))
			throw new RuntimeException("Invalid ABSSnmpAgent.jar version.\nABSSnmpAgent version: " + snmpAgentVersion + "\nReportServer version: " + reportServerVersion);
		if (!MainReportServer.isNoRevision() && !serverApiVersion.isVersionCompatibleTo(reportServerVersion))
			throw new RuntimeException("Invalid " + VersionEnum.SERVER_API.getLibraryName() + " version.\nServer version: " + serverApiVersion.toString()+ "\nReportServer version: "+ reportServerVersion);
	}


}
