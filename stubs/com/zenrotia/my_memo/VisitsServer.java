// Stand-in for the visits server that ServerWorker posts its OPEN and CLOSE notices to (the code's
// host can't be reached here): it parses the form fields, gives a new visitor number to cookie 0,
// keeps each visitor's opens and closes and answers <azione>...</azione><visitor>N</visitor>.
// It listens on 127.0.0.1 at a free port; System property "mymemo.server.url" points the app at it.
package com.zenrotia.my_memo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VisitsServer implements AutoCloseable {

    private final HttpServer server;
    private final List<Map<String, String>> notices = new ArrayList<>();
    private final Map<Integer, List<String>> visits = new LinkedHashMap<>();
    private int lastVisitor;

    private VisitsServer(int firstVisitor) throws IOException {
        lastVisitor = firstVisitor - 1;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/AccessiApp/index.php", this::answer);
        server.start();
    }

    /** Starts the server, handing out visitor numbers from {@code firstVisitor}. */
    static VisitsServer start(int firstVisitor) throws IOException {
        return new VisitsServer(firstVisitor);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/AccessiApp/index.php";
    }

    /** The form fields of every notice received, in order. */
    synchronized List<Map<String, String>> notices() {
        return new ArrayList<>(notices);
    }

    /** The actions ("open", "close") the visitor sent, in order. */
    synchronized List<String> visits(int visitor) {
        return new ArrayList<>(visits.getOrDefault(visitor, new ArrayList<>()));
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String action = form.get("azione");
        int status = 200;
        String reply;
        synchronized (this) {
            if (!"POST".equals(exchange.getRequestMethod()) || action == null || !form.containsKey("cookie")) {
                status = 400;
                reply = "<errore>richiesta errata</errore>";
            } else {
                int visitor = Integer.parseInt(form.get("cookie"));
                if (visitor == 0) {
                    visitor = ++lastVisitor;
                }
                notices.add(form);
                visits.computeIfAbsent(visitor, v -> new ArrayList<>()).add(action);
                reply = "<azione>" + action + "</azione><visitor>" + visitor + "</visitor>";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
