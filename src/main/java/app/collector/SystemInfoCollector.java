/*
 * Gathers a fixed set of device readings in one pass of collect(). These are the current epoch
 * time, the build fingerprint, the OS release, total RAM from /proc/meminfo, the locale's language
 * and country, the real screen size, and the default time zone's offset on two fixed dates and at
 * the present moment. Each reading sits between two System.nanoTime calls, and both the value and
 * its timing are stored through addValue under DataKey keys. The timings are also kept in public
 * float fields, which the last step sums into one total before finish is called. The window
 * service is looked up once at construction and read only by the screen step.
 */
package app.collector;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.hash.HashUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *This class is used to gather information related to the software and hardware of the device.
 *
 */
public class SystemInfoCollector extends BaseCollector {
    /**
     * May be null when the context offers no window service; the screen step checks this and
     * stores an error text instead of dimensions.
     */
    public final WindowManager windowManager;
    /**
     * Per-step timings from the latest collect() run; each of these nine fields is written once
     * per run, and all nine are summed into the DataKey.SYSTEM entry.
     */
    public float mobileModelElapsed;
    public float osVersionElapsed ;
    public float memoryElapsed;
    public float languageElapsed;
    public float screenElapsed;
    public float dateTimeElapsed;
    public float augustOffsetElapsed;
    public float februaryOffsetElapsed;
    public float nowOffsetElapsed;



    /**
     * The context serves only to look up the window service and is not stored; self is handed to
     * the base class as is.
     */
    public SystemInfoCollector(Object self, Context context) {
        super(self);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public final String getCollectorName() {
        return "System Collector";
    }

    @Override
    public String getScope() {
        return "LOCAL";
    }

    @Override
    public void collect() {
        long start, end;
        String name, value;
        // GATHERING THE DEVICE DATE AND TIME VALUE
        {
            name = DataKey.DATE_TIME.key;
            start = System.nanoTime();
            // Milliseconds since the epoch as a decimal string, taken first, so it is the earliest
            // timestamp of the run.
            value = Long.toString(new Date().getTime());
            end = System.nanoTime();
            dateTimeElapsed = HashUtil.elapsedMillis(start, end);
            log("Date and Time: " + value);
            addValue(name, value);
            String delayTime = DataKey.DATE_TIME_ELAPSED_TIME.key;
            String delay = String.valueOf(dateTimeElapsed);
            addValue(delayTime, delay);
        }
        // GATHERING THE DEVICE MODEL VALUE
        {
            name = DataKey.MOBILE_MODEL.key;
            start = System.nanoTime();
            // The value stored under MOBILE_MODEL is the whole build fingerprint string, not only
            // the model name.
            value = Build.FINGERPRINT;
            end = System.nanoTime();
            mobileModelElapsed = HashUtil.elapsedMillis(start, end);
            log("Model: " + value);
            addValue(name, value);
            String delayName = DataKey.MOBILE_MODEL_ELAPSED_TIME.key;
            String delayValue = String.valueOf(mobileModelElapsed);
            addValue(delayName, delayValue);
        }
        // GATHERING THE DEVICE OPERATING SYSTEM VERSION
        {
            name = DataKey.OS_VERSION.key;
            start = System.nanoTime();
            value = Build.VERSION.RELEASE;
            end = System.nanoTime();
            osVersionElapsed = HashUtil.elapsedMillis(start, end);
            log("OS Version: " + value);
            addValue(name, value);
            String delayName = DataKey.OS_VERSION_ELAPSED_TIME.key;
            String delayValue = String.valueOf(osVersionElapsed);
            addValue(delayName, delayValue);
        }
        // GATHERING THE DEVICE RAM VALUE
        {
            name = DataKey.TOTAL_MEMORY.key;
            start = System.nanoTime();
            // Divisor that turns bytes into mebibytes, 1,048,576.
            final long unit = 1024 * 1024;
            long memory;
            try {
                BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
                // Only the first line is read, and its second whitespace-separated token is taken
                // as the total in kB, so a line such as "MemTotal:  2048000 kB" gives 2048000.
                String load = reader.readLine();
                String[] totalMem = load.split("\\s+"); // splitting on one or more spaces
                // Converts kB to bytes in long arithmetic because of the 1024L factor, so 2048000
                // becomes 2097152000.
                memory = Integer.parseInt(totalMem[1]) * 1024L;
                reader.close();
            } catch (IOException e) {
                // Integer division below turns -1 into 0, so a failed read is stored as "0".
                memory = -1; //error value if no physical memory value was got
            }
            // Bytes to whole MB, truncated: 2097152000 / 1048576 = 2000.
            value = Long.toString(memory/unit);
            end = System.nanoTime();
            memoryElapsed = HashUtil.elapsedMillis(start, end);
            log("Total Memory: " + value);
            addValue(name, value);
            String delayName = DataKey.TOTAL_MEMORY_ELAPSED_TIME.key;
            String delayValue = String.valueOf(memoryElapsed);
            addValue(delayName, delayValue);
        }

        // GATHERING THE DEVICE LANGUAGE AND COUNTRY VALUE
        name = DataKey.LANGUAGE.key;
        start = System.nanoTime();
        // Joined with a hyphen, as in "en-US"; a locale with an empty country gives a trailing
        // hyphen, as in "en-".
        value = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        end = System.nanoTime();
        languageElapsed=HashUtil.elapsedMillis(start, end);
        String delayTimeName = DataKey.LANGUAGE_ELAPSED_TIME.key;
        String delay = String.valueOf(languageElapsed);
        addValue(delayTimeName, delay);
        log("Language and Country: " + value);
        addValue(name, value);

        // GATHERING THE DEVICE SCREEN DIMENSION
        {
            name = DataKey.SCREEN_AVAILABLE.key;
            start = System.nanoTime();
            // The timing and its key are written on both branches, so
            // SCREEN_AVAILABLE_ELAPSED_TIME is stored whether or not dimensions are available.
            if (this.windowManager != null) {
                Display display = this.windowManager.getDefaultDisplay();

                // Fallback size from the older Display getters, kept when neither branch below
                // replaces it.
                int w = display.getWidth();
                int h = display.getHeight();

                // Starting in API 17 the REAL display dimensions, including the system decorations, can be obtained
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getRealMetrics(metrics);
                    w = metrics.widthPixels;
                    h = metrics.heightPixels;
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // On API 14 to 16 the raw dimensions are read through reflection; on failure getWidth() & getHeight() are kept.
                    try {
                        Method mGetRawH = Display.class.getMethod("getRawHeight");
                        Method mGetRawW = Display.class.getMethod("getRawWidth");
                        // invoke returns Object, so the casts unbox the Integer results; a missing
                        // method or a failed call lands in the empty catch below.
                        w = (Integer) mGetRawW.invoke(display);
                        h = (Integer) mGetRawH.invoke(display);
                    } catch (Exception exception) {
                    }
                }
                end = System.nanoTime();
                screenElapsed=HashUtil.elapsedMillis(start, end);
                String delayName = DataKey.SCREEN_AVAILABLE_ELAPSED_TIME.key;
                String delayValue = String.valueOf(screenElapsed);
                addValue(delayName, delayValue);
                log("Screen Dimensions: " + h + "x" + w);

                // Height comes first, so a portrait screen 1080 wide and 1920 tall is stored as
                // "1920x1080".
                value = h + "x" + w;
                addValue(name, value);
            } else {
                end = System.nanoTime();
                screenElapsed=HashUtil.elapsedMillis(start, end);
                String delayName = DataKey.SCREEN_AVAILABLE_ELAPSED_TIME.key;
                String delayValue = String.valueOf(screenElapsed);
                addValue(delayName, delayValue);
                String errorMessage = "windowManager is not a supported system service";
                log("Screen Dimensions: " + errorMessage);
                // The error text takes the place of the dimensions under the same key.
                addValue(name, errorMessage);
            }
        }

        // GATHERING THE DEVICE TIMEZONE AND OFFSET VALUE IN AUGUST MONTH
        {
            name = DataKey.TIMEZONE_AUGUST.key;
            start = System.nanoTime();
            Calendar calendar = Calendar.getInstance();
            // Only the date changes and the current time of day stays. The August and February
            // offsets differ only in zones that shift between summer and winter time.
            calendar.set(2007, Calendar.AUGUST, 1);
            // For a zone at UTC+1 that uses summer time, August gives -120 here and February gives
            // -60.
            value = Integer.toString(getOffsetMinutes(calendar));
            end = System.nanoTime();
            augustOffsetElapsed= HashUtil.elapsedMillis(start, end);
            String delayTimeNameAugust = DataKey.TIMEZONE_AUGUST_ELAPSED_TIME.key;
            String delayAugust = String.valueOf(augustOffsetElapsed);
            addValue(delayTimeNameAugust, delayAugust);
            log("Timezone Offset August: " + value);
            addValue(name, value);
        }
        // GATHERING THE DEVICE TIMEZONE AND OFFSET VALUE IN FEBRUARY MONTH
        {
            name = DataKey.TIMEZONE_FEBRUARY.key;
            start = System.nanoTime();
            Calendar calendar = Calendar.getInstance();
            calendar.set(2007, Calendar.FEBRUARY, 1);
            value = Integer.toString(getOffsetMinutes(calendar));
            end = System.nanoTime();
            februaryOffsetElapsed= HashUtil.elapsedMillis(start, end);
            String delayTimeNameFebruary = DataKey.TIMEZONE_FEBRUARY_ELAPSED_TIME.key;
            String delayFebruary = String.valueOf(februaryOffsetElapsed);
            addValue(delayTimeNameFebruary, delayFebruary);
            log("Timezone Offset February: " + value);
            addValue(name, value);
        }
        // GATHERING THE DEVICE TIMEZONE AND OFFSET VALUE IN THE CURRENT MOMENT
        {
            name = DataKey.TIMEZONE_NOW.key;
            start = System.nanoTime();
            // Uses the current instant rather than a fixed date, in the same default zone as the
            // two steps above.
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            value = Integer.toString(getOffsetMinutes(calendar));
            end = System.nanoTime();
            nowOffsetElapsed = HashUtil.elapsedMillis(start, end);
            String delayTimeNameNow = DataKey.TIMEZONE_NOW_ELAPSED_TIME.key;
            String delayNow = String.valueOf(nowOffsetElapsed);
            addValue(delayTimeNameNow, delayNow);
            log("Timezone Offset: " + value);
            addValue(name, value);
        }

        // PUT THE TOTAL ELAPSED TIME OF THE SYSTEM COLLECTOR
        String systemElapsedTimeName = DataKey.SYSTEM.key;
        // Sum of the nine step timings only; time spent in addValue and log between the measured
        // sections is not counted.
        float systemElapsed = mobileModelElapsed + osVersionElapsed + memoryElapsed + languageElapsed
                + screenElapsed + augustOffsetElapsed + februaryOffsetElapsed + nowOffsetElapsed + dateTimeElapsed;
        String totalSystemElapsedTime = String.valueOf(systemElapsed);
        addValue(systemElapsedTimeName, totalSystemElapsedTime);
        // Mark that we have finished the data collection successfully for the System Collector
        finish(true, null);
    }

    /**
     * Returns the default zone's offset from UTC at the calendar's instant, daylight saving
     * included, in minutes with the sign inverted: UTC+2 gives 7200000 ms and so -120, while UTC-5
     * gives 300.
     */
    public int getOffsetMinutes(Calendar calendar) {
        TimeZone zone = TimeZone.getDefault();
        int offset = zone.getOffset(calendar.getTimeInMillis());
        return (offset * -1) / 1000 / 60; //convert milliseconds to minutes
    }

}
