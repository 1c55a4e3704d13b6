package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the collection server, which can't be had here; it is not the real server. It
 * listens on 127.0.0.1, takes the form POSTed at /m.html, prints the merchant id ("m"), the
 * session id ("s") and each key=value, and answers 200, or 400 when either id is missing.
 * Run: java stubs/server/CollectionServer.java PORT
 */
public class CollectionServer {
    /**
     * Every form received, for the tests.
     */
    public static final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Collection server stand-in on http://127.0.0.1:" + args[0] + "/m.html");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/m.html", exchange -> {
            Map<String, String> form = new LinkedHashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            for (String pair : body.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
                }
            }
            boolean valid = "POST".equals(exchange.getRequestMethod()) && form.containsKey("m") && form.containsKey("s");
            System.out.println("merchant " + form.get("m") + ", session " + form.get("s"));
            form.forEach((key, value) -> System.out.println("  " + key + "=" + value));
            received.add(form);
            exchange.sendResponseHeaders(valid ? 200 : 400, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
