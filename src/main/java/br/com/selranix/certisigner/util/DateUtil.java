/*
 * Converts between java.util.Date and text in six fixed patterns. Each public method passes one of
 * the static formatters to getDate or parseDate, which make the locked call and return null for a
 * null input, empty text or any thrown error. The two ISO offset methods also rewrite the zone,
 * because the unquoted Z pattern writes and reads offsets as +hhmm while their callers use +hh:mm.
 */
package br.com.selranix.certisigner.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every formatter is a shared static SimpleDateFormat, so all methods here use the same instances
 * from every calling thread, each use synchronized on the formatter.
 */
public final class DateUtil {
	
	private static Logger logger = LoggerFactory.getLogger(DateUtil.class);

	private final static SimpleDateFormat compactDateFormat = new SimpleDateFormat("ddMMyyyy");
	/**
	 * "HH" is the 24-hour field (00-23), so 14:30:00 formats as 143000.
	 */
	private final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
	private final static SimpleDateFormat slashDateFormat = new SimpleDateFormat("dd/MM/yyyy"); 
	private final static SimpleDateFormat slashDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); // format patterns are case-sensitive
	
	/**
	 * The 'Z' is a quoted literal, so the text is in the default time zone even though it ends in
	 * Z.
	 */
	private final static SimpleDateFormat isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // format patterns are case-sensitive
	/**
	 * Unquoted Z is the RFC 822 zone, written as a sign and four digits such as -0300, and read
	 * back in that form; the colon handling in the two offset methods below converts to and from
	 * it.
	 */
	private final static SimpleDateFormat isoOffsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	/**
	 * Only logs its parameter types at trace level; any error from that reflective lookup is
	 * swallowed, so construction does not fail on it.
	 */
	public DateUtil() {
		if (logger.isTraceEnabled()) {
			try {
				Utilities.printLogConstructor(logger, new DateUtilProbe().getClass().getEnclosingConstructor().getParameterTypes());
			} catch (final Exception e) {}
		}
	}

	public static Date getDateDDMMYYYY(String date) {
		// The anonymous subclass's enclosing method is the current method, so the trace log can
		// name it without a hard-coded string.
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod()); }
		return parseDate(date, compactDateFormat);
	}
	
	public static String getDateDDsMMsYYYY(Date date) {
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod()); }
		return getDate(date, slashDateFormat);
	}
	
	public static String getDateDdMMyyyyhhmmss(Date date) {
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod()); }
		return getDate(date, dateTimeFormat);
	}
	
	public static String getDateDDsMMsYYYYsHHsMMsSS(Date date) {
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod()); }
		return getDate(date, slashDateTimeFormat);
	}
	public static String getDateFORMATTER_YYYYsMMsDDTHHsMMsSSsSSS_Z(Date date) {
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod()); }
		return getDate(date, isoUtcFormat);
	}
	
	public static String getDateFORMATTER_YYYYsMMsDDTHHsMMsSSsSSSZ(Date date) {
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod()); }
		String s = getDate(date, isoOffsetFormat);
		// With an offset of -0300 the text ends in -0300; the character three from the end is 0,
		// not a colon, so the last two digits are split off and rejoined as -03:00.
		boolean containsColon = s.toString().charAt(s.length() - 3) == ':';
		if (!containsColon) {
			String min = s.substring(s.length() - 2, s.length());
            s = s.substring(0, s.length() - 2) +":"+ min;
        }
	    return s;
	}
	
	public static Date getDateDDsMMsYYYYsHHsMMsSS(String date) {
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod()); }
		return parseDate(date, slashDateTimeFormat);
	}
		
	public static Date getDateYYYYsMMsDDTHHsMMsSSsSSS_Z(String date) {
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod()); }
		return parseDate(date, isoUtcFormat);
	}
    
    public static Date getDateYYYYsMMsDDTHHsMMsSSsSSSZ(String date) {
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod()); }
    	String s = date;
    	boolean containsColon = date.toString().charAt(date.length() - 3) == ':';
    	// UTC written as a trailing "Z" (as xades4j does on a UTC machine) becomes "+0000".
    	if (s.endsWith("Z")) {
    		s = s.substring(0, s.length() - 1) + "+0000";
    	}
    	// Seconds without a fraction (xades4j writes none when the milliseconds are 0) read as ".000".
    	if (s.length() > 19 && s.charAt(19) != '.') {
    		s = s.substring(0, 19) + ".000" + s.substring(19);
    	}
		// containsColon was read from the untouched input, so only an input that ended like -03:00
		// has its last colon, still three from the end, removed, turning ...-03:00 into ...-0300.
		if (containsColon) {
			int last = s.lastIndexOf(":");
			if (last == s.length() - 3) {
				s = s.substring(0, last) + s.substring(last + 1);
			}
		}
		return parseDate(s, isoOffsetFormat);
    }
    
	/**
	 * Locks on the formatter because SimpleDateFormat keeps internal state during a call; a null
	 * date or any Throwable from format gives null.
	 */
	public static String getDate(Date date, DateFormat format) {
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod()); }
		String dateStr = null;
		if (date != null) {
			try {
				synchronized (format) {
					dateStr = format.format(date);
				}
			} catch (Throwable e) {}
		}
		return dateStr;
	}
	
	/**
	 * Uses the same locking as getDate; null or empty text and any parse error give null.
	 * DateFormat.parse reads from the start and ignores any text after a match.
	 */
	public static Date parseDate(String date, DateFormat format) {
		if (logger.isTraceEnabled()) { Utilities.printLogMethod(logger, new Object() {}.getClass().getEnclosingMethod()); }
		Date parsedDate = null;
		if ( (date != null) && (!"".equals(date)) ){
			try {
				synchronized (format) {
					parsedDate = format.parse(date);
				}
			} catch (Throwable e) {}
		}
		return parsedDate;
	}
}
