package app.collector;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A collector gathers named values, in order, and records whether it finished.
 */
public abstract class BaseCollector {
    /**
     * The caller object that DataCollector.debugLog hands each log message to.
     */
    public final Object self;
    public final Map<String, String> values = new LinkedHashMap<>();
    public boolean success;
    public DataCollector.ErrorCode error;

    public BaseCollector(Object self) {
        this.self = self;
    }

    public abstract String getCollectorName();

    public abstract String getScope();

    public abstract void collect();

    public void log(String message) {
        DataCollector.getInstance().debugLog(self, message);
    }

    public void addValue(String name, String value) {
        values.put(name, value);
    }

    public void finish(boolean success, DataCollector.ErrorCode error) {
        this.success = success;
        this.error = error;
    }
}
