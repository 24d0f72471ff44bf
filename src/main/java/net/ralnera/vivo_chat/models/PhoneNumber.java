/*
 * Splits a dialled string into prefix, country, service, area and subscriber parts. parse first
 * strips separators. Short or non-numeric input is kept whole as a service code; anything else is
 * matched against a regex with named groups taken from a string resource. That regex is compiled
 * once and cached in a static field, so the first parse that reaches it needs a Context able to
 * load the resource. When no area or service is captured, the area is taken from the device's own
 * line number.
 */
package net.ralnera.vivo_chat.models;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.util.Map;

import net.ralnera.vivo_chat.R;

public class PhoneNumber {

    /**
     * These names must match the named groups in the phone_number_pattern resource, or the parts
     * are never filled.
     */
    private static final String PREFIX_GROUP = "prefix";
    private static final String COUNTRY_GROUP = "country";
    private static final String SERVICE_GROUP = "service";
    private static final String AREA_GROUP = "area";
    private static final String NUMBER_GROUP = "number";
    /**
     * Shared by all instances and compiled on first use only, so changes to the resource string
     * after that point are not picked up.
     */
    private static Pattern rawPattern;
    private String prefix;
    private String country;
    private String service;
    private String area;
    private String number;

    public String getPrefix() {
        return prefix;
    }

    public String getCountry() {
        return country;
    }

    public String getService() {
        return service;
    }

    public String getArea() {
        return area;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Joins area and subscriber number, treating null as empty; area "11" and number "987654321"
     * give "11987654321".
     */
    public String toAreaAndSubscriberString() {
        return getEmptyIfNull(getArea()) + getEmptyIfNull(getNumber());
    }

    @Override
    public String toString() {
        // Joins all five parts in order with nulls omitted, so a service-only result prints just
        // the service code.
        return getEmptyIfNull(getPrefix()) + getEmptyIfNull(getCountry()) + getEmptyIfNull(getService()) + getEmptyIfNull(getArea()) + getEmptyIfNull(getNumber());
    }

    /**
     * Returns null when the input is null or the regex finds no match; otherwise it returns a new
     * instance whose unmatched parts stay null.
     */
    public static PhoneNumber parse(String rawNumberStr, Context context) {

        PhoneNumber result = null;

        if (rawNumberStr != null) {

            String sanitized = sanitize(rawNumberStr);
            // After sanitizing, "+123" has three digits and becomes a service, and so does "*144#"
            // because it is not numeric. "0000" counts as non-numeric because its value is not
            // above 0.
            if (sanitized.replace("+", "").length() <= 3 || !isNumeric(sanitized)) {
                // Short or non-numeric input is kept whole as a service code
                result = new PhoneNumber();
                result.service = sanitized;
            } else {

                if (rawPattern == null) {
                    String rawPatternStr = context.getString(R.string.phone_number_pattern);
                    rawPattern = Pattern.compile(rawPatternStr);
                }

                Matcher matcher = rawPattern.matcher(sanitized);
                // find() accepts a match anywhere in the string, so the pattern alone decides
                // whether the match has to cover the whole number.
                if (matcher.find()) {

                    // A group can be in this map yet hold null when it took no part in the match,
                    // which is why the area is checked for null below.
                    Map<String, String> namedGroupValues = matcher.namedGroups();
                    result = new PhoneNumber();
                    if (namedGroupValues.containsKey(PREFIX_GROUP)) result.prefix = namedGroupValues.get(PREFIX_GROUP);
                    if (namedGroupValues.containsKey(COUNTRY_GROUP)) result.country = namedGroupValues.get(COUNTRY_GROUP);
                    if (namedGroupValues.containsKey(SERVICE_GROUP)) result.service = namedGroupValues.get(SERVICE_GROUP);
                    if (namedGroupValues.containsKey(AREA_GROUP)) {
                        result.area = namedGroupValues.get(AREA_GROUP);
                        if (result.area == null && result.service == null) {
                            // Fall back to the area code of the device's own line
                            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            String line1Number = manager.getLine1Number();
                            // Takes characters 3 and 4 of the line number, so "+5511..." yields
                            // "11". With no line number, or a shorter one, the area stays null.
                            if (line1Number != null && line1Number.length() >= 5) result.area = line1Number.substring(3, 5);
                        }
                    }
                    // Left null when the pattern defines no number group, which makes isService
                    // depend on the service group alone.
                    if (namedGroupValues.containsKey(NUMBER_GROUP)) result.number = namedGroupValues.get(NUMBER_GROUP);

                }
            }
        }

        return result;
    }

    /**
     * Lets callers replace the subscriber part after parsing; the other parts cannot be changed.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Removes only parentheses, hyphens and spaces, so "(11) 9876-5432" becomes "1198765432". Dots
     * or other separators remain and make isNumeric fail.
     */
    private static String sanitize(String rawNumberStr) {
        return rawNumberStr
                .replace("(", "")
                .replace(")", "")
                .replace("-", "")
                .replace(" ", "");
    }

    /**
     * Removes every plus sign before parsing, not only a leading one. More than 19 digits
     * overflows long and returns false, so such input is treated as a service.
     */
    private static Boolean isNumeric(String str) {
        try {
            long d = Long.parseLong(str.replace("+", ""));
            return d > 0;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    private static String getEmptyIfNull(String txt) {
        return (getAlternativeIfNull(txt, ""));
    }

    private static String getAlternativeIfNull(String txt, String alternative) {
        return txt != null ? txt : alternative;
    }

    /**
     * True for the short-code path of parse, which sets only service; a regex result that captured
     * a number is never a service.
     */
    public boolean isService() {
        return number == null && service != null;
    }
}
