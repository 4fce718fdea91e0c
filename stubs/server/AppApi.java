/*
 * Stand-in for the app API: Api.API_URL (https://api.master.service.example/, also served for
 * Api.DEV_API_URL over http) with HttpApi.kt's relative paths. Answers in the app's envelope
 * (BaseResponse): {"code":0,"message":"ok","data":...} or
 * {"code":<status>,"message":m,"error":{"code":<status>,"message":m,"ex_code":n}}.
 *
 *   POST api/v1/auth/login/device        device login: a new token for the device (device_id, else
 *                                        android_id/oaid/mac of the common parameters)
 *   PUT  api/v1/auth/token/refresh       header token -> a new token while the refresh window lasts
 *   GET  api/v1/user/info                the device's user; never VIP (a billing stand-in: nothing is ever paid)
 *   GET  api/v1/vip/products             the VIP products
 *   POST api/v1/vip/order                product_id, payment (1 WeChat: sign_params is a JSON string;
 *                                        2 Alipay: sign_params is an order string)
 *   POST api/v1/vip/order/payment/wechat/callback, .../ali/callback
 *                                        order_id -> the order's payment state: always unpaid (vip_expired_at "")
 *   POST api/v1/data/data/rdd            device data, kept in <state>/device_data.jsonl
 *
 * Every request must carry the common parameters' "sign": the lower-case MD5 hex of the other
 * parameters sorted by name and joined as name=value&... (what RequestParamsUtil hands to
 * SignUtil.sign); a missing or wrong sign is refused with 400, ex_code 3 (HttpManager hands a
 * 400 on as 200, so the app sees the error envelope). Form values are checked %-decoded and, failing
 * that, as sent. /__standin/sign?check=0 or STANDINS_CHECK_SIGN=0 turns the check off.
 * Authenticated calls with a missing, unknown or expired token get 401 {"error":{"ex_code":4}}
 * (HttpManager then refreshes). The refresh call itself answers a token past its refresh window
 * with 401 ex_code 4 and an unknown one with ex_code 5; the app then falls back to the login. A
 * token expired with refresh=drop has its refresh call cut off without an answer. Token lifetime:
 * default 7200 s, per login with the request header "X-Standin-Token-Ttl: <seconds>", or via
 * /__standin/ttl; /__standin/expire expires tokens.
 */
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class AppApi implements Standins.Site {

    static final class Product {
        final int id; final String name; final int days; final String price; final String originalPrice;
        Product(int id, String name, int days, String price, String originalPrice) {
            this.id = id; this.name = name; this.days = days; this.price = price; this.originalPrice = originalPrice;
        }
        Map<String, Object> json() {
            return Json.obj("id", id, "name", name, "days", days, "price", price, "original_price", originalPrice);
        }
    }

    static final class Device {
        final long userId; final String deviceId; final long createdAt = System.currentTimeMillis();
        Device(long userId, String deviceId) { this.userId = userId; this.deviceId = deviceId; }
    }

    static final class Token {
        final String token; final String deviceId; final long issuedAt = System.currentTimeMillis();
        volatile long expiresAt; volatile long refreshExpiresAt; volatile boolean revoked, dropRefresh;
        Token(String token, String deviceId, long expiresAt, long refreshExpiresAt) {
            this.token = token; this.deviceId = deviceId; this.expiresAt = expiresAt; this.refreshExpiresAt = refreshExpiresAt;
        }
        boolean valid() { return !revoked && System.currentTimeMillis() < expiresAt; }
        boolean refreshable() { return !revoked && System.currentTimeMillis() < refreshExpiresAt; }
    }

    static final class Order {
        final long id; final String deviceId; final Product product; final int payment;
        final String outTradeNo; final long createdAt = System.currentTimeMillis();
        Order(long id, String deviceId, Product product, int payment, String outTradeNo) {
            this.id = id; this.deviceId = deviceId; this.product = product; this.payment = payment; this.outTradeNo = outTradeNo;
        }
    }

    static final int PAY_WECHAT = 1, PAY_ALIPAY = 2;

    final List<Product> products = List.of(
            new Product(1, "月度会员", 30, "9.90", "19.90"),
            new Product(2, "季度会员", 90, "25.00", "59.70"),
            new Product(3, "年度会员", 365, "68.00", "238.80"));

    private final File stateDir;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextUserId = new AtomicLong(10001);
    private final AtomicLong nextOrderId = new AtomicLong(1);
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<Long, Order> orders = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> signFailures = new ArrayList<>();
    volatile long tokenTtlSeconds = 7200;
    volatile long refreshTtlSeconds = 30L * 24 * 3600;
    volatile boolean checkSign = !"0".equals(System.getenv("STANDINS_CHECK_SIGN"));
    // The stand-in's own merchant keys, made at start (nothing here is a real merchant's secret).
    private final String wechatKey;
    private final KeyPair alipayKey;

    AppApi(File stateDir) {
        this.stateDir = stateDir;
        this.wechatKey = randomHex(16);
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            this.alipayKey = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    // ---- envelope ----

    static void ok(Standins.Req r, Object data) throws IOException {
        Standins.json(r, 200, Json.obj("code", 0, "message", "ok", "data", data));
    }

    static void fail(Standins.Req r, int status, int exCode, String message) throws IOException {
        Standins.json(r, status, Json.obj("code", status, "message", message,
                "error", Json.obj("code", status, "message", message, "ex_code", exCode)));
    }

    // ---- requests ----

    @Override
    public boolean handle(Standins.Req r) throws IOException {
        String path = r.path.replaceFirst("^/+", "");
        Map<String, String> params = r.params();
        switch (path) {
            case "api/v1/auth/login/device":
            case "api/v1/auth/token/refresh":
            case "api/v1/user/info":
            case "api/v1/vip/products":
            case "api/v1/vip/order":
            case "api/v1/vip/order/payment/ali/callback":
            case "api/v1/vip/order/payment/wechat/callback":
            case "api/v1/data/data/rdd":
                break;
            default:
                if (path.startsWith("api/")) {
                    fail(r, 404, 0, "no such API: " + path);
                    return true;
                }
                return false;
        }
        if (checkSign) {
            String problem = signProblem(params);
            if (problem != null && !r.rawForm.isEmpty()) {
                // HttpManager re-sends a form body as the %-decoded text it signed (bodyToString);
                // a value with '+' or '%' then only matches as sent.
                Map<String, String> asSent = new LinkedHashMap<>(r.query);
                asSent.putAll(r.rawForm);
                if (signProblem(asSent) == null) problem = null;
            }
            if (problem != null) {
                synchronized (signFailures) {
                    signFailures.add(Json.obj("at", Standins.now(), "path", path, "problem", problem));
                }
                fail(r, 400, 3, problem);
                return true;
            }
        }
        switch (path) {
            case "api/v1/auth/login/device": login(r, params); break;
            case "api/v1/auth/token/refresh": refresh(r); break;
            case "api/v1/vip/products": requireMethod(r, "GET", () -> ok(r, productList())); break;
            case "api/v1/data/data/rdd": deviceData(r, params); break;
            default: {
                Token t = authenticate(r);
                if (t == null) return true;
                Device d = devices.get(t.deviceId);
                switch (path) {
                    case "api/v1/user/info": requireMethod(r, "GET", () -> ok(r, user(d))); break;
                    case "api/v1/vip/order": createOrder(r, d, params); break;
                    case "api/v1/vip/order/payment/ali/callback": queryOrder(r, d, params, PAY_ALIPAY); break;
                    case "api/v1/vip/order/payment/wechat/callback": queryOrder(r, d, params, PAY_WECHAT); break;
                }
            }
        }
        return true;
    }

    interface Action { void run() throws IOException; }

    private static void requireMethod(Standins.Req r, String method, Action a) throws IOException {
        if (!r.method.equals(method)) {
            fail(r, 405, 0, "method " + r.method + " not allowed, use " + method);
        } else {
            a.run();
        }
    }

    /** Recomputes RequestParamsUtil's sign: MD5 of the sorted name=value&... of all but "sign". */
    static String signProblem(Map<String, String> params) {
        String sign = params.get("sign");
        if (sign == null || sign.isEmpty()) return "sign missing";
        TreeMap<String, String> sorted = new TreeMap<>(params);
        sorted.remove("sign");
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (e.getKey().isEmpty()) continue;
            if (b.length() > 0) b.append('&');
            b.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        String expected = Standins.md5Hex(b.toString().getBytes(StandardCharsets.UTF_8));
        if (!expected.equalsIgnoreCase(sign)) return "sign mismatch";
        return null;
    }

    private Token authenticate(Standins.Req r) throws IOException {
        String tok = r.header("token");
        if (tok == null || tok.isEmpty()) {
            fail(r, 401, 4, "token missing");
            return null;
        }
        Token t = tokens.get(tok);
        if (t == null || t.revoked) {
            fail(r, 401, 4, "token unknown");
            return null;
        }
        if (!t.valid()) {
            fail(r, 401, 4, "token expired");
            return null;
        }
        return t;
    }

    private static String deviceKey(Map<String, String> p) {
        for (String k : new String[]{"device_id", "android_id", "oaid", "mac"}) {
            String v = p.get(k);
            if (v != null && !v.isBlank() && !v.equals("02:00:00:00:00:00")) return k.equals("device_id") ? v : k + ":" + v;
        }
        return null;
    }

    private Token issue(String deviceId, Long ttlOverride) {
        long now = System.currentTimeMillis();
        long ttl = ttlOverride != null ? ttlOverride : tokenTtlSeconds;
        Token t = new Token(randomHex(20), deviceId, now + ttl * 1000, now + Math.max(ttl, refreshTtlSeconds) * 1000);
        tokens.put(t.token, t);
        return t;
    }

    private static Map<String, Object> tokenJson(Token t) {
        return Json.obj("token", Json.obj("token", t.token,
                "expired_at", t.expiresAt / 1000, "refresh_expired_at", t.refreshExpiresAt / 1000));
    }

    private void login(Standins.Req r, Map<String, String> p) throws IOException {
        if (!r.method.equals("POST")) { fail(r, 405, 0, "use POST"); return; }
        String key = deviceKey(p);
        if (key == null) { fail(r, 400, 1, "device_id required"); return; }
        Long ttl = null;
        String h = r.header("X-Standin-Token-Ttl");
        if (h != null && !h.isBlank()) {
            try { ttl = Long.parseLong(h.trim()); } catch (NumberFormatException e) { fail(r, 400, 1, "bad X-Standin-Token-Ttl"); return; }
        }
        Device d = devices.computeIfAbsent(key, k -> new Device(nextUserId.getAndIncrement(), k));
        Token t = issue(key, ttl);
        Map<String, Object> data = tokenJson(t);
        data.put("user", user(d));
        ok(r, data);
    }

    private void refresh(Standins.Req r) throws IOException {
        if (!r.method.equals("PUT") && !r.method.equals("POST")) { fail(r, 405, 0, "use PUT"); return; }
        String tok = r.header("token");
        Token old = tok == null ? null : tokens.get(tok);
        if (old == null || !old.refreshable()) {
            fail(r, 401, old == null ? 5 : 4, old == null ? "token unknown, log in again" : "refresh window over, log in again");
            return;
        }
        if (old.dropRefresh) return; // no answer: Standins closes the exchange, which drops the connection
        old.revoked = true;
        Token t = issue(old.deviceId, null);
        ok(r, tokenJson(t));
    }

    private List<Object> productList() {
        List<Object> l = new ArrayList<>();
        for (Product p : products) l.add(p.json());
        return l;
    }

    Product product(int id) {
        for (Product p : products) if (p.id == id) return p;
        return null;
    }

    private Map<String, Object> user(Device d) {
        return Json.obj("id", d.userId, "user_id", d.userId, "device_id", d.deviceId, "nickname", "用户" + d.userId, "avatar", "",
                "is_vip", false, "vip_expired_at", "",
                "created_at", Standins.format(d.createdAt));
    }

    private void createOrder(Standins.Req r, Device d, Map<String, String> p) throws IOException {
        if (!r.method.equals("POST")) { fail(r, 405, 0, "use POST"); return; }
        int productId, payment;
        try {
            productId = Integer.parseInt(p.getOrDefault("product_id", ""));
            payment = Integer.parseInt(p.getOrDefault("payment", ""));
        } catch (NumberFormatException e) {
            fail(r, 400, 1, "product_id and payment must be numbers");
            return;
        }
        Product prod = product(productId);
        if (prod == null) { fail(r, 400, 1, "no such product " + productId); return; }
        if (payment != PAY_WECHAT && payment != PAY_ALIPAY) { fail(r, 400, 1, "payment must be 1 (WeChat) or 2 (Alipay)"); return; }
        long id = nextOrderId.getAndIncrement();
        Order o = new Order(id, d.deviceId, prod, payment,
                String.format("SO%s%06d", Standins.now().replaceAll("[^0-9]", ""), id));
        orders.put(id, o);
        String signParams = payment == PAY_WECHAT ? wechatParams(o) : alipayOrderString(o);
        ok(r, Json.obj("order_id", id, "sign_params", signParams));
    }

    /** The JSON that PayUtils.payByWechat reads, signed MD5-style with the stand-in's own key. */
    private String wechatParams(Order o) {
        TreeMap<String, String> m = new TreeMap<>();
        // WeChat assigns each app one fixed appid, but this one is random for every order.
        m.put("appid", "wxstandin" + randomHex(4));
        m.put("partnerid", "1900000109");
        // In WeChat Pay the prepayid is issued by WeChat's unified-order call. This one is built
        // from the time and random hex, so WeChat has no such prepayment to pay.
        m.put("prepayid", "wx" + Standins.now().replaceAll("[^0-9]", "") + randomHex(8));
        m.put("package", "Sign=WXPay");
        m.put("noncestr", randomHex(16));
        m.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) b.append(e.getKey()).append('=').append(e.getValue()).append('&');
        // The signing follows WeChat Pay's MD5 scheme: sorted name=value pairs joined by &, then
        // key=, with the hex in upper case. The key, though, is the wechatKey made at start, which
        // no WeChat merchant account holds, so WeChat's own check of this sign fails.
        b.append("key=").append(wechatKey);
        Map<String, Object> out = new LinkedHashMap<>(m);
        out.put("sign", Standins.md5Hex(b.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase());
        return Json.write(out);
    }

    /** An app-payment order string (sorted, URL-encoded, RSA2-signed with the stand-in's key). */
    private String alipayOrderString(Order o) {
        TreeMap<String, String> m = new TreeMap<>();
        // Alipay expects app_id to name a registered app and checks the sign with the public key
        // that app registered. The alipayKey made at start is registered nowhere, so Alipay would
        // refuse this order string.
        m.put("app_id", "2021000000000000");
        m.put("method", "alipay.trade.app.pay");
        m.put("charset", "utf-8");
        m.put("sign_type", "RSA2");
        m.put("timestamp", Standins.now());
        m.put("version", "1.0");
        m.put("notify_url", "https://api.master.service.example/api/v1/vip/order/payment/ali/notify");
        m.put("biz_content", Json.write(Json.obj("out_trade_no", o.outTradeNo, "total_amount", o.product.price,
                "subject", o.product.name, "product_code", "QUICK_MSECURITY_PAY", "timeout_express", "30m")));
        StringBuilder plain = new StringBuilder();
        StringBuilder enc = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (plain.length() > 0) { plain.append('&'); enc.append('&'); }
            plain.append(e.getKey()).append('=').append(e.getValue());
            enc.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(alipayKey.getPrivate());
            s.update(plain.toString().getBytes(StandardCharsets.UTF_8));
            String sig = Base64.getEncoder().encodeToString(s.sign());
            return enc + "&sign=" + URLEncoder.encode(sig, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void queryOrder(Standins.Req r, Device d, Map<String, String> p, int payment) throws IOException {
        if (!r.method.equals("POST")) { fail(r, 405, 0, "use POST"); return; }
        long id;
        try {
            id = Long.parseLong(p.getOrDefault("order_id", ""));
        } catch (NumberFormatException e) {
            fail(r, 400, 1, "order_id must be a number");
            return;
        }
        Order o = orders.get(id);
        if (o == null || !o.deviceId.equals(d.deviceId)) { fail(r, 404, 1, "no such order " + id); return; }
        if (o.payment != payment) { fail(r, 400, 1, "order " + id + " was not created for this payment method"); return; }
        ok(r, Json.obj("order_id", o.id, "out_trade_no", o.outTradeNo, "status", "unpaid", "paid", false, "vip_expired_at", ""));
    }

    private void deviceData(Standins.Req r, Map<String, String> p) throws IOException {
        if (!r.method.equals("POST")) { fail(r, 405, 0, "use POST"); return; }
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("received_at", Standins.now());
        String tok = r.header("token");
        Token t = tok == null ? null : tokens.get(tok);
        rec.put("device", t != null ? t.deviceId : deviceKey(p));
        rec.put("params", new LinkedHashMap<String, Object>(p));
        Standins.appendLine(new File(stateDir, "device_data.jsonl"), Json.write(rec));
        ok(r, Json.obj("saved", true));
    }

    // ---- control ----

    synchronized int expire(String token, String deviceId, boolean all, String refresh) {
        int n = 0;
        long past = System.currentTimeMillis() - 1000;
        for (Token t : tokens.values()) {
            if (all || t.token.equals(token) || t.deviceId.equals(deviceId)) {
                t.expiresAt = past;
                if ("1".equals(refresh)) t.refreshExpiresAt = past;
                t.dropRefresh = "drop".equals(refresh);
                n++;
            }
        }
        return n;
    }

    void setTtl(String seconds, String refreshSeconds) {
        if (seconds != null && !seconds.isBlank()) tokenTtlSeconds = Long.parseLong(seconds.trim());
        if (refreshSeconds != null && !refreshSeconds.isBlank()) refreshTtlSeconds = Long.parseLong(refreshSeconds.trim());
    }

    Map<String, Object> snapshotTtl() {
        return Json.obj("seconds", tokenTtlSeconds, "refresh_seconds", refreshTtlSeconds);
    }

    List<Object> deviceData() {
        return Standins.readJsonLines(new File(stateDir, "device_data.jsonl"));
    }

    synchronized void reset() {
        tokens.clear();
        orders.clear();
        devices.clear();
        synchronized (signFailures) { signFailures.clear(); }
        new File(stateDir, "device_data.jsonl").delete();
    }

    Map<String, Object> snapshot() {
        List<Object> ds = new ArrayList<>();
        for (Device d : devices.values()) ds.add(user(d));
        List<Object> ts = new ArrayList<>();
        for (Token t : tokens.values()) {
            ts.add(Json.obj("token", t.token, "device_id", t.deviceId, "issued_at", Standins.format(t.issuedAt),
                    "expired_at", t.expiresAt / 1000, "refresh_expired_at", t.refreshExpiresAt / 1000,
                    "valid", t.valid(), "revoked", t.revoked));
        }
        List<Object> os = new ArrayList<>();
        for (Order o : orders.values()) {
            os.add(Json.obj("order_id", o.id, "device_id", o.deviceId, "product_id", o.product.id,
                    "payment", o.payment, "out_trade_no", o.outTradeNo, "paid", false));
        }
        List<Object> sf;
        synchronized (signFailures) { sf = new ArrayList<>(signFailures); }
        return Json.obj("check_sign", checkSign, "ttl", snapshotTtl(), "devices", ds, "tokens", ts, "orders", os,
                "sign_failures", sf);
    }
}
