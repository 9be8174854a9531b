/*
 * Static helpers for the report server: they cut file names out of paths, reformat time and
 * version strings, strip trailing line breaks and formula comments, colour formatted fields and
 * map special-field type codes to names. The report lookups share one pattern: getReportFileName
 * removes directories, a trailing ".rpt" is replaced by ".xml" to build a second candidate name,
 * and getReportPathInFolder probes one location folder under the server's reports path for either
 * name. getReportPath and getReportFolderName walk every ReportLocationType in declaration order
 * and stop at the first hit, while isTaylorMadeReport checks only the CUSTOMER and ABSMODIFIED
 * folders.
 */
package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import com.inet.report.FieldElement;
import com.inet.report.SpecialField;

import java.io.File;

public class Utils extends RptServerUtils {

	 /**
	  * den Dateinamen des Berichts ohne Pfad und ohne Endung liefern
	  * 
	  * @param reportName
	  * Name des Berichts, ggf. mit Pfad
	  * @return
	  *	Dateiname ohne Pfad und Endung
	  */
	 public static String getPrefixFileNameExported(String reportName)
	 {
			
			// Lower-casing only affects the separator search; the result is cut from the original
			// reportName, so its case is kept. Example: "C:\rpt\Sales.RPT" gives extensionIndex
			// 12, the scan stops at the backslash at index 6, and substring(7, 12) returns
			// "Sales".
			String pathReportName = reportName.toLowerCase();
			int extensionIndex = pathReportName.lastIndexOf('.'); 
			int separatorIndex = extensionIndex - 1;
			// Walks left from the character before the last dot until a backslash or slash is
			// found or the start is passed; the increment below then points at the first character
			// of the name, index 0 when there is no separator.
			while((separatorIndex >= 0) && (pathReportName.charAt(separatorIndex) != '\\') && (pathReportName.charAt(separatorIndex)!='/'))
			{ 
							separatorIndex--;
			}
			separatorIndex++;
		 	return reportName.substring(separatorIndex,extensionIndex); 
		 }
	 
	public static String getReportFileName(String reportFileName) {
		String fileName = reportFileName;
		int backslashIndex = reportFileName.lastIndexOf('\\');
		int slashIndex = reportFileName.lastIndexOf('/');
		// Whichever separator occurs last wins, so mixed paths work: "a/b\c.rpt" has the slash at
		// 1 and the backslash at 3, giving "c.rpt"; with no separator the input is returned
		// unchanged.
		int separatorIndex = slashIndex > backslashIndex ? slashIndex : backslashIndex;
		if (separatorIndex >= 0) {
			fileName = reportFileName.substring(separatorIndex + 1, reportFileName.length());
		}
		return fileName;
	}

	public static String getTimeFromStringToString(String value) {
		// Expects at least eight characters in the form HH?MM?SS; the characters at 2 and 5 are
		// skipped unchecked, so "07:30:15" becomes "Time(07, 30, 15)".
		String hh = value.substring(0, 2);
		String mm = value.substring(3, 5);
		String ss = value.substring(6, 8);
        return "Time(" + hh + ", " + mm + ", " + ss + ")";
	}

	public static String trimNewLineChars(String s) {
		// Removes any number of trailing carriage returns and line feeds, e.g. "abc\r\n" becomes
		// "abc"; inner line breaks stay, and null is returned as null.
		while (s != null && (s.endsWith("\r") || s.endsWith("\n"))) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
	
	public static String trimNewLineAndSpaceChars(String s) {
		// Spaces are removed too, in any mix with line breaks: "abc \n " becomes "abc".
		while (s != null && (s.endsWith("\r") || s.endsWith("\n") || s.endsWith(" "))) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
	
	/**
	 * Das Label muss mit "v." oder "v " beginnen, gefolgt von "YY-MM-DD"
	 * (Trennzeichen '-' oder '.'), optional mit zwei weiteren Ziffern am Ende.
	 */
	public static boolean isVersionLabel(String label) {
		if (label == null || label.length() < 2 ) {
			return false;
		}
		if (!"v.".equalsIgnoreCase(label.substring(0,2)) && !"v ".equalsIgnoreCase(label.substring(0,2)) ) {
			return false;
		}
		// Everything after the two-character prefix is trimmed, so "v. 24-03-15" and "V 24.03.15"
		// both reduce to an eight-character date; with the optional two digits, as in
		// "v.24-03-1501", the length is ten.
		String hlp=label.substring(2,label.length());
		hlp=hlp.trim();
		// Format: YY-MM-DD
		if (hlp.length() != 8 && hlp.length() != 10) {
			return false;
		}
		// These checks run only after the length test, so indexes 0 to 7 always exist and 8 and 9
		// are read only at length ten; the two separators may differ, as in "24-03.15".
		return Character.isDigit(hlp.charAt(0))			// Jahr YY
				&& Character.isDigit(hlp.charAt(1))
				&& (hlp.charAt(2)=='-'||hlp.charAt(2)=='.')
				&& Character.isDigit(hlp.charAt(3))		// Monat MM
				&& Character.isDigit(hlp.charAt(4))
				&& (hlp.charAt(5)=='-'||hlp.charAt(5)=='.')
				&& Character.isDigit(hlp.charAt(6))		// Tag DD
				&& Character.isDigit(hlp.charAt(7))
				
				&& (
					(
						hlp.length() == 8
					)
					 || 
					(
						hlp.length() == 10
						&& Character.isDigit(hlp.charAt(8))
						&& Character.isDigit(hlp.charAt(9))
					)
				)
				;				
	}
	
	/**
	 * Alte Pruefung: das Label muss mit "v." oder "v " beginnen; je nach
	 * Laenge (10 bis 13 Zeichen) werden '-' als Trennzeichen und Ziffern
	 * an festen Positionen erwartet.
	 */
	public static boolean isVersionLabelOld(String label) {
		if (label == null || label.length() < 2 ) {
			return false;
		}
		if (!"v.".equalsIgnoreCase(label.substring(0,2)) && !"v ".equalsIgnoreCase(label.substring(0,2)) ) {
			return false;
		}
		// Format: YY-MM-DD
		if (label.length() == 10) {
			if (!("-".equals(label.substring(4,5))
					&& "-".equals(label.substring(7,8)))
					) {
				return false;
			}
			char c0='0';		
			char c9='9';
				
			return 
				// Jahr
					   label.charAt(2) >= c0
					&& label.charAt(2) <= c9 
					&& (
						label.charAt(3) >= c0
					    && label.charAt(3) <= c9
					   ) 
					   
					// Monat 
					&& (
						label.charAt(5) >= c0
					    && label.charAt(5) <= c9
					   )
					&& (
						label.charAt(6) >= c0
					    && label.charAt(6) <= c9
							    
					   )
				   // Tag
					
					&& (label.charAt(8) >= c0
				        && label.charAt(8) <= c9)			
					&& (label.charAt(9) >= c0
				        && label.charAt(9) <= c9);	
		} else if (label.length() == 11) {
			// Length 11 shifts everything by one, as in "v. 24-03-15"; the character at 2 is not
			// examined, and digits are expected at 3, 4, 6, 7, 9 and 10.
			if (!("-".equals(label.substring(5,6)) 
					&& "-".equals(label.substring(8,9)))
					) {
				return false;
			}
			char c0='0';		
			char c9='9';
				
			return 
				// Jahr
					(label.charAt(3) >= c0
					&& label.charAt(3) <= c9) 
					&& (label.charAt(4) >= c0
					&& label.charAt(4) <= c9) 
					   
					// Monat 
					&& (label.charAt(6) 		>= c0
					    && label.charAt(6) <= c9 )
					&& ( label.charAt(7) 	>= c0
					    && label.charAt(7) <= c9 )
				   // Tag
					
					&& (label.charAt(9) >= c0
				        && label.charAt(9) <= c9)			
					&& (label.charAt(10) >= c0
				        && label.charAt(10) <= c9);		
		} else if (label.length() == 12) {
			// Length 12: separators at 4 and 7, then digits at 2, 3, 5, 6 and 8 to 11.
			if (!("-".equals(label.substring(4,5)) 
					&& "-".equals(label.substring(7,8)))
					) {
			   return false;
			}
			char c0='0';		
			char c9='9';
				
			return 
				// Jahr
					(label.charAt(2) >= c0
					&& label.charAt(2) <= c9)
					&& (label.charAt(3) >= c0
					&& label.charAt(3) <= c9)
					&& (label.charAt(5) >= c0
					&& label.charAt(5) <= c9)
					   
					// Monat 
					&& (label.charAt(6) 		>= c0
					    && label.charAt(6) <= c9 )
					&& ( label.charAt(8) 	>= c0
					    && label.charAt(8) <= c9 )
				   // Tag
					
					&& (label.charAt(9) >= c0
				        && label.charAt(9) <= c9)			
					&& (label.charAt(10) >= c0
				        && label.charAt(10) <= c9)		
					&& (label.charAt(11) >= c0
				        && label.charAt(11) <= c9);	
		} else if (label.length() == 13) {
			// Length 13 uses the same positions as length 11 plus two more digits at 11 and 12, as
			// in "v. 24-03-1501".
			if (!("-".equals(label.substring(5,6)) 
					&& "-".equals(label.substring(8,9)))
					) {
			   return false;
			}
			char c0='0';		
			char c9='9';
				
			return 
				// Jahr YYYY
					(label.charAt(3) >= c0
					&& label.charAt(3) <= c9)
					&& (label.charAt(4) >= c0
					&& label.charAt(4) <= c9)
					   
					// Monat 
					&& (label.charAt(6) 		>= c0
					    && label.charAt(6) <= c9 )
					&& ( label.charAt(7) 	>= c0
					    && label.charAt(7) <= c9 )
				   // Tag
					&& (label.charAt(9) >= c0
				        && label.charAt(9) <= c9)			
					&& (label.charAt(10) >= c0
				        && label.charAt(10) <= c9)		
					&& (label.charAt(11) >= c0
				        && label.charAt(11) <= c9)	
					&& (label.charAt(12) >= c0
				        && label.charAt(12) <= c9);	
					
		} else {
			return false;
		}
				
	}
	
	/**
	 * Setzt die Farben eines formatierten Feldes (Hinterlegung gelb,
	 * Schrift blau), sofern die Farben nicht deaktiviert sind.
	 * 
	 * @param fElem
	 * @param disableColors
	 */
	public static void setColorsForFormattedFields(FieldElement fElem, boolean disableColors) {
		// Passing -1 selects the branch with the yellow background and blue font.
		setColorsForFormattedFields(fElem,-1, disableColors);
	}
	/**
	 * Setzt die Farben eines formatierten Feldes, sofern die Farben nicht
	 * deaktiviert sind.
	 * 
	 * @param fElem
	 * @param color
	 * kleiner 0 --> Hinterlegung gelb, Schrift blau
	 * sonst     --> Hinterlegung schwarz, Schrift weiss
	 * @param disableColors
	 */
	public static void setColorsForFormattedFields(FieldElement fElem,int color, boolean disableColors) {
		
		// The disable flag is checked before the null check, so either one makes the call a no-op.
		if (disableColors) {
			return;
		}
		
		if (fElem == null) {
			return;
		}
		// An exception from either setter is passed to ExceptionHandler.handle and not rethrown,
		// so the caller goes on, possibly with only the background already changed.
		try {
		
			// Any negative value selects blue on yellow; zero and every positive value give white
			// on black, so the value is otherwise ignored.
			if (color < 0) {
					
				fElem.setBackColor(65535); // Gelb
			
				fElem.setFontColor(16711680); // Schrift Blau
			
			} else {
				
				fElem.setBackColor(0); 
				
				fElem.setFontColor(16777215); // Schrift weiss
			}
		} catch(Exception e) {
			ExceptionHandler.handle(e);
		}
	}
	
	/**
	 * Entfernt "//"-Kommentare bis zum Zeilenende aus der Formel.
	 * 
	 * @param formula
	 * @return Formel ohne Kommentare
	 */
	public static String trimComments(String formula) {
		StringBuilder cleanedFormula = new StringBuilder("");
		if (formula == null) {
			return null;
		}
		// Text without any "//" is returned as the same object. Trace: "a=1 // x\nb=2" appends
		// "a=1 ", skips the comment and the line break, appends "\n", finds no further "//" and
		// appends "b=2", giving "a=1 \nb=2".
		int index = formula.indexOf("//");
		if (index < 0) {
			return formula;
		}
		int segmentStart = 0;
		
		while (
				formula != null
				&& index >= 0
				&& index <= formula.length()
				) {
		    
			cleanedFormula.append(formula.substring(segmentStart,index));
			// Stepping past the first slash is enough, since the next loop skips the second slash
			// along with the rest of the comment up to the line end.
			index = index + 1;
			while (index < formula.length()
					&& formula.charAt(index) != '\r'
					&& formula.charAt(index) != '\n') {
				index = index + 1;
			}
			// All consecutive carriage returns and line feeds after a comment are swallowed and
			// replaced by the single "\n" below, so blank lines following a comment disappear.
			while (index < formula.length() 
					&& ((formula.charAt(index) == '\r'
					|| formula.charAt(index) == '\n')) ) {
				index = index + 1;
			}
			if (index < formula.length() ) {
				cleanedFormula.append("\n");
				segmentStart = index;

			    // When no further comment follows, the rest of the text is appended here and the
			    // negative index ends the loop; otherwise the next pass copies up to that comment.
			    index = formula.indexOf("//", segmentStart);
			    if (index < 0) {
			    	cleanedFormula.append(formula.substring(segmentStart, formula.length()));
			    }
			} else {
				// A comment reaching the end of the text ends the loop by nulling formula; nothing
				// more is appended, so no trailing line break is produced.
				formula = null;
			}
		}
		
		return cleanedFormula.toString();		
	}

	public static String getReportPath(String reportName) {
    	// Example: "C:\reports\Invoice.RPT" becomes reportName "Invoice.RPT" and xmlRptName
    	// "Invoice.xml"; the ".rpt" test ignores case.
    	reportName = getReportFileName(reportName);
    	String rptName = reportName;
    	if (rptName.trim().toLowerCase().endsWith(".rpt")) {
    		int extIndex = rptName.toLowerCase().lastIndexOf(".rpt");
    		rptName = rptName.substring(0, extIndex);
    	}
    	String xmlRptName = rptName+".xml";
    	
    	String path = null;
    	// Locations are tried in the enum's declaration order and the first folder holding either
    	// name wins; null means no folder had the report.
    	for (ABSPropertiesChecker.ReportLocationType reportLocationType : ABSPropertiesChecker.ReportLocationType.values()) {
    		path = getReportPathInFolder(reportLocationType, reportName, xmlRptName);
        	if (path != null) {
        		break;
        	}
    	}
    	return path;
	}

	public static String getReportFolderName(String reportName) {
    	reportName = getReportFileName(reportName);
    	String rptName = reportName;
    	if (rptName.trim().toLowerCase().endsWith(".rpt")) {
    		int extIndex = rptName.toLowerCase().lastIndexOf(".rpt");
    		rptName = rptName.substring(0, extIndex);
    	}
    	String xmlRptName = rptName + ".xml";
    	
    	String path = null;
    	for (ABSPropertiesChecker.ReportLocationType reportLocationType : ABSPropertiesChecker.ReportLocationType.values()) {
    		path = getReportPathInFolder(reportLocationType, reportName, xmlRptName);
        	if (path != null) {
        		return reportLocationType.getFolderName();
        	}
    	}
    	// When no folder holds the report, the STANDARD folder name is returned rather than null.
    	return ABSPropertiesChecker.ReportLocationType.STANDARD.getFolderName();
	}

	private static String getReportPathInFolder(ABSPropertiesChecker.ReportLocationType reportLocationType, String reportName, String xmlRptName) {
		// The base directory is read from the MainReportServer singleton on every call, then the
		// location's folder name is appended between separators.
		String folder = MainReportServer.getInstance().getReportsPath() + File.separator
				+ reportLocationType.getFolderName() + File.separator;
    	String reportPath = folder + reportName;
    	File f = new File(reportPath);
    	// The name as given is preferred; the XML name is tried only when it does not exist, and a
    	// hit is returned with a "file:" prefix.
    	if (f.exists()) {
    		return "file:" + reportPath;
    	} else {
    		reportPath =  folder + xmlRptName;
        	f = new File(reportPath);
    		if (f.exists()) {
        		return "file:" + reportPath;
    		}
    	}
    	return null;
	}
	
    public static boolean isTaylorMadeReport(String reportName) {
    	reportName = getReportFileName(reportName);
    	String rptName = reportName;
    	if (rptName.trim().toLowerCase().endsWith(".rpt")) {
    		int extIndex = rptName.toLowerCase().lastIndexOf(".rpt");
    		rptName = rptName.substring(0, extIndex);
    	}
    	String xmlRptName =  rptName+".xml";
    	
    	String reportPath = null;
    	// Only the CUSTOMER and ABSMODIFIED folders count; a report found only in other locations
    	// gives false.
    	reportPath = getReportPathInFolder(ABSPropertiesChecker.ReportLocationType.CUSTOMER, reportName, xmlRptName);
    	if (reportPath != null) {
    		return true;
    	}
    	reportPath = getReportPathInFolder(ABSPropertiesChecker.ReportLocationType.ABSMODIFIED, reportName, xmlRptName);
    	if (reportPath != null) {
    		return true;
    	} else {
			return false;
    	}
    }

	public static String getOperationName(SpecialField field) {
		String s;
		// Codes 0 to 17 map to fixed operation names; any other code yields an empty string rather
		// than null.
		switch (field.getSpecialType()) {
			case 0:
				s = "PrintDate";
				break;

			case 1:
				s = "PrintTime";
				break;

			case 2:
				s = "ModificationDate";
				break;

			case 3:
				s = "ModificationTime";
				break;

			case 4:
				s = "DataDate";
				break;

			case 5:
				s = "DataTime";
				break;

			case 6:
				s = "RecordNumber";
				break;

			case 7:
				s = "PageNumber";
				break;

			case 8:
				s = "GroupNumber";
				break;

			case 9:
				s = "TotalPageCount";
				break;

			case 10:
				s = "ReportTitle";
				break;

			case 11:
				s = "ReportComments";
				break;

			case 12:
				s = "RecordSelection";
				break;

			case 13:
				s = "GroupSelection";
				break;

			case 14:
				s = "Filename";
				break;

			case 15:
				s = "FileAuthor";
				break;

			case 16:
				s = "FileCreationDate";
				break;

			case 17:
				s = "PageNOfM";
				break;

			default:
				s = "";
				break;
		}
		return s;
	}
	
}
