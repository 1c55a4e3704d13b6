package example;

import com.valrivex.datacollector.GDataCollector;
import com.valrivex.datacollector.utils.ResponseCallback;

import app.collector.DataCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * An app's part, with Robolectric as its Android host: collect once against the collection
 * server's stand-in on 127.0.0.1 at the port of the system property collector.port.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectExample {
    /**
     * Set by the callbacks, which run on the main looper during idleMainLooper; the loop below
     * waits on it with no time limit.
     */
    boolean done;

    @Test
    public void collect() throws InterruptedException {
        GDataCollector gDataCollector = GDataCollector.getInstance();
        gDataCollector.setContext(RuntimeEnvironment.getApplication());
        DataCollector.getInstance().setCollectionUrl(
                "http://127.0.0.1:" + System.getProperty("collector.port", "8089") + "/m.html");
        gDataCollector.collect(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String sessionUID) {
                System.out.println("Collected session " + sessionUID);
                done = true;
            }

            @Override
            public void onError(String message) {
                System.out.println("Collection failed: " + message);
                done = true;
            }
        });
        while (!done) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
