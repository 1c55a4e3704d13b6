/*
 * Pins the default time zone and locale, runs the system collector on a 360 by 640 dp screen, and
 * checks the time zone offsets, language tag and screen size it records; both defaults are
 * restored after each test.
 */
package app.collector;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoCollectorTest {
    final TimeZone zone = TimeZone.getDefault();
    final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void collectsOffsetsLanguageAndScreen() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(new Locale("fr", "CA"));
        SystemInfoCollector system = new SystemInfoCollector(null, RuntimeEnvironment.getApplication());
        system.collect();
        // New York is UTC-4 in August and UTC-5 in February, which the collector reports as 240
        // and 300 minutes.
        assertEquals("240", system.values.get(DataKey.TIMEZONE_AUGUST.key));
        assertEquals("300", system.values.get(DataKey.TIMEZONE_FEBRUARY.key));
        assertEquals("fr-CA", system.values.get(DataKey.LANGUAGE.key));
        assertEquals("640x360", system.values.get(DataKey.SCREEN_AVAILABLE.key));
    }
}
