package obvatia.reportserver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Class ABSDateTimeFormat.
 */
public class ABSDateTimeFormat {

	/** The fmt date. */
	SimpleDateFormat fmtDate = null;
	
	/** The fmt time no seconds. */
	SimpleDateFormat fmtTimeNoSeconds = null;
	
	/** The fmt time with seconds. */
	SimpleDateFormat fmtTimeSeconds = null;
	
	/** The fmt date time no seconds. */
	SimpleDateFormat fmtDateTimeNoSeconds = null;
	
	/** The fmt date time with seconds. */
	SimpleDateFormat fmtDateTimeSeconds = null;
	
	/** The fmt time no seconds and date. */
	SimpleDateFormat fmtTimeNoSecondsDate = null;
	
	/** The fmt time with seconds and date. */
	SimpleDateFormat fmtTimeSecondsDate = null;
	
	/** The locale. */
	Locale locale = null;

	/**
	 * Instantiates a new aBS date time format.
	 * Initializes the formatters for the given locale.
	 *
	 * @param locale the locale
	 */
	public ABSDateTimeFormat(Locale locale) {
		this.locale = locale;
		
		String formatDate = getDatePattern(locale);
		String formatTimeNoSeconds = getTimePattern(locale, false);
		String formatTimeSeconds = getTimePattern(locale, true);
		
		fmtDate = new SimpleDateFormat(formatDate, locale);
		fmtTimeNoSeconds = new SimpleDateFormat(formatTimeNoSeconds, locale);
		fmtTimeSeconds = new SimpleDateFormat(formatTimeSeconds, locale);
		// The combined formats join the date and time patterns with a single space, with the date
		// first here and the time first in the two "Date" variants below.
		fmtDateTimeNoSeconds = new SimpleDateFormat(formatDate +  " " + formatTimeNoSeconds, locale);
		fmtDateTimeSeconds = new SimpleDateFormat(formatDate +  " " + formatTimeSeconds, locale);
		fmtTimeNoSecondsDate = new SimpleDateFormat(formatTimeNoSeconds +  " " + formatDate, locale);
		fmtTimeSecondsDate = new SimpleDateFormat(formatTimeSeconds +  " " + formatDate, locale);		
	}
	
	/**
	 * Prepare pattern for short date, with two-digit month and day and four-digit year.
	 *
	 * @param locale the locale
	 * @return the date pattern
	 */
	public static String getDatePattern(Locale locale) {
		SimpleDateFormat fmt = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
		 
		String pattern = correctWrongCLDRDatePattern(locale, fmt.toPattern());

		// Widens a single M to MM by inserting one extra M before the first one, e.g. "d/M/yy"
		// becomes "d/MM/yy". The pattern is assumed to contain at least one M; if it has none,
		// indexOf returns -1 and substring throws.
		if(pattern.indexOf("MM") < 0) {
			int pos = pattern.indexOf("M");
			pattern = pattern.substring(0, pos) + "M" + pattern.substring(pos, pattern.length() );
		}
		// Same widening for the day, so "d/MM/yy" becomes "dd/MM/yy". It also assumes at least one
		// d is present.
		if(pattern.indexOf("dd") < 0) {
			int pos = pattern.indexOf("d");
			pattern = pattern.substring(0, pos) + "d" + pattern.substring(pos, pattern.length() );
		}
		// Adds one y per pass until four are present, so "yy" takes two passes to become "yyyy".
		// If the pattern has no y at all, substring(0, -1) throws before the loop can run forever.
		while(pattern.indexOf("yyyy") < 0) {
			int pos = pattern.indexOf("y");
			pattern = pattern.substring(0, pos) + "y" + pattern.substring(pos, pattern.length() );	
		}
		
		return pattern;
	}
	
	/**
	 * Removes the blank after the dots in the date pattern for the following locales
	 * 	Croatian (hr_HR)
     	Hungarian (hu_HU)
     	Slovak (sk_SK)
     	Slovenian (sl_SI)
     	Korean (ko_KR)
	* @param locale
	* @param pattern
	* @return String
	* */
	private static String correctWrongCLDRDatePattern(Locale locale, String pattern) {
	
		List<Locale> localesWrongPattern = new ArrayList<Locale>();		
		localesWrongPattern.add(Locale.of("hu", "HU"));		
		localesWrongPattern.add(Locale.of("hr", "HR"));
		localesWrongPattern.add(Locale.of("ko", "KR"));
		localesWrongPattern.add(Locale.of("sk", "SK"));
		localesWrongPattern.add(Locale.of("sl", "SI"));
	
		// Only exact locale matches are corrected, so a locale with the language alone (e.g. "hu"
		// without a country) keeps the blank after each dot.
		if(localesWrongPattern.stream().anyMatch(p -> p.equals(locale))) {
			return pattern.replace(". ", ".");
		} else 
			return pattern;
		
	}


	/**
	 * Returns local time pattern.
	 * In the US the time is in 12h format, elsewhere in 24h format
	 *
	 * @param locale the current locale
	 * @param includeSeconds whether there is seconds value
	 * @return the time pattern
	 */
	public static String getTimePattern(Locale locale, boolean includeSeconds) {
		String pattern = null;
		// getISO3Country throws MissingResourceException when the country code has no three-letter
		// equivalent. It returns an empty string, not null, when no country is set, and that case
		// falls through to the 24h pattern.
		String isoCountry = locale.getISO3Country();
		String seconds = includeSeconds ? ":ss" : "";
		
		if(isoCountry != null && "USA".equals(isoCountry)){
			pattern = "hh:mm" + seconds + " a";
		} else{
			pattern = "HH:mm" + seconds;
		}
		return pattern;
	} 

}
