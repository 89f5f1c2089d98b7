// Stand-in for the app's backend, its media files, the Neshan reverse-geocoding API and the bank's
// payment page. JDK only, state in memory; categories and jobs come from jobs.txt beside this file.
// Run: java stubs/server/BackendServer.java [port, default 8080] [current app version, default 1.0]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Serves every path through one synchronized handle method, which routes on the request method and
 * path joined by a space, reads the form from the POST body or the query string, and matches the
 * Authorization header against each logged-in user's bearer token. The version, register, resend,
 * login, category, reverse, pay and media routes answer without a token; any other route gets 401
 * unless a token matched, and 404 if the route is unknown. Users, orders and charges live only in
 * this object's maps and list, and a RuntimeException thrown while handling a request becomes a
 * 500 with an empty JSON object.
 */
public class BackendServer {
    public static class User {
        public int id;
        public String firstName, lastName, mobile, gender, code, token;
        public long codeTime;
        public int wallet;
    }

    public static class Order {
        public int id, userId, job, requiredTime;
        public String date, requiredDate, address, addressDescription, description, lat, lng;
        public String situation = "ordered";
    }

    static final long CODE_LIFETIME = 2 * 60 * 1000;
    static final int MIN_AMOUNT = 10000;

    public final Map<String, User> users = new HashMap<>();
    public final List<Order> orders = new ArrayList<>();
    public final Map<String, String> charges = new HashMap<>();
    final Map<String, String> icons = new HashMap<>();
    final Map<Integer, String[]> jobs = new HashMap<>();
    final String categories;
    public String version;
    final HttpServer http;
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "1.0");
        server.http.start();
        System.out.println("Stand-in server on http://localhost:" + server.port() + "/");
    }

    public BackendServer(int port, String version) throws IOException {
        this.version = version;
        categories = loadCategories(Paths.get("stubs", "server", "jobs.txt").toString());
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "{}");
            }
        });
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // c|id|title|colour and j|id|title|colour|prices…|is_evidence lines, into category_GET's answer.
    String loadCategories(String file) throws IOException {
        List<String> items = new ArrayList<>();
        String category = null;
        List<String> categoryJobs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (line.startsWith("c|") || line.startsWith("j|")) {
                icons.put((line.startsWith("c|") ? "category/" : "job/") + f[1] + ".svg", f[3]);
            }
            if (line.startsWith("c|")) {
                if (category != null) items.add(category + String.join(",", categoryJobs) + "]}");
                category = "{\"id\":" + f[1] + ",\"title\":" + quote(f[2]) + ",\"icon\":" + quote("category/" + f[1] + ".svg") + ",\"jobs\":[";
                categoryJobs = new ArrayList<>();
            } else if (line.startsWith("j|")) {
                jobs.put(Integer.parseInt(f[1]), new String[]{f[2], "job/" + f[1] + ".svg"});
                categoryJobs.add("{\"id\":" + f[1] + ",\"title\":" + quote(f[2]) + ",\"icon\":" + quote("job/" + f[1] + ".svg")
                        + ",\"base_price\":" + f[4] + ",\"max_price\":" + f[5] + ",\"bbm_price\":" + f[6]
                        + ",\"min_price\":" + f[7] + ",\"bmb_price\":" + f[8] + ",\"is_evidence\":" + f[9] + "}");
            }
        }
        if (category != null) items.add(category + String.join(",", categoryJobs) + "]}");
        return "{\"items\":[" + String.join(",", items) + "]}";
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String route = exchange.getRequestMethod() + " " + path;
        Map<String, String> form = parse(exchange.getRequestMethod().equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery());
        User user = null;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        for (User u : users.values()) {
            if (u.token != null && ("Bearer " + u.token).equals(auth)) user = u;
        }
        switch (route) {
            case "GET version":
                send(exchange, 200, "{\"karayab\":" + quote(version) + "}");
                return;
            case "POST client/register":
                register(exchange, form);
                return;
            case "POST user/resend":
                resend(exchange, form.get("mobile"));
                return;
            case "POST login":
                login(exchange, form);
                return;
            case "GET category":
                send(exchange, 200, categories);
                return;
            case "GET v2/reverse":
                reverse(exchange, form);
                return;
            case "GET pay":
                String ref = form.get("RefId");
                if (ref == null || !charges.containsKey(ref)) {
                    send(exchange, 404, "<html><body><p>Unknown payment</p></body></html>");
                } else {
                    // The stand-in bank takes no payment: every charge stays unpaid.
                    send(exchange, 200, "<html><body><p>Payment " + ref + ": " + charges.get(ref) + ", unpaid</p></body></html>");
                }
                return;
        }
        if (route.startsWith("GET media/")) {
            String colour = icons.get(path.substring("media/".length()));
            if (colour == null) {
                send(exchange, 404, "");
            } else {
                String shape = path.startsWith("media/category/") ? "<circle cx=\"24\" cy=\"24\" r=\"20\"" : "<rect x=\"6\" y=\"6\" width=\"36\" height=\"36\"";
                exchange.getResponseHeaders().set("Content-Type", "image/svg+xml");
                send(exchange, 200, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\">"
                        + shape + " fill=\"" + colour + "\"/></svg>");
            }
            return;
        }
        if (user == null) {
            send(exchange, 401, error(401));
            return;
        }
        switch (route) {
            case "GET user/me":
                send(exchange, 200, "{\"id\":" + user.id + ",\"first_name\":" + quote(user.firstName) + ",\"last_name\":"
                        + quote(user.lastName) + ",\"mobile\":" + quote(user.mobile) + ",\"wallet_amount\":" + user.wallet + "}");
                return;
            case "GET order":
                StringBuilder items = new StringBuilder();
                for (Order o : orders) {
                    if (o.userId != user.id) continue;
                    String[] job = jobs.get(o.job);
                    items.append(items.length() == 0 ? "" : ",").append("{\"id\":").append(o.id)
                            .append(",\"job\":").append(quote(job[0])).append(",\"date\":").append(quote(o.date))
                            .append(",\"required_date\":").append(quote(o.requiredDate)).append(",\"required_time\":").append(o.requiredTime)
                            .append(",\"job_icon\":").append(quote(job[1])).append(",\"address\":").append(quote(o.address))
                            .append(",\"description\":").append(quote(o.description)).append(",\"situation\":").append(quote(o.situation)).append('}');
                }
                send(exchange, 200, "{\"items\":[" + items + "]}");
                return;
            case "POST order":
                placeOrder(exchange, user, form);
                return;
            case "POST wallet/charge":
                charge(exchange, user, form);
                return;
        }
        send(exchange, 404, error(404));
    }

    void register(HttpExchange exchange, Map<String, String> form) throws IOException {
        String mobile = form.getOrDefault("mobile", "");
        if (mobile.isEmpty() || form.getOrDefault("first_name", "").isEmpty() || form.getOrDefault("last_name", "").isEmpty()) {
            send(exchange, 400, error(400));
        } else if (users.containsKey(mobile)) {
            send(exchange, 400, error(805));
        } else {
            User user = new User();
            user.id = users.size() + 1;
            user.firstName = form.get("first_name");
            user.lastName = form.get("last_name");
            user.mobile = mobile;
            user.gender = form.getOrDefault("gender", "male");
            users.put(mobile, user);
            // A new client gets a code at once, as Register hands the mobile to Login's code step.
            newCode(user);
            send(exchange, 201, "{\"id\":" + user.id + "}");
        }
    }

    void resend(HttpExchange exchange, String mobile) throws IOException {
        User user = mobile == null ? null : users.get(mobile);
        if (user == null) {
            send(exchange, 404, error(404));
        } else {
            newCode(user);
            send(exchange, 200, "{}");
        }
    }

    void newCode(User user) {
        user.code = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
        user.codeTime = System.currentTimeMillis();
        // In place of the SMS.
        System.out.println("SMS to " + user.mobile + ": " + user.code);
    }

    void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String mobile = form.getOrDefault("mobile", ""), code = form.getOrDefault("code", "");
        User user = users.get(mobile);
        if (mobile.isEmpty() || code.isEmpty()) {
            send(exchange, 400, error(800));
        } else if (!code.matches("\\d{5}")) {
            send(exchange, 400, error(803));
        } else if (user == null || user.code == null) {
            send(exchange, 401, error(804));
        } else if (!user.code.equals(code)) {
            send(exchange, 401, error(801));
        } else if (System.currentTimeMillis() - user.codeTime > CODE_LIFETIME) {
            send(exchange, 401, error(802));
        } else {
            user.code = null;
            user.token = UUID.randomUUID().toString();
            send(exchange, 200, "{\"token\":" + quote(user.token) + ",\"id\":" + user.id + ",\"avatar\":\"\",\"first_name\":"
                    + quote(user.firstName) + ",\"last_name\":" + quote(user.lastName) + ",\"gender\":" + quote(user.gender) + "}");
        }
    }

    void placeOrder(HttpExchange exchange, User user, Map<String, String> form) throws IOException {
        for (String field : new String[]{"job", "required_date", "required_time", "address", "lat", "lng"}) {
            if (form.getOrDefault(field, "").isEmpty()) {
                send(exchange, 400, error(400));
                return;
            }
        }
        Order order = new Order();
        try {
            order.job = Integer.parseInt(form.get("job"));
            order.requiredTime = Integer.parseInt(form.get("required_time"));
            Double.parseDouble(form.get("lat"));
            Double.parseDouble(form.get("lng"));
        } catch (NumberFormatException e) {
            send(exchange, 400, error(400));
            return;
        }
        if (!jobs.containsKey(order.job)) {
            send(exchange, 400, error(400));
            return;
        }
        order.id = orders.size() + 1;
        order.userId = user.id;
        order.date = LocalDate.now().toString();
        order.requiredDate = form.get("required_date");
        order.address = form.get("address");
        order.addressDescription = form.getOrDefault("address_description", "");
        order.description = form.getOrDefault("description", "");
        order.lat = form.get("lat");
        order.lng = form.get("lng");
        orders.add(order);
        send(exchange, 201, "{\"id\":" + order.id + "}");
    }

    void charge(HttpExchange exchange, User user, Map<String, String> form) throws IOException {
        String bank = form.getOrDefault("bank", "");
        int amount;
        try {
            amount = Integer.parseInt(form.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (!(bank.equals("mellat") || bank.equals("saman")) || amount < MIN_AMOUNT
                || !String.valueOf(user.id).equals(form.get("user"))) {
            send(exchange, 400, error(400));
            return;
        }
        String ref = Long.toString(Math.abs(random.nextLong()), 36);
        charges.put(ref, amount + " rials to user " + user.id + " through " + bank);
        send(exchange, 201, "{\"refrence\":" + quote(ref) + ",\"url\":"
                + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/pay") + "}");
    }

    // An address made from the coordinates, as the reverse-geocoding API answers it.
    void reverse(HttpExchange exchange, Map<String, String> query) throws IOException {
        double lat, lng;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lng = Double.parseDouble(query.get("lng"));
        } catch (RuntimeException e) {
            send(exchange, 400, error(400));
            return;
        }
        String address = String.format(Locale.ROOT, "تهران، خیابان %d، کوچه %d (%.5f، %.5f)",
                Math.floorMod((long) Math.floor(lat * 1000), 100), Math.floorMod((long) Math.floor(lng * 1000), 100), lat, lng);
        send(exchange, 200, "{\"formatted_address\":" + quote(address) + "}");
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String error(int code) {
        return "{\"error\":{\"code\":" + code + "}}";
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", body.startsWith("<html") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
