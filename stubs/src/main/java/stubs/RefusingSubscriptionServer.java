/*
 * Stand-in for the subscription server (stubs/, not part of the game). It ALWAYS refuses.
 *
 * With the descriptor property CAPCOM_ENABLE_MRC=true the game asks
 * http://subscriptions.example/servlet/CarrierCheckMRCNew?xup=...&appid=... for a subscription's
 * status. That server is not to be had; this one listens on 127.0.0.1 (port 80 unless an argument
 * names another) and answers every request with <Status>Dead</Status>, which the game's
 * parseResponse takes as a cancelled subscription (the cancelled screen, then exit). Point the host
 * name at it with -Djdk.net.hosts.file=stubs/hosts. It has no other answer: nothing here makes the
 * check pass.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class RefusingSubscriptionServer {
    /** The only answer: the status the game reads as a cancelled subscription. */
    static final String ANSWER = "<Status>Dead</Status>";

    private RefusingSubscriptionServer() {
    }

    /** Starts the server on 127.0.0.1 at the given port; stop it with {@code stop(0)}. */
    public static HttpServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", exchange -> {
            System.out.println("subscription request " + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI() + ": refused");
            try (InputStream in = exchange.getRequestBody()) {
                while (in.read() != -1) {
                    // drain
                }
            }
            byte[] body = ANSWER.getBytes("US-ASCII");
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("Refusing subscription server on 127.0.0.1:" + port
                + " (answers every request with " + ANSWER + ")");
    }
}
