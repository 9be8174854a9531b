package obvatia.util;

import java.util.Calendar;

/**
 * The calendar the Report Server reckons its times with: the default time zone and locale.
 */
public final class ABSCalendar {

    private ABSCalendar() {
    }

    public static Calendar getInstance() {
        // A new instance on each call, so callers may change it freely.
        return Calendar.getInstance();
    }
}
