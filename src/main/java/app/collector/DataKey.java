/*
 * Maps each collected value to the short form key it is sent under; most values have a partner
 * ending in _t carrying the milliseconds spent reading it, and SYSTEM has only sys_t. The tests
 * check several of these keys by literal text.
 */
package app.collector;

/**
 * The names under which the collectors' values are sent.
 */
public enum DataKey {
    DATE_TIME("dt"),
    DATE_TIME_ELAPSED_TIME("dt_t"),
    MOBILE_MODEL("mm"),
    MOBILE_MODEL_ELAPSED_TIME("mm_t"),
    OS_VERSION("os"),
    OS_VERSION_ELAPSED_TIME("os_t"),
    TOTAL_MEMORY("mem"),
    TOTAL_MEMORY_ELAPSED_TIME("mem_t"),
    LANGUAGE("lang"),
    LANGUAGE_ELAPSED_TIME("lang_t"),
    SCREEN_AVAILABLE("sa"),
    SCREEN_AVAILABLE_ELAPSED_TIME("sa_t"),
    TIMEZONE_AUGUST("tza"),
    TIMEZONE_AUGUST_ELAPSED_TIME("tza_t"),
    TIMEZONE_FEBRUARY("tzf"),
    TIMEZONE_FEBRUARY_ELAPSED_TIME("tzf_t"),
    TIMEZONE_NOW("tzn"),
    TIMEZONE_NOW_ELAPSED_TIME("tzn_t"),
    SYSTEM("sys_t"),
    LOCATION("loc"),
    LOCATION_ELAPSED_TIME("loc_t");

    public final String key;

    DataKey(String key) {
        this.key = key;
    }
}
