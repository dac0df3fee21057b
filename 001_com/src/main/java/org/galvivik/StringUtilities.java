/*
 * Checks characters against the sets of the restricted string types, and converts Calendars to and
 * from UTCTime and GeneralizedTime text. Formatting copies the instant into a GMT calendar and
 * writes each field as two digits with put2. Parsing reads fixed-width digit fields with digits,
 * then optional seconds or a fraction, then zone. It ends in check, which rejects leftover
 * characters and impossible dates.
 */
package org.galvivik;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The character sets of the ASN.1 restricted string types, and the text forms of UTCTime and
 * GeneralizedTime.
 */
public class StringUtilities {

    /**
     * Formatted times are always in GMT, UTCTime parsing starts in it, and a Z suffix selects it.
     */
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /** NumericString: digits and space. */
    public static boolean isNumeric(char c) {
        return (c >= '0' && c <= '9') || c == ' ';
    }

    /** PrintableString: letters, digits, space and ' ( ) + , - . / : = ? */
    public static boolean isPrintable(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || " '()+,-./:=?".indexOf(c) >= 0;
    }

    /** IA5String: the 128 ASCII characters. */
    public static boolean isIA5(char c) {
        return c < 0x80;
    }

    /** VisibleString: the printing ASCII characters and space. */
    public static boolean isVisible(char c) {
        return c >= 0x20 && c < 0x7F;
    }

    /**
     * Writes date as a DER UTCTime, YYMMDDhhmmssZ in GMT (13 bytes); date is not changed.
     *
     * @return the number of bytes written
     */
    public static int formatUTCTime(byte[] buf, int off, int len, Calendar date) {
        Calendar gmt = inGmt(date);
        int i = off;
        // Only the last two digits of the year are kept, so 2024 and 1924 both give 24.
        i = put2(buf, i, gmt.get(Calendar.YEAR) % 100);
        i = putFields(buf, i, gmt);
        buf[i++] = 'Z';
        return i - off;
    }

    /**
     * Writes date as a DER GeneralizedTime, YYYYMMDDhhmmss[.f]Z in GMT, the fraction of a second
     * without trailing zeros (15 to 19 bytes); date is not changed.
     *
     * @return the number of bytes written
     */
    public static int formatGeneralizedTime(byte[] buf, int off, int len, Calendar date) {
        Calendar gmt = inGmt(date);
        int i = off;
        int year = gmt.get(Calendar.YEAR);
        // A four-digit year is written as two pairs, so 2024 becomes 20 and then 24.
        i = put2(buf, i, year / 100);
        i = put2(buf, i, year % 100);
        i = putFields(buf, i, gmt);
        int ms = gmt.get(Calendar.MILLISECOND);
        // Milliseconds take at most three digits and stop once the remainder is zero: 500 gives
        // .5, 120 gives .12 and 7 gives .007. Nothing is written when the value is 0.
        if (ms != 0) {
            buf[i++] = '.';
            for (int div = 100; ms != 0; div /= 10) {
                buf[i++] = (byte) ('0' + ms / div);
                ms %= div;
            }
        }
        buf[i++] = 'Z';
        return i - off;
    }

    /**
     * Parses YYMMDDhhmm[ss] followed by Z or a +hhmm / -hhmm offset; YY below 50 is 20YY, else
     * 19YY.
     */
    public static Calendar parseUTCTime(char[] c, int off, int len) throws ParseException {
        int end = off + len;
        int year = digits(c, off, end, 2);
        // Two-digit years map to 1950 through 2049: 49 becomes 2049 and 50 becomes 1950.
        year += year < 50 ? 2000 : 1900;
        Calendar cal = new GregorianCalendar(GMT);
        // clear drops the current time the calendar was created with, so unset fields such as
        // seconds and milliseconds count as zero rather than now.
        cal.clear();
        int i = dateAndTime(c, off + 2, end, cal, year);
        // Seconds are read only when two more characters remain and the next one is a digit, so in
        // 9912312359Z the Z ends the time with no seconds.
        if (i + 2 <= end && isDigit(c[i])) {
            cal.set(Calendar.SECOND, digits(c, i, end, 2));
            i += 2;
        }
        // For UTCTime the zone is required, and an offset must give both hours and minutes.
        i = zone(c, i, end, cal, true);
        return check(cal, i, end, off);
    }

    /**
     * Parses YYYYMMDDhh[mm[ss]][.f or ,f], the fraction of the last unit given, followed by Z, a
     * +hh[mm] / -hh[mm] offset, or nothing for local time.
     */
    public static Calendar parseGeneralizedTime(char[] c, int off, int len) throws ParseException {
        int end = off + len;
        int year = digits(c, off, end, 4);
        // The calendar is created in the default time zone, which stays in force when the text
        // ends without Z or an offset.
        Calendar cal = new GregorianCalendar();
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, digits(c, off + 4, end, 2) - 1);
        cal.set(Calendar.DAY_OF_MONTH, digits(c, off + 6, end, 2));
        cal.set(Calendar.HOUR_OF_DAY, digits(c, off + 8, end, 2));
        int i = off + 10;
        // unit is the length in milliseconds of the last field given (an hour, a minute or a
        // second), and it scales the fraction.
        long unit = 3600000L;
        if (i + 2 <= end && isDigit(c[i])) {
            cal.set(Calendar.MINUTE, digits(c, i, end, 2));
            i += 2;
            unit = 60000L;
            if (i + 2 <= end && isDigit(c[i])) {
                cal.set(Calendar.SECOND, digits(c, i, end, 2));
                i += 2;
                unit = 1000L;
            }
        }
        long fraction = 0;
        if (i < end && (c[i] == '.' || c[i] == ',')) {
            int start = ++i;
            double f = 0;
            double scale = 0.1;
            while (i < end && isDigit(c[i])) {
                f += (c[i++] - '0') * scale;
                scale /= 10;
            }
            if (i == start) {
                throw new ParseException("No digits after the decimal mark", i - off);
            }
            // For example, 2020010203.5Z ends at the hour, so fraction is 0.5 times 3600000, which
            // is 1800000 ms or half an hour.
            fraction = Math.round(f * unit);
        }
        i = zone(c, i, end, cal, false);
        Calendar result = check(cal, i, end, off);
        // The fraction is added after check rather than set as a field, so it may exceed 999 ms
        // and carry into minutes and hours.
        result.add(Calendar.MILLISECOND, (int) fraction);
        return result;
    }

    /**
     * Only the instant is copied into a new GMT calendar, so the caller's calendar is not changed
     * and the fields read back are GMT.
     */
    private static Calendar inGmt(Calendar date) {
        Calendar gmt = new GregorianCalendar(GMT);
        gmt.setTimeInMillis(date.getTimeInMillis());
        return gmt;
    }

    // MMDDhhmmss
    private static int putFields(byte[] buf, int i, Calendar cal) {
        i = put2(buf, i, cal.get(Calendar.MONTH) + 1);
        i = put2(buf, i, cal.get(Calendar.DAY_OF_MONTH));
        i = put2(buf, i, cal.get(Calendar.HOUR_OF_DAY));
        i = put2(buf, i, cal.get(Calendar.MINUTE));
        return put2(buf, i, cal.get(Calendar.SECOND));
    }

    private static int put2(byte[] buf, int i, int v) {
        // Writes the last two decimal digits of v, so 7 gives 07 and 2024 gives 24.
        buf[i++] = (byte) ('0' + v / 10 % 10);
        buf[i++] = (byte) ('0' + v % 10);
        return i;
    }

    // MMDDhhmm after the year
    private static int dateAndTime(char[] c, int i, int end, Calendar cal, int year) throws ParseException {
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, digits(c, i, end, 2) - 1);
        cal.set(Calendar.DAY_OF_MONTH, digits(c, i + 2, end, 2));
        cal.set(Calendar.HOUR_OF_DAY, digits(c, i + 4, end, 2));
        cal.set(Calendar.MINUTE, digits(c, i + 6, end, 2));
        return i + 8;
    }

    private static int zone(char[] c, int i, int end, Calendar cal, boolean required) throws ParseException {
        if (i < end && c[i] == 'Z') {
            cal.setTimeZone(GMT);
            return i + 1;
        }
        if (i < end && (c[i] == '+' || c[i] == '-')) {
            char sign = c[i];
            int hh = digits(c, i + 1, end, 2);
            int mm = 0;
            i += 3;
            // Offset minutes are optional only for GeneralizedTime, where -08 alone is read as
            // eight hours behind GMT.
            if (required || (i + 2 <= end && isDigit(c[i]))) {
                mm = digits(c, i, end, 2);
                i += 2;
            }
            // An offset such as +0530 becomes the zone GMT+05:30, and the fields already set are
            // read in this zone when check computes the time.
            cal.setTimeZone(TimeZone.getTimeZone(String.format("GMT%c%02d:%02d", sign, hh, mm)));
            return i;
        }
        // Only UTCTime fails here; GeneralizedTime with no zone keeps the calendar's default zone.
        if (required) {
            throw new ParseException("Missing time zone", i);
        }
        return i;
    }

    private static Calendar check(Calendar cal, int i, int end, int off) throws ParseException {
        // Any characters left after the zone make the whole text invalid.
        if (i != end) {
            throw new ParseException("Unexpected characters in time", i - off);
        }
        // With lenient off, getTimeInMillis throws IllegalArgumentException for out-of-range
        // fields, such as month 13 or February 30, instead of rolling them over.
        cal.setLenient(false);
        try {
            cal.getTimeInMillis();
        } catch (IllegalArgumentException ex) {
            throw new ParseException("Invalid time: " + ex.getMessage(), 0);
        }
        return cal;
    }

    private static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    private static int digits(char[] c, int i, int end, int n) throws ParseException {
        // Fails when fewer than n characters remain before end, so truncated text gives a
        // ParseException rather than an array index error.
        if (i + n > end) {
            throw new ParseException("Time too short", i);
        }
        int v = 0;
        for (int k = i; k < i + n; k++) {
            if (!isDigit(c[k])) {
                throw new ParseException("Digit expected: " + c[k], k);
            }
            v = v * 10 + (c[k] - '0');
        }
        return v;
    }
}
