/*
 * Holds one shared, lazily created configuration for data collection: environment and its
 * collection URL, merchant id, timeout, location mode and debug flag. Each setter logs through
 * debugLog, so enabling debug first makes the later setters' messages visible. notifyListener
 * posts a CompletionTask to the main looper so results reach callbacks on the UI thread. debugLog
 * also forwards messages by reflection to a caller object that declares
 * collectorDebugMessage(String).
 */
package app.collector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataCollector {
    /**
     * toString joins code and description, so TIMEOUT prints as "6: Timeout".
     */
    public enum ErrorCode {
        NO_NETWORK(0, "No network"),
        INVALID_ENVIRONMENT(1, "Invalid Environment"),
        INVALID_MERCHANT(2, "Invalid Merchant ID"),
        INVALID_SESSION(3, "Invalid Session ID"),
        RUNTIME_FAILURE(4, "Runtime Failure"),
        VALIDATION_FAILURE(5, "Validation Failure"),
        TIMEOUT(6, "Timeout"),
        CONTEXT_NOT_SET(7, "Context Not Set");

        public final int code;
        public final String description;

        ErrorCode(int code, String description) {
            this.code = code;
            this.description = description;
        }

        @Override
        public String toString() {
            return code + ": " + description;
        }
    }

    public enum LocationMode {
        COLLECT,
        SKIP
    }

    public interface CollectorListener {
        void onCollectionFinished(boolean success, String message, String sessionUID);
    }

    public static final Object lock = new Object();
    public static DataCollector instance;

    /**
     * The first call creates the instance; every later call returns that same object.
     */
    public static DataCollector getInstance() {
        if (DataCollector.instance == null) {
            DataCollector.instance = new DataCollector();
        }
        return DataCollector.instance;
    }

    public int environment = 0;

    public int merchantId;

    /**
     * The default is 15000 ms, that is 15 seconds.
     */
    public int timeoutMillis = 15000;
    public LocationMode collectionMode = LocationMode.COLLECT;
    public String collectionUrl;

    public Context context = null;
    public ExecutorService executor = null;

    public boolean debugEnabled = false;

    /**
     * A single-thread executor runs submitted tasks one at a time, in submission order.
     */
    public DataCollector() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static void notifyListener(final DataCollector collector, final CollectorListener listener, final Object self,
                        final String result, final Boolean success, final ErrorCode errorCode) {
        // With a null listener nothing is posted and the outcome is dropped silently.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new CompletionTask(collector, success, self, result, listener, errorCode));
        }
    }

    public void setMerchantId(int merchantId) {
        debugLog(null,String.format(Locale.US, "Setting Merchant ID to %d.", merchantId));
        this.merchantId = merchantId;
    }

    public void setEnvironment(int environment) {
        // Values 2, 1 and 999999 select a URL, with QA sharing the test URL; any other value, e.g.
        // 5, leaves environment 0 and collectionUrl null.
        switch (environment) {
            case 2:
                debugLog(null,"Setting Environment to Production");
                setCollectionUrl("https://ssl.kaptcha.com/m.html");
                break;
            case 1:
                debugLog(null,"Setting Environment to Test");
                setCollectionUrl("https://tst.kaptcha.com/m.html");
                break;
            case 999999:
                debugLog(null,"Setting Environment to QA");
                setCollectionUrl("https://tst.kaptcha.com/m.html");
                break;
            default:
                debugLog(null,"Invalid Environment");
                environment = 0;
                collectionUrl = null;
                break;
        }

        // Stores the value after the switch, so an invalid input is recorded as 0 rather than as
        // passed.
        this.environment = environment;
    }

    public void setCollectionUrl(String url) {
        debugLog(null,String.format("Setting Collection URL to %s.", url));
        this.collectionUrl = url;
    }

    public void setCollectionMode(LocationMode mode) {
        switch (mode) {
            case COLLECT:
                debugLog(null,"Location collection enabled.");
                break;
            case SKIP:
                debugLog(null,"Skipping location collection.");
                break;
            default:
                break;
        }

        this.collectionMode = mode;
    }

    public void setDebugEnabled(Boolean isEnabled) {
        // The flag is set before logging, so the message below reaches Logcat only when debugging
        // is being turned on.
        this.debugEnabled = isEnabled;

        debugLog(null,"Enabling debug to console.");
    }

    public final void debugLog(Object self, String message) {
        if (debugEnabled) {
            Log.d("DataCollector", String.format("<Data Collector> %s", message));
        }
        if (self != null) {
            // Forward the message to the caller's collectorDebugMessage(String), if it has one.
            try {
                // getDeclaredMethod finds only methods declared on self's own class, not inherited
                // ones; a missing method throws NoSuchMethodException, which the catch logs to
                // Logcat even when debug is off.
                Method method = self.getClass().getDeclaredMethod("collectorDebugMessage", String.class);
                method.setAccessible(true);
                method.invoke(self, message);
            } catch (Exception e) {
                Log.d("DataCollector", String.format("Exception: %s", e.getMessage()));
            }
        }
    }
}
