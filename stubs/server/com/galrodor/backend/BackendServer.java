/*
 * Stand-in for the shop backend that every URL of the app names (it can not be had here): HTTPS
 * POSTs with JSON bodies on 127.0.0.1, answered by path whatever the host name. Shops, categories
 * and products come from the seed file; customers, their sessions, addresses, cards and orders live
 * in this process while it runs. Any GET (the product images) gets one small plain PNG.
 *
 * Run: BackendServer PORT KEYSTORE PASSWORD SEED_FILE MAX_LIFE_SECONDS [--until-stdin-closes]
 * It runs in its own JVM: inside a Robolectric JVM, Conscrypt breaks the JDK's server-side TLS.
 */
package com.galrodor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer implements HttpHandler {

    /** An answer other than 200, with its status code. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final JsonObject seed;
    private final byte[] placeholderImage;
    /** Customers by email; passwords and sessions by customer id and token. */
    private final Map<String, JsonObject> customers = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();

    BackendServer(JsonObject seed) throws IOException {
        this.seed = seed;
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(0xB0BEC5));
        graphics.fillRect(0, 0, 8, 8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        placeholderImage = png.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        JsonObject seed;
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(args[3]), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new BackendServer(seed));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("READY " + port);
        System.out.flush();
        if (args.length > 5 && args[5].equals("--until-stdin-closes")) {
            // Started by a test or a run: ends with the JVM that started it.
            Thread watchdog = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (System.in.read() >= 0) {
                            // the parent is still there
                        }
                    } catch (IOException ignored) {
                        // the parent is gone
                    }
                    server.stop(0);
                    System.exit(0);
                }
            });
            watchdog.setDaemon(true);
            watchdog.start();
        }
        TimeUnit.SECONDS.sleep(Long.parseLong(args[4]));
        server.stop(0);
        System.exit(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            send(exchange, 200, "image/png", placeholderImage);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            synchronized (this) {
                answer = answer(path, body, exchange.getRequestHeaders().getFirst("token")).toString();
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = "{\"message\":\"" + refusal.getMessage() + "\"}";
        } catch (RuntimeException badBody) {
            status = 400;
            answer = "{\"message\":\"bad request\"}";
        }
        System.out.println("POST " + path + " -> " + status);
        send(exchange, status, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement answer(String path, JsonObject body, String token) throws Refusal {
        // A call that sends a token must belong to a session that sign-in handed out.
        JsonObject customer = null;
        if (token != null) {
            customer = sessions.get(token);
            if (customer == null) {
                throw new Refusal(401, "unknown session");
            }
        }
        switch (path) {
            case "/shop/listInRegion":
                return shopsInRegion(text(body, "postcode"));
            case "/category/getList":
                return categories(text(body, "shopId"));
            case "/product/getInCategory":
                return products(text(body, "shopId"), text(body, "categoryId"));
            case "/customer/register":
                return register(body);
            case "/customer/login":
                return login(text(body, "email"), text(body, "password"));
            default:
                if (customer == null) {
                    throw new Refusal(401, "sign in first");
                }
                return forCustomer(path, body, customer);
        }
    }

    private JsonElement forCustomer(String path, JsonObject body, JsonObject customer) throws Refusal {
        String customerId = oid(customer);
        switch (path) {
            case "/customer/updatePassword":
                if (!text(body, "oldPassword").equals(passwords.get(customerId))) {
                    throw new Refusal(403, "wrong old password");
                }
                passwords.put(customerId, required(body, "newPassword"));
                return ok();
            case "/customer/updateCustomer":
                for (String field : new String[]{"firstName", "lastName", "tel"}) {
                    customer.addProperty(field, text(body, field));
                }
                for (String field : new String[]{"newsSubscribe", "birthday"}) {
                    if (body.has(field)) {
                        customer.add(field, body.get(field));
                    }
                }
                return ok();
            case "/customer/addressAdd":
                return addWithId(customer.getAsJsonArray("addressBook"), body.getAsJsonObject("addressBook"));
            case "/customer/editAddress":
                return replace(customer.getAsJsonArray("addressBook"), text(body, "_id"), body);
            case "/customer/removeAddress":
                return remove(customer.getAsJsonArray("addressBook"), text(body, "_id"));
            case "/customer/creditCardAdd":
                return addWithId(customer.getAsJsonArray("cards"), card(body));
            case "/customer/updateCreditCard":
                return replace(customer.getAsJsonArray("cards"), text(body, "_id"), card(body));
            case "/customer/removeCreditCard":
                return remove(customer.getAsJsonArray("cards"), text(body, "cardId"));
            case "/order/placeOrder":
                return placeOrder(body, customerId);
            case "/order/confirmOrder":
                return confirmOrder(body, customer);
            case "/order/cList":
                JsonArray list = new JsonArray();
                for (JsonObject order : orders) {
                    if (order.get("customerId").getAsString().equals(customerId) && order.get("status").getAsString().equals("confirmed")) {
                        list.add(order);
                    }
                }
                return list;
            default:
                throw new Refusal(404, "no such path");
        }
    }

    /** The region of a post code is its leading letters: "AB1 2CD" is in region "AB". */
    private JsonArray shopsInRegion(String postcode) {
        String region = postcode.trim().toUpperCase().replaceAll("[^A-Z].*$", "");
        JsonArray shops = new JsonArray();
        for (JsonElement shop : seed.getAsJsonArray("shops")) {
            if (!region.isEmpty() && shop.getAsJsonObject().get("region").getAsString().equals(region)) {
                shops.add(shop);
            }
        }
        return shops;
    }

    private JsonArray categories(String shopId) {
        JsonObject byShop = seed.getAsJsonObject("categories");
        return byShop.has(shopId) ? byShop.getAsJsonArray(shopId) : new JsonArray();
    }

    private JsonArray products(String shopId, String categoryId) {
        JsonArray products = new JsonArray();
        for (JsonElement product : seed.getAsJsonArray("products")) {
            if (text(product.getAsJsonObject(), "shopId").equals(shopId) && text(product.getAsJsonObject(), "catId").equals(categoryId)) {
                products.add(product);
            }
        }
        return products;
    }

    private JsonObject register(JsonObject body) throws Refusal {
        String email = required(body, "email").toLowerCase();
        if (customers.containsKey(email)) {
            throw new Refusal(409, "email already registered");
        }
        JsonObject customer = new JsonObject();
        customer.add("_id", newId());
        for (String field : new String[]{"firstName", "lastName", "tel"}) {
            customer.addProperty(field, text(body, field));
        }
        customer.addProperty("email", email);
        customer.addProperty("newsSubscribe", false);
        customer.add("addressBook", new JsonArray());
        customer.add("cards", new JsonArray());
        customers.put(email, customer);
        passwords.put(oid(customer), required(body, "password"));
        JsonObject answer = new JsonObject();
        answer.add("_id", customer.get("_id"));
        return answer;
    }

    private JsonObject login(String email, String password) throws Refusal {
        JsonObject customer = customers.get(email.toLowerCase());
        if (customer == null || !password.equals(passwords.get(oid(customer)))) {
            throw new Refusal(401, "wrong email or password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, customer);
        JsonObject answer = new JsonObject();
        answer.addProperty("sessionId", token);
        answer.add("userInfo", customer);
        return answer;
    }

    /** Card fields as the customer's card list keeps them; the CVV is not kept. */
    private JsonObject card(JsonObject body) throws Refusal {
        JsonObject card = new JsonObject();
        for (String field : new String[]{"type", "cardNumber", "holderName", "expireDate"}) {
            card.addProperty(field, required(body, field));
        }
        card.add("billingAddress", body.getAsJsonObject("billingAddress"));
        return card;
    }

    private JsonObject placeOrder(JsonObject body, String customerId) throws Refusal {
        JsonArray basket = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("basket")) {
            JsonObject line = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            JsonObject itemId = new JsonObject();
            itemId.addProperty("$oid", text(line, "itemId"));
            item.add("itemId", itemId);
            item.addProperty("title", productTitle(text(line, "itemId")));
            item.add("count", line.get("count"));
            item.add("price", line.get("price"));
            basket.add(item);
        }
        if (basket.size() == 0) {
            throw new Refusal(400, "empty basket");
        }
        JsonObject detail = body.getAsJsonObject("orderDetail");
        JsonObject order = new JsonObject();
        order.add("_id", newId());
        order.addProperty("customerId", customerId);
        order.addProperty("status", "placed");
        JsonObject date = new JsonObject();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.addProperty("$date", iso.format(new Date()));
        order.add("orderDate", date);
        for (String field : new String[]{"amount", "deliveryType", "deliveryNote", "orderNote"}) {
            order.add(field, detail.get(field));
        }
        order.add("basket", basket);
        order.add("delivery", body.get("delivery"));
        JsonObject shop = body.getAsJsonObject("shop");
        JsonObject retailer = new JsonObject();
        retailer.addProperty("_id", text(shop, "_id"));
        retailer.addProperty("storeName", text(shop, "storeName"));
        order.add("retailerInfo", retailer);
        orders.add(order);
        JsonObject answer = new JsonObject();
        answer.addProperty("orderId", oid(order));
        return answer;
    }

    /** Pays a placed order of this customer with one of the customer's cards. */
    private JsonObject confirmOrder(JsonObject body, JsonObject customer) throws Refusal {
        JsonObject order = null;
        for (JsonObject candidate : orders) {
            if (oid(candidate).equals(text(body, "_id")) && candidate.get("customerId").getAsString().equals(oid(customer))) {
                order = candidate;
            }
        }
        if (order == null) {
            throw new Refusal(404, "no such order");
        }
        boolean ownCard = false;
        for (JsonElement card : customer.getAsJsonArray("cards")) {
            ownCard |= text(card.getAsJsonObject(), "cardNumber").equals(text(body, "cardNumber"));
        }
        if (!ownCard || !text(body, "cvv").matches("\\d{3,4}")) {
            throw new Refusal(402, "card refused");
        }
        order.addProperty("status", "confirmed");
        return ok();
    }

    private String productTitle(String productId) {
        for (JsonElement product : seed.getAsJsonArray("products")) {
            if (text(product.getAsJsonObject(), "productId").equals(productId)) {
                return text(product.getAsJsonObject(), "title");
            }
        }
        return "";
    }

    private JsonObject addWithId(JsonArray list, JsonObject entry) throws Refusal {
        if (entry == null) {
            throw new Refusal(400, "nothing to add");
        }
        entry.add("_id", newId());
        list.add(entry);
        return ok();
    }

    /** Replaces the fields of the entry with that id by the given ones, keeping its id. */
    private JsonObject replace(JsonArray list, String id, JsonObject fields) throws Refusal {
        for (JsonElement element : list) {
            if (oid(element.getAsJsonObject()).equals(id)) {
                for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                    if (!field.getKey().equals("_id")) {
                        element.getAsJsonObject().add(field.getKey(), field.getValue());
                    }
                }
                return ok();
            }
        }
        throw new Refusal(404, "no such entry");
    }

    private JsonObject remove(JsonArray list, String id) throws Refusal {
        for (int i = 0; i < list.size(); i++) {
            if (oid(list.get(i).getAsJsonObject()).equals(id)) {
                list.remove(i);
                return ok();
            }
        }
        throw new Refusal(404, "no such entry");
    }

    private static JsonObject newId() {
        JsonObject id = new JsonObject();
        id.addProperty("$oid", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        return id;
    }

    private static String oid(JsonObject entry) {
        return entry.getAsJsonObject("_id").get("$oid").getAsString();
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String required(JsonObject object, String field) throws Refusal {
        String value = text(object, field);
        if (value.isEmpty()) {
            throw new Refusal(400, field + " is missing");
        }
        return value;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        return answer;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
