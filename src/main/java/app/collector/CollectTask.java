/*
 * Validates the session id, merchant id and environment in that order and reports only the first
 * failure; when all pass, it gathers system values and, in COLLECT mode, location values into one
 * ordered map and POSTs it as a URL-encoded form. A timeout maps to TIMEOUT, a refused connection
 * or unknown host to NO_NETWORK, any other exception to RUNTIME_FAILURE, and a non-2xx reply to
 * VALIDATION_FAILURE. run ends in one call to DataCollector.notifyListener, where success means
 * the error is null.
 */
package app.collector;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Runs one collection on the collector's executor: checks the settings, gathers the device's
 * values and posts them, with the merchant and session ids, to the collection URL.
 */
public class CollectTask implements Runnable {
    public final DataCollector collector;
    public final Object self;
    public final String sessionUID;
    public final DataCollector.CollectorListener listener;

    public CollectTask(DataCollector collector, Object self, String sessionUID, DataCollector.CollectorListener listener) {
        this.collector = collector;
        this.self = self;
        this.sessionUID = sessionUID;
        this.listener = listener;
    }

    @Override
    public void run() {
        DataCollector.ErrorCode error;
        // An empty session id counts as missing.
        if (sessionUID == null || sessionUID.isEmpty()) {
            error = DataCollector.ErrorCode.INVALID_SESSION;
        } else if (collector.merchantId < 1) {
            error = DataCollector.ErrorCode.INVALID_MERCHANT;
        } else if (collector.environment == 0) {
            error = DataCollector.ErrorCode.INVALID_ENVIRONMENT;
        } else {
            try {
                error = send(gather());
            } catch (SocketTimeoutException e) {
                error = DataCollector.ErrorCode.TIMEOUT;
            } catch (SocketException | UnknownHostException e) {
                error = DataCollector.ErrorCode.NO_NETWORK;
            } catch (Exception e) {
                error = DataCollector.ErrorCode.RUNTIME_FAILURE;
            }
        }
        if (error != null) {
            log("Collection failed: " + error);
        }
        DataCollector.notifyListener(collector, listener, self, sessionUID, error == null, error);
    }

    /**
     * Keys keep insertion order, with m and s first; putAll overwrites on a duplicate key, so a
     * collector value named m or s would replace the ids.
     */
    public Map<String, String> gather() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("m", Integer.toString(collector.merchantId));
        values.put("s", sessionUID);
        log("Collecting system data");
        SystemInfoCollector system = new SystemInfoCollector(self, collector.context);
        system.collect();
        values.putAll(system.values);
        // In any other mode no loc or loc_t key is sent.
        if (collector.collectionMode == DataCollector.LocationMode.COLLECT) {
            log("Collecting location");
            LocationCollector location = new LocationCollector(self, collector.context);
            location.collect();
            values.putAll(location.values);
        }
        return values;
    }

    /**
     * Posts the values as one form; null when the server accepts them with a 2xx status.
     */
    public DataCollector.ErrorCode send(Map<String, String> values) throws Exception {
        // Pairs are joined with & and both sides are URL-encoded in UTF-8, so {m=5, s=a b} becomes
        // m=5&s=a+b; String.valueOf turns a null value into the text null.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        log("Sending to " + collector.collectionUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(collector.collectionUrl).openConnection();
        try {
            connection.setConnectTimeout(collector.timeoutMillis);
            connection.setReadTimeout(collector.timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the body stream before getResponseCode completes the request before the
            // status is read.
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            log("Server answered " + status);
            // Integer division keeps the hundreds digit: 204/100 is 2 and counts as accepted,
            // while 302 or 404 give VALIDATION_FAILURE.
            return status / 100 == 2 ? null : DataCollector.ErrorCode.VALIDATION_FAILURE;
        } finally {
            connection.disconnect();
        }
    }

    public void log(String message) {
        // Every message is tagged with the session id, for example "(session-1) Server answered
        // 200".
        collector.debugLog(self, String.format(Locale.US, "(%s) %s", sessionUID, message));
    }
}
