// A stand-in for the account server, which is not here: the change-email screen's two calls,
// in memory.
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UserCenterServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> codes = new HashMap<>();
        Map<String, String> accounts = new HashMap<>();
        SecureRandom random = new SecureRandom();
        HttpHandler handler = exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
            }
            String email = form.get("email"), akey = form.get("akey"), reply;
            synchronized (codes) {
                if (exchange.getRequestURI().getPath().equals("/captcha")) {
                    if ("signup".equals(form.get("use")) && accounts.containsValue(email)) {
                        reply = "{\"error\":{\"message\":\"This email is already in use\"}}";
                    } else {
                        codes.put(email, String.format("%06d", random.nextInt(1000000)));
                        System.out.println("mail to " + email + ": code " + codes.get(email));
                        reply = "{}";
                    }
                } else if (form.get("code").equals(codes.get(email))) {
                    codes.remove(email);
                    accounts.put(akey, email);
                    reply = "{\"_akey\":\"" + akey + "\",\"email\":\"" + email + "\",\"verified\":{\"email\":1}}";
                } else {
                    reply = "{\"error\":{\"message\":\"Wrong verification code\"}}";
                }
            }
            byte[] body = reply.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18086), 0);
        server.createContext("/captcha", handler);
        server.createContext("/user/email", handler);
        server.start();
        System.out.println("listening on 127.0.0.1:18086");
    }
}
