// Stand-in for the app's own server (the video-streaming backend behind Constant's URLs), which
// can't be had here: OTP sign-in and the server's side of PhonePe payments, kept in memory.
// As a billing stand-in it never marks a payment paid: each one stays PENDING.
// Start: java stubs/com/fenvevia/server/StubServer.java [port, default 8093]
package com.fenvevia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public static final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    public static final Map<String, Map<String, String>> payments = new ConcurrentHashMap<>();
    public static final List<Map<String, String>> purchases = new CopyOnWriteArrayList<>();
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        if (path.startsWith("/pay/")) {
            Map<String, String> payment = payments.get(path.substring(5));
            answer = payment == null ? "Unknown payment" : "Payment of " + payment.get("amount") + ": " + payment.get("state");
        } else {
            Map<String, String> in = new HashMap<>();
            for (String pair : body.split("&")) {
                if (pair.startsWith("data=")) {
                    String json = new String(Base64.getDecoder().decode(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                    Matcher m = FIELD.matcher(json);
                    while (m.find()) in.put(m.group(1), m.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
                }
            }
            answer = "{\"VIDEO_STREAMING_APP\":" + answer(path.substring(1), in, "http://" + exchange.getRequestHeaders().getFirst("Host")) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String answer(String endpoint, Map<String, String> in, String base) {
        switch (endpoint) {
            case "otp_signin":
                String phone = in.getOrDefault("phone", "");
                if (phone.isEmpty() || phone.equals("null")) return "[{\"success\":0,\"msg\":\"Phone number is required\"}]";
                Map<String, String> user = users.computeIfAbsent(phone, p -> new ConcurrentHashMap<>(Map.of(
                        "user_id", String.valueOf(users.size() + 1), "name", in.getOrDefault("name", ""),
                        "email", "", "phone", p, "user_type", "Normal")));
                user.put("player_id", in.getOrDefault("player_id", ""));
                return "[{\"success\":1,\"msg\":\"Login successfully\"" + fields(user, "user_id", "name", "email", "phone", "user_type") + "}]";
            case "phonepe_access_token":
                if (!in.containsKey("plan_id") || !in.containsKey("amount")) return "{\"success\":false}";
                String id = UUID.randomUUID().toString();
                payments.put(id, new ConcurrentHashMap<>(Map.of("user_id", in.getOrDefault("merchantUserId", ""),
                        "phone", in.getOrDefault("mobileNumber", ""), "plan_id", in.get("plan_id"),
                        "amount", in.get("amount"), "state", "PENDING")));
                return "{\"success\":true,\"data\":{\"merchantId\":\"FENVEVIA\",\"merchantTransactionId\":\"" + id
                        + "\",\"instrumentResponse\":{\"type\":\"PAY_PAGE\",\"redirectInfo\":{\"url\":\"" + base + "/pay/" + id + "\"}}}}";
            case "phonepe_payment_status":
                Map<String, String> payment = payments.get(in.getOrDefault("merchantTransactionId", ""));
                if (payment == null) return "{\"success\":false}";
                return "{\"success\":true,\"data\":{\"state\":\"" + payment.get("state") + "\"}}";
            case "transaction_add":
                if (!in.containsKey("plan_id") || !in.containsKey("user_id")) return "[{\"success\":0,\"msg\":\"Plan and user are required\"}]";
                purchases.add(new HashMap<>(in));
                return "[{\"success\":1,\"msg\":\"Plan purchased\"}]";
            default:
                return "[{\"success\":0,\"msg\":\"Unknown endpoint " + endpoint + "\"}]";
        }
    }

    private static String fields(Map<String, String> values, String... names) {
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            out.append(",\"").append(name).append("\":\"").append(values.get(name).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return out.toString();
    }
}
