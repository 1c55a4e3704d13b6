/*
 * Reports the outcome of a data collection as a Runnable meant for the main thread. On success it
 * logs the result through the collector's debugLog and passes the result string to the forwarder's
 * callback onSuccess. On failure it logs to Logcat when DebugLog is enabled and passes the error
 * code's description to onError.
 */
package app.collector;

import android.util.Log;

import app.hash.DebugLog;

import com.valrivex.datacollector.GDataCollector;

import java.util.Locale;

public class CompletionTask implements Runnable {
    public final DataCollector collector;
    public final Boolean success;
    public final Object self;
    public final String result;
    public final DataCollector.CollectorListener listener;
    public final DataCollector.ErrorCode error;

    public CompletionTask(DataCollector collector, Boolean success, Object self, String result, DataCollector.CollectorListener listener, DataCollector.ErrorCode error) {
        this.collector = collector;
        this.success = success;
        this.self = self;
        this.result = result;
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        // success is an unboxed Boolean, so a null value throws NullPointerException; callers must
        // pass true or false.
        if (success) {
            collector.debugLog(self, String.format(Locale.US, "(%s) Collector completed successfully.", result));
            // The listener must be a ResultForwarder or this cast throws; its onCollectionFinished
            // is not called, and the result goes straight to the forwarder's callback.
            GDataCollector.ResultForwarder forwarder = (GDataCollector.ResultForwarder) listener;
            DebugLog.log("GDataCollector", "==== DATA COLLECTION COMPLETED");
            forwarder.callback.onSuccess(result);
        } else {
            GDataCollector.ResultForwarder forwarder = (GDataCollector.ResultForwarder) listener;
            if (DebugLog.enabled) {
                Log.e("GDataCollector", "==== DATA COLLECTION FAILED");
            }
            // error must be non-null whenever success is false, since its description is read
            // here.
            forwarder.callback.onError(error.description);
        }
    }
}
