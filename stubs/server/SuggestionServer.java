// Stand-in for the app's suggestion server (the one SuggestionRepository posts to for the
// "more apps" list), listening on 127.0.0.1 only. For Method=Suggestion it answers the items of
// a data file (a JSON list, default stubs/server/suggestions.json) wrapped the way
// SuggestionRepository parses them: {"output":{"Result":{"status":"success"},"Suggestion":[...]}}.
// Run: java stubs/server/SuggestionServer.java [port, default 8026] [data file]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SuggestionServer {

    private final HttpServer server;
    private final File data;

    private SuggestionServer(HttpServer server, File data) {
        this.server = server;
        this.data = data;
    }

    // port 0 takes any free port; see port()
    public static SuggestionServer start(int port, File data) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SuggestionServer suggestionServer = new SuggestionServer(httpServer, data);
        httpServer.createContext("/", suggestionServer::handle);
        httpServer.start();
        return suggestionServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "Method not allowed");
            return;
        }
        String method = "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && URLDecoder.decode(pair[0], StandardCharsets.UTF_8).equals("Method"))
                method = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
        }
        if (!method.equals("Suggestion")) {
            answer(exchange, 200, "{\"output\":{\"Result\":{\"status\":\"error\"}}}");
            return;
        }
        // the data file is read on every request, so edits show without a restart
        String items = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8).trim();
        answer(exchange, 200, "{\"output\":{\"Result\":{\"status\":\"success\"},\"Suggestion\":" + items + "}}");
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8026;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/suggestions.json");
        SuggestionServer suggestionServer = start(port, data);
        System.out.println("Suggestion server stand-in on http://127.0.0.1:" + suggestionServer.port() + "/, data " + data.getAbsolutePath());
    }
}
