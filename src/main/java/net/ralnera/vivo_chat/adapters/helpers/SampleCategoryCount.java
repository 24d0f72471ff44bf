/*
 * Produces a randomized sample count for a chat category that depends on the hour of day. Each
 * category has three base values. The current hour picks one of them, and a random offset of up to
 * about half that value is then added or subtracted.
 */
package net.ralnera.vivo_chat.adapters.helpers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

public class SampleCategoryCount {

    private static HashMap<String, int[]> periodCountSample = new HashMap<String, int[]>() {{
        put("amizade", new int[] { 950, 700, 3000 });
        put("balada", new int[] { 820, 4000, 8000 });
        put("bate papo", new int[] { 1000, 2000, 5000 });
        put("elas", new int[] { 515, 1000, 5000 });
        put("ficantes", new int[] { 3000, 3000, 6000 });
        put("gls", new int[] { 800, 9000, 5000 });
        put("paquera", new int[] { 400, 3000, 9000 });
    }};

    /**
     * Used for any category name missing from the table.
     */
    private static int[] defaultPeriod = new int[] { 750, 2000, 5000 };

    /**
     * categoryName must not be null because toLowerCase is called on it first. Example: "Balada"
     * at 14:00 gives index 1, base 4000, delta 0 to 1999, so the result falls between 2001 and
     * 5999.
     */
    public static int GetValue(String categoryName) {
        categoryName = categoryName.toLowerCase();
        int[] period = periodCountSample.get(categoryName);
        if (period == null)
            period = defaultPeriod;
        int result = period[getPeriodIndex()];
        Random rnd = new Random();
        return result + (getDelta(rnd, result) * getSignal(rnd));
    }

    /**
     * Integer division by 10 maps hours 0–9 to 0, 10–19 to 1 and 20–23 to 2, which matches the
     * three entries of each array.
     */
    private static int getPeriodIndex() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.HOUR_OF_DAY)/10;
    }

    private static int getSignal(Random rnd) {
        int signal = 0;
        if(rnd.nextBoolean())
            signal = -1;
        else
            signal = 1;
        return signal;
    }

    /**
     * Every table value is at least 400, so result/2 is positive, as nextInt requires.
     */
    private static int getDelta(Random rnd, int result) {
        return rnd.nextInt(result/2);
    }

}
