// Stand-in for the app's mail server (the one SendPasswordTask posts the PIN to), listening on
// 127.0.0.1 only. It takes the form fields SendPasswordTask sends (email, passcode, name, appname),
// appends the mail to an outbox file instead of sending it, and answers "Message has been sent".
// Run: java stubs/server/MailServer.java [port, default 8025] [outbox, default target/mail-outbox.txt]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MailServer {

    private final HttpServer server;
    private final File outbox;

    private MailServer(HttpServer server, File outbox) {
        this.server = server;
        this.outbox = outbox;
    }

    // port 0 takes any free port; see port()
    public static MailServer start(int port, File outbox) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MailServer mailServer = new MailServer(httpServer, outbox);
        httpServer.createContext("/", mailServer::handle);
        httpServer.start();
        return mailServer;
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
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2)
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        String email = form.getOrDefault("email", "");
        String passcode = form.getOrDefault("passcode", "");
        String name = form.getOrDefault("name", "");
        String appName = form.getOrDefault("appname", "");

        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            answer(exchange, 400, "Invalid email address");
            return;
        }
        if (passcode.isEmpty()) {
            answer(exchange, 400, "Missing passcode");
            return;
        }

        String mail = "To: " + email + "\n"
                + "Subject: Your " + appName + " passcode\n"
                + "\n"
                + (name.isEmpty() ? "Hello" : name) + ",\n"
                + "\n"
                + "Your passcode for " + appName + " is: " + passcode + "\n"
                + "\n";
        synchronized (this) {
            File dir = outbox.getAbsoluteFile().getParentFile();
            if (dir != null)
                dir.mkdirs();
            try (OutputStream out = new FileOutputStream(outbox, true)) {
                out.write(mail.getBytes(StandardCharsets.UTF_8));
            }
        }
        answer(exchange, 200, "Message has been sent");
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        File outbox = new File(args.length > 1 ? args[1] : "target/mail-outbox.txt");
        MailServer mailServer = start(port, outbox);
        System.out.println("Mail server stand-in on http://127.0.0.1:" + mailServer.port() + "/, outbox " + outbox.getAbsolutePath());
    }
}
