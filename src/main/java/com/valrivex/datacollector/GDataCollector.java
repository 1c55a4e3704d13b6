/*
 * Offers one entry point that configures the shared DataCollector and starts collections for the
 * app. The first getInstance call runs the constructor, which writes default settings into
 * DataCollector, and later setter calls override them. A context must be set before collect can do
 * any work. Each collect call wraps the app's ResponseCallback in a ResultForwarder, then either
 * queues a CollectTask on the collector's executor or posts a failure to the main thread.
 */
package com.valrivex.datacollector;

import app.collector.CollectTask;
import app.collector.CompletionTask;
import app.collector.DataCollector;
import app.hash.DebugLog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import com.valrivex.datacollector.utils.ResponseCallback;

import java.util.Locale;
import java.util.UUID;

public class GDataCollector {

    @Keep
    public enum LocationConfig {
        COLLECT,
        SKIP
    }

    /**
     * Volatile so that the double-checked locking in getInstance cannot publish a partly
     * constructed object.
     */
    public volatile static GDataCollector instance = null;

    @Keep
    public static GDataCollector getInstance(){
        if (instance == null){
            synchronized (GDataCollector.class){
                if (instance == null){
                    instance = new GDataCollector();
                }
            }
        }

        return instance;
    }

    /**
     * Every construction rewrites these DataCollector settings, so creating a second instance
     * undoes earlier enableSandboxMode or setLocationConfig calls.
     */
    public GDataCollector(){
        DataCollector.getInstance().setDebugEnabled(false);
        DataCollector.getInstance().setMerchantId(790000);
        // 2 selects the live environment, 1 the sandbox one
        DataCollector.getInstance().setEnvironment(2);
        DataCollector.getInstance().setCollectionMode(DataCollector.LocationMode.COLLECT);
    }

    /**
     * Hands a collection's result to the app's callback.
     */
    public static class ResultForwarder implements DataCollector.CollectorListener {
        public final ResponseCallback<String> callback;

        public ResultForwarder(ResponseCallback<String> callback) {
            this.callback = callback;
        }

        @Override
        public void onCollectionFinished(boolean success, String message, String sessionUID) {
            // A null callback drops the result; on success the session id, not the message, is
            // passed on.
            if (callback != null){
                if (success){
                    callback.onSuccess(sessionUID);
                }
                else {
                    callback.onError(message);
                }
            }
        }
    }

    @Keep
    public void setContext(Context context){
        DataCollector.getInstance().context = context;
    }

    @Keep
    public void setLocationConfig(LocationConfig locationConfig){
        // A null argument makes this switch throw NullPointerException, and the mode stays
        // unchanged.
        switch (locationConfig){
            case COLLECT:
                DataCollector.getInstance().setCollectionMode(DataCollector.LocationMode.COLLECT);
                DebugLog.log("GDataCollector", "==== LOCATION CONFIGURATION RESOLVED TO COLLECT");
                break;
            case SKIP:
                DataCollector.getInstance().setCollectionMode(DataCollector.LocationMode.SKIP);
                DebugLog.log("GDataCollector", "==== LOCATION CONFIGURATION RESOLVED TO SKIP");
                break;
        }
    }

    @Keep
    public void enableSandboxMode(){
        DataCollector.getInstance().setEnvironment(1);
        DebugLog.log("GDataCollector", "==== SANDBOX MODE ENABLED");
    }

    @Keep
    public void enableLogs(){
        // The flag is static, so it applies to every DebugLog caller and not only to this
        // instance.
        DebugLog.enabled = true;
        DebugLog.log("GDataCollector", "==== LOGS ENABLED");
    }

    @Keep
    public void collect(ResponseCallback<String> callback){
        // The random UUID loses its four hyphens, which leaves a 32-character hex id.
        collect(UUID.randomUUID().toString().replace("-", ""), callback);
    }

    @Keep
    public void collect(String sessionUID, ResponseCallback<String> callback){
        DataCollector collector = DataCollector.getInstance();
        DataCollector.CollectorListener listener = new ResultForwarder(callback);
        // The failure is queued on the main looper rather than delivered directly, so the callback
        // never runs inside this call.
        if (collector.context == null) {
            // Without a context the failure is reported on the main thread
            new Handler(Looper.getMainLooper()).post(new CompletionTask(collector, false, null, sessionUID, listener,
                    DataCollector.ErrorCode.CONTEXT_NOT_SET));
        } else {
            collector.debugLog(null, String.format(Locale.US, "(%s) Adding to queue", sessionUID));
            // Collection runs on the collector's executor instead of the caller's thread, and the
            // listener travels with the task so it can report the outcome.
            collector.executor.execute(new CollectTask(collector, null, sessionUID, listener));
        }
    }
}
