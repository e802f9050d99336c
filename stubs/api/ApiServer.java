/*
 * Stand-in for the VPN service's backend, which can't be had here (JDK only, loopback only).
 * It serves the server list (servers.json) and the banners (banners.json) from the folder it is
 * given, answers the caller's origin country by looking the caller's address up in origins.txt, and
 * takes the analytics events that the app's Mixpanel client posts, printing each.
 *
 *   java stubs/api/ApiServer.java [port] [data folder]     (defaults: 18080, stubs/api)
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    /** The analytics batches received, as JSON text. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** While set, answers wait until it is counted down, as a slow backend's would. */
    public volatile CountDownLatch hold;

    private final HttpServer server;
    private final Path data;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new ApiServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/api"));
        System.out.println("ApiServer listening on 127.0.0.1:" + port);
    }

    public ApiServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servers", exchange -> reply(exchange, "{\"originCountry\": \""
                + originCountry(exchange) + "\", \"servers\": " + read("servers.json") + "}"));
        server.createContext("/banners", exchange -> reply(exchange, read("banners.json")));
        server.createContext("/track", exchange -> {
            // The client posts its batch of events as the form field data, base64-coded JSON.
            String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            String batch = new String(Base64.getDecoder().decode(form.substring(form.indexOf('=') + 1)),
                    StandardCharsets.UTF_8);
            events.add(batch);
            Matcher event = Pattern.compile("\"event\":\"([^\"]*)\"").matcher(batch);
            StringBuilder names = new StringBuilder("analytics:");
            while (event.find()) {
                names.append(' ').append(event.group(1));
            }
            System.out.println(names);
            reply(exchange, "1");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String read(String file) throws IOException {
        return Files.readString(data.resolve(file));
    }

    private String originCountry(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        for (String line : Files.readAllLines(data.resolve("origins.txt"))) {
            String[] prefixAndCountry = line.trim().split("\\s+");
            if (!line.startsWith("#") && prefixAndCountry.length == 2 && address.startsWith(prefixAndCountry[0])) {
                return prefixAndCountry[1];
            }
        }
        return "";
    }

    private void reply(HttpExchange exchange, String body) throws IOException {
        try {
            if (hold != null) {
                hold.await();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
