/*
 * Serves a JSON API from arrays loaded once from the data text; the constructor fills courier
 * defaults and registers routes before starting the server. Request handling runs under a lock on
 * this, so routes change the shared courier and order objects in place, while
 * qr/<order>/<wx|ali>.png paths skip the routes and return Images.qr bytes. Except on open paths,
 * a route runs only once the Bearer token maps to a stored courier, and a thrown Fail sets the
 * reply's code. Orders go 0→2 by grab, 1→2 or 1→0 by accept or deny, 2→3 by leave after arrive,
 * and 3→4 by over; a captcha must come before an SMS code, which must come before register or a
 * password reset.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stands in for the delivery platform's server: its HTTP API, which can't be had here, plus the SMS
 * and voice gateways (they print to System.out). It serves on 127.0.0.1, loads couriers, teams,
 * agreements, orders, message templates and cabinet boxes from a JSON data file, keeps all state in
 * memory and computes every reply from it. Replies are {"code":..,"message":..,"data":..}, code 200
 * being success; "Authorization: Bearer &lt;token&gt;" names the courier.
 * <p>
 * Run: {@code java -cp <classes>:fastjson-1.2.83.jar stubserver.PlatformServer [port=8700] [data file]}.
 * Tests use {@link #start(int, String)} and the accessors below.
 */
public class PlatformServer {
    static final int PAGE_SIZE = 10;
    /** Metres within which arrive, leave and over need no force. */
    static final double RANGE_METERS = 500;
    static final String[] USER_FIELDS = {"courier_id", "tel", "login_name", "name", "team_id", "team_name",
            "state", "deposit_name", "deposit_status", "delayed_grab_order", "group_order", "courier_order",
            "hand_refresh_group_order", "is_show_order_note", "open_chat_func", "picture_proof"};
    static final String[] ORDER_FIELDS = {"order_id", "order_sn", "status", "shop_name", "get_address", "get_tel",
            "get_tag", "customer_name", "customer_address", "customer_tel", "customer_tag", "order_price", "note",
            "create_time", "count_down", "out_time_type", "out_times", "is_arrive", "abnormal_status",
            "need_calc_status", "has_pay_code", "pickup_code", "goods_count", "machine_count", "machine_desc",
            "machine_tel", "cupboard_status"};
    static final String[] PUSH_KEYS = {"group_voice_type", "accept_voice_type", "group_voice", "accept_voice",
            "auto_send_courier", "team_cancel_order", "arrive_timeout_notice", "over_timeout_notice",
            "transfer_order", "transfer_deny", "chat_notice"};

    /** An endpoint: params and the calling courier (null for open ones) in, reply data out. */
    private interface Route {
        Object run(Map<String, String> p, JSONObject courier);
    }

    /** A refused request: its code and message go into the reply. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final JSONArray teams, couriers, agreements, orders, templates, boxes;
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> openPaths = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();          // token -> courier_id
    private final Map<String, String> captchas = new HashMap<>();        // vid -> code
    private final Map<String, JSONObject> smsCodes = new HashMap<>();    // mess_type:tel -> code, vid, image_code
    private final Map<String, String> lastSms = new HashMap<>(), lastVoice = new HashMap<>();
    private final Map<String, Integer> loginFails = new HashMap<>();     // tel -> failed logins
    private final Map<String, Integer> cupboardQueries = new HashMap<>(); // cupboard_order_id -> result queries
    private final SecureRandom random = new SecureRandom();
    private int cupboardSeq;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8700;
        String file = args.length > 1 ? args[1] : "stubs/server/sample-data.json";
        PlatformServer server = start(port, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        System.out.println("Platform stand-in at " + server.baseUrl() + " with data from " + file);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) holding the given data. */
    public static PlatformServer start(int port, String dataJsonText) throws IOException {
        return new PlatformServer(port, JSON.parseObject(dataJsonText));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:port/", the value for the app's "runfast.base_url". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code sent to tel as the request named it (e.g. "tel@login_name"), or null. */
    public synchronized String lastSmsCode(String tel) {
        return lastSms.get(tel);
    }

    /** The text of the last voice call to tel, or null. */
    public synchronized String lastVoice(String tel) {
        return lastVoice.get(tel);
    }

    /** The code drawn in the captcha of vid while it is unused, or null. */
    public synchronized String captchaCode(String vid) {
        return captchas.get(vid);
    }

    /** The live stored order (including receive_code, courier_id, picture, box_id), or null. */
    public synchronized JSONObject order(String orderId) {
        return find(orders, "order_id", orderId);
    }

    /** The live stored courier for "tel" or "tel@login_name" (first match), or null. */
    public synchronized JSONObject courier(String tel) {
        List<JSONObject> list = accounts(tel);
        return list.isEmpty() ? null : list.get(0);
    }

    private PlatformServer(int port, JSONObject data) throws IOException {
        teams = array(data, "teams");
        couriers = array(data, "couriers");
        agreements = array(data, "agreements");
        orders = array(data, "orders");
        templates = array(data, "templates");
        boxes = array(data, "boxes");
        for (int i = 0; i < couriers.size(); i++) {
            withDefaults(couriers.getJSONObject(i));
        }
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private void routes() {
        open("api/verify/image", (p, c) -> captcha());
        open("api/verify/sms", this::sendSms);
        open("api/courier/register", this::register);
        open("api/courier/forget_password", this::forgetPassword);
        open("api/courier/login", this::login);
        open("api/courier/multi_team", (p, c) -> accounts(str(p, "tel")).stream().map(a -> json("login_name",
                a.getString("login_name"), "team_name", teamName(a.getString("team_id")), "name", a.getString("name")))
                .collect(Collectors.toCollection(JSONArray::new)));
        open("api/agreements", (p, c) -> agreements);
        on("api/team/list", (p, c) -> teams);
        on("api/team/select", (p, c) -> {
            if (find(teams, "team_id", str(p, "team_id")) == null) throw fail("团队不存在");
            c.put("team_id", str(p, "team_id"));
            return user(c);
        });
        on("api/courier/info", (p, c) -> user(c));
        on("api/courier/work_state", this::workState);
        on("api/courier/deposit", (p, c) -> json("deposit_name", c.getString("deposit_name"),
                "deposit_amount", c.getString("deposit_amount"), "deposit_status", c.getIntValue("deposit_status")));
        on("api/courier/push_config", (p, c) -> c.getJSONObject("push_config"));
        on("api/courier/push_config/set", this::setPushConfig);
        on("api/courier/config/set", this::setConfig);
        on("api/courier/refresh_group_order/set", (p, c) -> {
            c.put("hand_refresh_group_order", Integer.parseInt(oneOf(p, "hand_refresh_group_order", "0", "1")));
            return user(c);
        });
        on("api/courier/alias_topic", this::aliasTopic);
        on("api/courier/tag", (p, c) -> {
            double[] at = point(str(p, "longitude") + "," + str(p, "latitude"));
            if (at == null) throw fail("位置不正确");
            c.put("position", at[0] + "," + at[1]);
            return null;
        });

        on("api/orders/assign", (p, c) -> list(p, c, true, o -> status(o) == 0 || status(o) == 1 && mine(o, c)));
        on("api/orders/wait", (p, c) -> list(p, c, false, o -> status(o) == 2 && mine(o, c)));
        on("api/orders/send", (p, c) -> list(p, c, false, o -> status(o) == 3 && mine(o, c)));
        on("api/orders/over", (p, c) -> list(p, c, false, o -> status(o) == 4 && mine(o, c)));
        on("api/orders/repeal", (p, c) -> list(p, c, false, o -> status(o) == 5 && mine(o, c)));
        on("api/orders/history", (p, c) -> list(p, c, false, o -> status(o) >= 4 && mine(o, c)));
        on("api/orders/search", this::search);
        on("api/order/detail", (p, c) -> orderJson(order(p, c, 0, 1, 2, 3, 4, 5)));

        on("api/order/grab", (p, c) -> {
            JSONObject o = order(p, c, 0);
            o.put("status", 2);
            o.put("courier_id", c.getString("courier_id"));
            return null;
        });
        on("api/order/accept", (p, c) -> {
            order(p, c, 1).put("status", 2);
            return null;
        });
        on("api/order/deny", (p, c) -> {
            JSONObject o = order(p, c, 1);
            o.put("status", 0);
            o.remove("courier_id");
            return null;
        });
        on("api/order/arrive", (p, c) -> {
            JSONObject o = order(p, c, 2);
            if (o.getIntValue("is_arrive") == 1) throw fail("已到店");
            inRange(p, c, o, o.getString("get_tag"), "is_force_arrive");
            o.put("is_arrive", 1);
            return null;
        });
        on("api/order/leave", (p, c) -> {
            JSONObject o = order(p, c, 2);
            if (o.getIntValue("is_arrive") != 1) throw fail("请先到店");
            inRange(p, c, o, o.getString("get_tag"), "is_force_leave");
            o.put("status", 3);
            return null;
        });
        on("api/order/over", this::over);
        on("api/order/final_price", (p, c) -> {
            JSONObject o = order(p, c, 2, 3);
            BigDecimal price;
            try {
                price = new BigDecimal(str(p, "order_price")).setScale(2, RoundingMode.HALF_UP);
            } catch (NumberFormatException e) {
                throw fail("请输入正确的金额");
            }
            if (price.signum() <= 0) throw fail("请输入正确的金额");
            o.put("order_price", price.toPlainString());
            o.put("need_calc_status", "0");
            return null;
        });
        on("api/order/picture_proof", (p, c) -> {
            JSONObject o = order(p, c, 3);
            try {
                if (Base64.getMimeDecoder().decode(str(p, "image")).length == 0) throw fail("请选择图片");
            } catch (IllegalArgumentException e) {
                throw fail("图片格式不正确");
            }
            o.put("picture", str(p, "image"));
            return null;
        });
        on("api/order/receive_code_voice", (p, c) -> {
            JSONObject o = order(p, c, 3);
            if (empty(o.getString("receive_code"))) throw fail("该订单无需收货码");
            voice(o.getString("customer_tel").split("[_,]")[0], "您的收货码是" + o.getString("receive_code"));
            return null;
        });
        on("api/voice/templates", (p, c) -> templates);
        on("api/voice/send", (p, c) -> {
            order(p, c, 1, 2, 3);
            JSONObject t = find(templates, "template_id", str(p, "template_id"));
            if (t == null) throw fail("消息模板不存在");
            if (str(p, "tel").isEmpty()) throw fail("电话号码不能为空");
            voice(str(p, "tel"), t.getString("content"));
            return null;
        });
        on("api/order/pay_code", (p, c) -> {
            JSONObject o = order(p, c, 3);
            if (o.getIntValue("has_pay_code") != 1) throw fail("该订单不支持扫码收款");
            String base = baseUrl() + "qr/" + o.getString("order_id");
            return json("wx_url", base + "/wx.png", "ali_url", base + "/ali.png");
        });

        on("api/cupboard/boxes", (p, c) -> {
            order(p, c, 2, 3);
            JSONArray list = new JSONArray();
            for (int i = 0; i < boxes.size(); i++) {
                String id = boxes.getJSONObject(i).getString("box_id");
                list.add(json("box_id", id, "box_name", boxes.getJSONObject(i).getString("box_name"),
                        "status", find(orders, "box_id", id) == null ? 0 : 1));
            }
            return list;
        });
        on("api/cupboard/put", (p, c) -> {
            JSONObject o = order(p, c, 2, 3);
            if (o.getIntValue("cupboard_status") == 1) throw fail("该订单已存入餐柜");
            if (find(boxes, "box_id", str(p, "box_id")) == null) throw fail("柜子不存在");
            if (find(orders, "box_id", str(p, "box_id")) != null) throw fail("柜子已被占用");
            o.put("box_id", str(p, "box_id"));
            o.put("cupboard_status", 1);
            return cupboardOrder();
        });
        on("api/cupboard/cancel", (p, c) -> {
            JSONObject o = order(p, c, 2, 3);
            if (o.getIntValue("cupboard_status") != 1) throw fail("该订单未存入餐柜");
            o.remove("box_id");
            o.put("cupboard_status", 0);
            return cupboardOrder();
        });
        on("api/cupboard/result", (p, c) -> {
            Integer n = cupboardQueries.get(str(p, "cupboard_order_id"));
            if (n == null) throw fail("开柜记录不存在");
            cupboardQueries.put(str(p, "cupboard_order_id"), n + 1);
            return json("operate_result", n == 0 ? "2" : "1");
        });
    }

    private void on(String path, Route route) {
        routes.put(path, route);
    }

    /** An endpoint that needs no token. */
    private void open(String path, Route route) {
        routes.put(path, route);
        openPaths.add(path);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body = null;
        String type = "application/json;charset=utf-8";
        synchronized (this) {
            if (path.startsWith("qr/")) {
                String[] parts = path.split("/");
                JSONObject o = parts.length == 3 ? find(orders, "order_id", parts[1]) : null;
                if (o != null && o.getIntValue("has_pay_code") == 1 && parts[2].matches("(wx|ali)\\.png")) {
                    body = Images.qr(parts[2] + ":" + parts[1]);
                    type = "image/png";
                }
            } else {
                JSONObject reply = new JSONObject(true);
                try {
                    Route route = routes.get(path);
                    if (route == null) throw new Fail(404, "接口不存在");
                    Map<String, String> p = params(ex);
                    JSONObject courier = null;
                    if (!openPaths.contains(path)) {
                        String auth = ex.getRequestHeaders().getFirst("Authorization");
                        String id = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                        courier = find(couriers, "courier_id", id);
                        if (courier == null) throw new Fail(401, "登录失效，请重新登录");
                    }
                    Object data = route.run(p, courier);
                    reply.fluentPut("code", 200).fluentPut("message", "成功").put("data", data);
                } catch (Fail f) {
                    reply.fluentPut("code", f.code).fluentPut("message", f.getMessage()).put("data", null);
                } catch (RuntimeException e) {
                    reply.fluentPut("code", 500).fluentPut("message", "服务器错误：" + e).put("data", null);
                }
                System.out.println(ex.getRequestMethod() + " /" + path + " -> " + reply.get("code"));
                body = JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    // ---- accounts ----

    private Object captcha() {
        String letters = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(letters.charAt(random.nextInt(letters.length())));
        }
        String vid = UUID.randomUUID().toString().replace("-", "");
        captchas.put(vid, code.toString());
        return json("vid", vid, "image", "data:image/png;base64," + Base64.getEncoder().encodeToString(Images.captcha(code.toString())));
    }

    /** True when vid is an unused captcha showing code; the vid is used up either way. */
    private boolean captchaOk(String vid, String code) {
        String want = vid == null ? null : captchas.remove(vid);
        return want != null && want.equalsIgnoreCase(code == null ? "" : code.trim());
    }

    private Object sendSms(Map<String, String> p, JSONObject none) {
        String tel = str(p, "tel"), type = str(p, "mess_type");
        if (!captchaOk(p.get("vid"), p.get("image_code"))) throw fail("图形验证码错误");
        if ("1".equals(type)) {
            if (!tel.matches("\\d{11}")) throw fail("手机号格式不正确");
            if (!accounts(tel).isEmpty()) throw fail("该手机号已注册");
        } else if ("2".equals(type)) {
            account(tel);
        } else {
            throw fail("短信类型不正确");
        }
        int length = p.containsKey("length") && str(p, "length").matches("[4-8]") ? Integer.parseInt(str(p, "length")) : 6;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(random.nextInt(10));
        }
        smsCodes.put(type + ":" + tel, json("code", code.toString(), "vid", str(p, "vid"), "image_code", str(p, "image_code")));
        lastSms.put(tel, code.toString());
        System.out.println("SMS to " + tel + ": " + code);
        return null;
    }

    /** Checks the SMS code sent for mess_type and tel, and the captcha: the one the SMS was asked with, or a fresh one. */
    private void checkSms(String type, String tel, Map<String, String> p) {
        JSONObject sent = smsCodes.get(type + ":" + tel);
        if (sent == null || !sent.getString("code").equals(str(p, "code"))) throw fail("短信验证码错误");
        boolean sameCaptcha = str(p, "vid").equals(sent.getString("vid"))
                && str(p, "image_code").equalsIgnoreCase(sent.getString("image_code"));
        if (!sameCaptcha && !captchaOk(p.get("vid"), p.get("image_code"))) throw fail("图形验证码错误");
        smsCodes.remove(type + ":" + tel);
    }

    private Object register(Map<String, String> p, JSONObject none) {
        String tel = str(p, "tel");
        if (!accounts(tel).isEmpty()) throw fail("该手机号已注册");
        if (str(p, "password").length() < 6) throw fail("密码长度需大于6位");
        checkSms("1", tel, p);
        int id = 0;
        for (int i = 0; i < couriers.size(); i++) {
            id = Math.max(id, couriers.getJSONObject(i).getIntValue("courier_id"));
        }
        couriers.add(withDefaults(json("courier_id", String.valueOf(id + 1), "tel", tel, "login_name", tel,
                "name", "骑手" + tel.substring(Math.max(0, tel.length() - 4)), "password", str(p, "password"))));
        return null;
    }

    private Object forgetPassword(Map<String, String> p, JSONObject none) {
        JSONObject c = account(str(p, "tel"));
        if (str(p, "password").length() < 6) throw fail("密码长度需大于6位");
        checkSms("2", str(p, "tel"), p);
        c.put("password", str(p, "password"));
        loginFails.remove(c.getString("tel"));
        return null;
    }

    private Object login(Map<String, String> p, JSONObject none) {
        String tel = str(p, "tel").split("@")[0];
        int fails = loginFails.getOrDefault(tel, 0);
        if (fails >= 3 && !captchaOk(p.get("vid"), p.get("image_code"))) throw new Fail(207, "图形验证码错误");
        List<JSONObject> list = accounts(str(p, "tel"));
        if (list.size() > 1) throw fail("该手机号有多个账号，请填写团队标识");
        if (list.isEmpty() || !list.get(0).getString("password").equals(str(p, "password"))) {
            loginFails.put(tel, ++fails);
            throw new Fail(fails >= 3 ? 207 : 400, list.isEmpty() ? "账号不存在" : "密码错误");
        }
        loginFails.remove(tel);
        JSONObject c = list.get(0);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, c.getString("courier_id"));
        return json("token", token, "courier", user(c), "need_select_team", empty(c.getString("team_id")) ? "1" : "0");
    }

    /** The couriers of "tel" or of "tel@login_name". */
    private List<JSONObject> accounts(String telAt) {
        String[] parts = telAt.split("@", 2);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < couriers.size(); i++) {
            JSONObject c = couriers.getJSONObject(i);
            if (c.getString("tel").equals(parts[0]) && (parts.length == 1 || c.getString("login_name").equals(parts[1]))) {
                list.add(c);
            }
        }
        return list;
    }

    /** The one courier of "tel" or "tel@login_name". */
    private JSONObject account(String telAt) {
        List<JSONObject> list = accounts(telAt);
        if (list.isEmpty()) throw fail("账号不存在");
        if (list.size() > 1) throw fail("该手机号有多个账号，请填写团队标识");
        return list.get(0);
    }

    private JSONObject withDefaults(JSONObject c) {
        Object[] defaults = {"login_name", c.getString("tel"), "name", "", "team_id", "", "state", "1",
                "deposit_name", "骑手押金", "deposit_amount", "100.00", "deposit_status", 0, "delayed_grab_order", 0,
                "group_order", "0", "courier_order", "0", "hand_refresh_group_order", 0, "is_show_order_note", 0,
                "open_chat_func", 0, "picture_proof", 0, "push_config", new JSONObject(true)};
        for (int i = 0; i < defaults.length; i += 2) {
            c.putIfAbsent((String) defaults[i], defaults[i + 1]);
        }
        for (String key : PUSH_KEYS) {
            c.getJSONObject("push_config").putIfAbsent(key, "1");
        }
        return c;
    }

    /** The courier JSON: the fields of the app's User. */
    private JSONObject user(JSONObject c) {
        JSONObject u = new JSONObject(true);
        for (String key : USER_FIELDS) {
            u.put(key, c.get(key));
        }
        u.put("team_name", teamName(c.getString("team_id")));
        return u;
    }

    private String teamName(String teamId) {
        JSONObject team = find(teams, "team_id", teamId);
        return team == null ? "" : team.getString("team_name");
    }

    // ---- courier settings ----

    private Object workState(Map<String, String> p, JSONObject c) {
        String state = oneOf(p, "state", "0", "1");
        if (state.equals("0") && c.getIntValue("deposit_status") == 0) throw new Fail(215, "请先缴纳押金");
        c.put("state", state);
        return json("state", state);
    }

    private Object setPushConfig(Map<String, String> p, JSONObject c) {
        for (String key : PUSH_KEYS) {
            if (p.containsKey(key)) oneOf(p, key, "0", "1");
        }
        for (String key : PUSH_KEYS) {
            if (p.containsKey(key)) c.getJSONObject("push_config").put(key, p.get(key));
        }
        return c.getJSONObject("push_config");
    }

    private Object setConfig(Map<String, String> p, JSONObject c) {
        String[][] allowed = {{"group_order", "0", "1", "2"}, {"courier_order", "0", "1", "2", "3"},
                {"open_chat_func", "0", "1"}, {"is_show_order_note", "0", "1"}};
        boolean any = false;
        for (String[] a : allowed) {
            if (p.containsKey(a[0])) {
                oneOf(p, a[0], Arrays.copyOfRange(a, 1, a.length));
                any = true;
            }
        }
        if (!any) throw fail("没有要修改的设置");
        for (String[] a : allowed) {
            if (p.containsKey(a[0])) {
                c.put(a[0], a[0].endsWith("_order") ? p.get(a[0]) : (Object) Integer.parseInt(p.get(a[0])));
            }
        }
        return user(c);
    }

    private Object aliasTopic(Map<String, String> p, JSONObject c) {
        String alias = "courier_" + c.getString("courier_id"), team = c.getString("team_id");
        JSONArray tags = new JSONArray();
        if (!empty(team)) {
            tags.add("team_" + team);
            if ("1".equals(c.getJSONObject("push_config").getString("group_voice"))) tags.add("group_" + team);
        }
        return json("jpush", json("alias", JSON.toJSONString(new String[]{alias})),
                "ali", json("alias", new JSONArray().fluentAdd(alias), "tag", tags));
    }

    // ---- orders ----

    private Object list(Map<String, String> p, JSONObject c, boolean assign, Predicate<JSONObject> which) {
        List<JSONObject> all = orders(which);
        Comparator<JSONObject> newest = Comparator.comparing((JSONObject o) -> str(o, "create_time")).reversed();
        double[] here = point(p.get("courier_tag"));
        double[] from = here != null ? here : point(c.getString("position"));
        switch (c.getString("courier_order")) {
            case "1":
                all.sort(newest);
                break;
            case "2":
                all.sort(newest.reversed());
                break;
            case "3":
                all.sort(Comparator.comparingDouble((JSONObject o) -> distance(from,
                        point(o.getString(status(o) < 3 ? "get_tag" : "customer_tag")))).thenComparing(newest));
                break;
            default:
                all.sort(Comparator.comparingInt(PlatformServer::status).thenComparing(newest));
        }
        int page = p.containsKey("page") ? Math.max(1, Integer.parseInt(str(p, "page"))) : 1;
        JSONArray shown = new JSONArray();
        all.stream().skip((page - 1L) * PAGE_SIZE).limit(PAGE_SIZE).forEach(o -> shown.add(orderJson(o)));
        int first = orders(o -> assign ? status(o) == 0 : status(o) == 2 && mine(o, c)).size();
        int second = orders(o -> status(o) == (assign ? 1 : 3) && mine(o, c)).size();
        return json("orders", shown, "order_stat", new JSONArray().fluentAdd(first).fluentAdd(second));
    }

    /** The open orders and the courier's active ones (1–3) whose number, shop or customer contains search. */
    private Object search(Map<String, String> p, JSONObject c) {
        String s = str(p, "search").trim();
        if (s.isEmpty()) throw fail("请输入搜索内容");
        List<String> keys = Arrays.asList("order_id", "order_sn", "shop_name", "customer_name", "customer_tel", "customer_address");
        return orders(o -> (status(o) == 0 || status(o) <= 3 && mine(o, c)) && keys.stream().anyMatch(k -> str(o, k).contains(s)))
                .stream().map(this::orderJson).collect(Collectors.toCollection(JSONArray::new));
    }

    private List<JSONObject> orders(Predicate<JSONObject> which) {
        return orders.stream().map(o -> (JSONObject) o).filter(which).collect(Collectors.toList());
    }

    private Object over(Map<String, String> p, JSONObject c) {
        JSONObject o = order(p, c, 3);
        if ("1".equals(o.getString("need_calc_status"))) throw fail("请先填写订单金额");
        if (c.getIntValue("picture_proof") != 0 && o.getString("picture") == null) throw fail("请先上传送达凭证");
        if (!empty(o.getString("receive_code"))) {
            if (str(p, "receive_code").isEmpty()) throw new Fail(202, "请输入收货码");
            if (!o.getString("receive_code").equals(str(p, "receive_code"))) throw fail("收货码错误");
        }
        inRange(p, c, o, o.getString("customer_tag"), "is_force_over");
        o.put("status", 4);
        return null;
    }

    /** The order of param order_id in one of the states; beyond open ones it must be the courier's. */
    private JSONObject order(Map<String, String> p, JSONObject c, int... states) {
        JSONObject o = find(orders, "order_id", str(p, "order_id"));
        if (o == null) throw fail("订单不存在");
        if (status(o) != 0 && !mine(o, c)) throw fail("这不是您的订单");
        if (Arrays.stream(states).noneMatch(s -> s == status(o))) throw fail("订单状态已改变，请刷新");
        return o;
    }

    /** 214 when courier_tag (else the stored position) is out of range of the target, unless forced; forced marks the order abnormal. */
    private void inRange(Map<String, String> p, JSONObject c, JSONObject o, String target, String forceKey) {
        double[] here = point(p.get("courier_tag"));
        double[] there = point(target);
        if (here == null) here = point(c.getString("position"));
        if (there == null || here != null && distance(here, there) <= RANGE_METERS) return;
        if (!"1".equals(p.get(forceKey))) throw new Fail(214, "不在操作范围内");
        o.put("abnormal_status", 2);
    }

    private JSONObject orderJson(JSONObject o) {
        JSONObject j = new JSONObject(true);
        for (String key : ORDER_FIELDS) {
            j.put(key, o.get(key));
        }
        return j;
    }

    private JSONObject cupboardOrder() {
        String id = "CB" + (++cupboardSeq);
        cupboardQueries.put(id, 0);
        return json("cupboard_order_id", id);
    }

    private void voice(String tel, String text) {
        lastVoice.put(tel, text);
        System.out.println("Voice to " + tel + ": " + text);
    }

    // ---- small helpers ----

    private static boolean mine(JSONObject o, JSONObject c) {
        return c.getString("courier_id").equals(o.getString("courier_id"));
    }

    private static int status(JSONObject o) {
        return o.getIntValue("status");
    }

    /** "longitude,latitude" as two numbers, or null. */
    private static double[] point(String tag) {
        try {
            String[] parts = tag.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Haversine metres between two points; far away when one is missing. */
    private static double distance(double[] a, double[] b) {
        if (a == null || b == null) return Double.MAX_VALUE;
        double dLat = Math.toRadians(b[1] - a[1]), dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String oneOf(Map<String, String> p, String key, String... values) {
        if (!Arrays.asList(values).contains(p.get(key))) throw fail("参数" + key + "的值不正确");
        return p.get(key);
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; value != null && i < list.size(); i++) {
            if (value.equals(list.getJSONObject(i).getString(key))) return list.getJSONObject(i);
        }
        return null;
    }

    private static JSONArray array(JSONObject data, String key) {
        return data.containsKey(key) ? data.getJSONArray(key) : new JSONArray();
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject j = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            j.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return j;
    }

    private static String str(Map<String, ?> map, String key) {
        Object v = map.get(key);
        return v == null ? "" : v.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Fail fail(String message) {
        return new Fail(400, message);
    }

    /** Query and form fields (application/x-www-form-urlencoded) of the request. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String form : new String[]{ex.getRequestURI().getRawQuery(), body}) {
            if (form == null || form.isEmpty()) continue;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                p.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }
}
