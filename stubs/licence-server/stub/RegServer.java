/*
 * Stand-in for the maker's licence server (http://reg.example/ContainerOcrReg.ashx), which can't
 * be had here. It always refuses: it answers the posted register id with a refusal and no key.
 * It listens on 127.0.0.1 only; the app reaches it as its HTTP proxy, through the JVM settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=PORT, and its URL stays as it is.
 * Start it alone with: java stubs/licence-server/stub/RegServer.java PORT
 */
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RegServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ContainerOcrReg.ashx", exchange -> {
            String regId = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String json = "{\"meskind\":\"注册失败\",\"regID\":\""
                    + regId.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"message\":\"\"}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
