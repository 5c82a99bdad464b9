package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's sign-in and billing server, for the example host and the tests: the JDK's
 * HttpServer on 127.0.0.1 (a free port), everything kept in memory, each answer computed from the
 * request. Orders stay unpaid: only a test's own markPaid pays one. Platform coins are the SDK's own
 * ledger, so PAY_PC really takes them from the balance.
 * <p>
 * POST, JSON in, {"code", "msg", "data"} out (code 200 = ok). "token" is the login token; an unknown
 * one is refused with 1001, an expired one with 401.
 * <pre>
 * /user/register    account, pwd (MD5)                    -> user (account under 4 characters or taken: error)
 * /user/login       type and LOGIN_USER: account, pwd | LOGIN_VISITOR: device_id | LOGIN_PHONE: phone, code
 *                   | LOGIN_PHONE_PWD: phone, pwd | LOGIN_WEIXIN: code (from WeChat)  -> user
 * /user/tokenLogin  token                                 -> user
 * /user/sendCode    phone (empty: the user's bound phone), purpose -> keeps 6 random digits per phone and purpose
 * /user/bindPhone   token, phone, code (purpose bindPhone) -> user
 * /user/alterPwd    token, old_pwd, new_pwd               -> user
 * /user/resetPwd    token, phone (empty: the bound phone), code (purpose forgetPwd), pwd -> user
 * /user/alias       token, alias
 * /user/bindWx      token, code (from WeChat)             -> the account is bound to that WeChat
 * /user/authName    token, name, id_card                  -> is_adult, sex, age, birth_date, left_play_time, msg
 * /user/info        token                                 -> user with is_cert, is_bind_mobile, coin
 * /user/rollMsg                                           -> rollMsgs
 * /config/sdk                                             -> config (error while failConfig)
 * /config/redWhite                                        -> redWhite
 * /version          version_code                          -> version when it is newer, else null
 * /notices, /ranks                                        -> notices, ranks
 * /coupons          amount                                -> the coupons whose min_amount &lt;= amount
 * /order/create     token, order (a PayData)              -> sdk_order_num, status, pay_url (PAY_PC: paid with coins)
 * /order/status     token, sdk_order_num                  -> sdk_order_num, status
 * /events           events                                -> kept in events
 * GET filePath, honouring Range                           -> file
 * </pre>
 * "user" is the account's record with token, type, login_time, and need_bind = 1 when requirePhone
 * asks an account without a phone to bind one first. Login codes use purpose "login".
 */
public class SdkServerStandIn {
    /**
     * What a test may set: the SDK config, the red/white config, lists the server hands out, the
     * latest version (setVersion), failures and the downloadable file.
     */
    public final JSONObject config = new JSONObject();
    public final JSONObject redWhite = new JSONObject();
    public final List<Object> notices = new ArrayList<>();
    public final List<Object> ranks = new ArrayList<>();
    public final List<Object> coupons = new ArrayList<>();
    public final List<Object> rollMsgs = new ArrayList<>();
    /**
     * The events uploaded so far.
     */
    public final List<Object> events = new ArrayList<>();
    public JSONObject version;
    public boolean failConfig;
    public boolean requirePhone;
    /**
     * Play time left for a minor after the real-name check.
     */
    public int minorPlayTime;
    public long codeLifeMillis = 5 * 60 * 1000;
    public String filePath = "/download/game.apk";
    public byte[] file;

    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> visitors = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Set<String> expired = new HashSet<>();
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService executor;

    private record Code(String value, long expires) {
    }

    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * Starts on a free loopback port, sets the default config and returns the base URL.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "sdk-server-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        config.putAll(JSON.parseObject(("{'login_type1':['LOGIN_USER','LOGIN_PHONE','LOGIN_VISITOR'],'login_type2':['LOGIN_WEIXIN'],"
                + "'pay_type':['PAY_WEIXIN','PAY_ALIPAY','PAY_PC'],'aw_coin_switch':1,'coupon_switch':1,"
                + "'recharge_amounts':['60','300','680','1280','3280','6480'],'login_switch':1,'show_service':1,'bind_phone_switch':1,"
                + "'kefu':{'qq':'800000000','weixin':'aw_service','phone':'4000000000'},"
                + "'real_name_hint':'根据国家规定，游戏用户需要进行实名认证','indulge_hint':'未成年人仅可在规定时间内游戏',"
                + "'agreement_url':'B/page/agreement','privacy_url':'B/page/privacy','children_url':'B/page/children',"
                + "'float_url':'B/page/user','notify_url':'B/notify'}").replace('\'', '"').replace("B/", base + "/")));
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The last code sent to this phone, for any purpose.
     */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /**
     * The only way an order gets paid. A paid platform-coin recharge adds its coins (10 a yuan).
     */
    public synchronized boolean markPaid(String sdkOrderNum) {
        JSONObject order = orders.get(sdkOrderNum);
        if (order == null || order.getIntValue("status") == 1) return false;
        order.put("status", 1);
        if (order.getBooleanValue("coin")) {
            JSONObject user = accounts.get(order.getString("account"));
            user.put("coin", user.getIntValue("coin") + Math.round(order.getDoubleValue("coins_price") * 10));
        }
        return true;
    }

    /**
     * The record of an account (coin, mobile, is_cert...), live: a test may read or change it.
     */
    public synchronized JSONObject user(String account) {
        return accounts.get(account);
    }

    public synchronized void expireToken(String token) {
        tokens.remove(token);
        expired.add(token);
    }

    public synchronized void setVersion(int code, String name, String url, String info, int updateType, int noticeMode) {
        version = new JSONObject();
        version.put("version_code", code);
        version.put("version_name", name);
        version.put("update_url", url);
        version.put("update_info", info);
        version.put("update_type", updateType);
        version.put("notice_mode", noticeMode);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (exchange.getRequestURI().getPath().equals(filePath) && file != null) {
                sendFile(exchange);
                return;
            }
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject out = new JSONObject();
            byte[] body;
            synchronized (this) {
                try {
                    out.put("data", answer(exchange.getRequestURI().getPath(), request == null ? new JSONObject() : request));
                    out.put("code", 200);
                    out.put("msg", "ok");
                } catch (Refusal refusal) {
                    out.put("code", refusal.code);
                    out.put("msg", refusal.getMessage());
                }
                body = out.toJSONString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private void sendFile(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : (int) Math.min(file.length, Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1")));
        byte[] part = Arrays.copyOfRange(file, from, file.length);
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(range == null ? 200 : 206, part.length == 0 ? -1 : part.length);
        exchange.getResponseBody().write(part);
    }

    private Object answer(String path, JSONObject request) {
        String phone = request.getString("phone");
        String code = request.getString("code");
        String token = request.getString("token");
        switch (path) {
            case "/user/register": {
                String account = request.getString("account");
                if (account == null || account.length() < 4) throw new Refusal(1002, "account must have at least 4 characters");
                if (accounts.containsKey(account)) throw new Refusal(1002, "account already exists");
                if (empty(request.getString("pwd"))) throw new Refusal(1002, "password is empty");
                return login(newUser(account, request.getString("pwd")), "LOGIN_USER");
            }
            case "/user/login":
                return login(findUser(request), request.getString("type"));
            case "/user/tokenLogin":
                return answer(tokenUser(token), token);
            case "/user/sendCode": {
                String target = empty(phone) ? tokenUser(token).getString("mobile") : phone;
                if (!empty(token)) tokenUser(token);
                if (target == null || !target.matches("1\\d{10}")) throw new Refusal(1003, "invalid phone number");
                String value = String.format("%06d", random.nextInt(1000000));
                codes.put(target + "/" + request.getString("purpose"), new Code(value, System.currentTimeMillis() + codeLifeMillis));
                lastCodes.put(target, value);
                return null;
            }
            case "/user/bindPhone": {
                JSONObject user = tokenUser(token);
                JSONObject owner = byPhone(phone);
                if (owner != null && owner != user) throw new Refusal(1003, "phone is bound to another account");
                checkCode(phone, "bindPhone", code);
                user.put("mobile", phone);
                user.put("is_bind_mobile", 1);
                return answer(user, token);
            }
            case "/user/alterPwd": {
                JSONObject user = tokenUser(token);
                if (!user.getString("pwd").equals(request.getString("old_pwd"))) throw new Refusal(1002, "old password is wrong");
                if (empty(request.getString("new_pwd"))) throw new Refusal(1002, "password is empty");
                user.put("pwd", request.getString("new_pwd"));
                return answer(user, token);
            }
            case "/user/resetPwd": {
                JSONObject user = tokenUser(token);
                checkCode(empty(phone) ? user.getString("mobile") : phone, "forgetPwd", code);
                if (empty(request.getString("pwd"))) throw new Refusal(1002, "password is empty");
                user.put("pwd", request.getString("pwd"));
                return answer(user, token);
            }
            case "/user/alias": {
                JSONObject user = tokenUser(token);
                if (empty(request.getString("alias"))) throw new Refusal(1002, "alias is empty");
                user.put("show_account", request.getString("alias"));
                return null;
            }
            case "/user/bindWx": {
                if (empty(request.getString("code"))) throw new Refusal(1002, "code is empty");
                tokenUser(token).put("wx_code", request.getString("code"));
                return null;
            }
            case "/user/authName":
                return authName(tokenUser(token), request.getString("name"), String.valueOf(request.getString("id_card")).toUpperCase());
            case "/user/info":
                return tokenUser(token);
            case "/user/rollMsg":
                return rollMsgs;
            case "/config/sdk":
                if (failConfig) throw new Refusal(500, "config unavailable");
                return config;
            case "/config/redWhite":
                return redWhite;
            case "/version":
                return version != null && version.getIntValue("version_code") > request.getIntValue("version_code") ? version : null;
            case "/notices":
                return notices;
            case "/ranks":
                return ranks;
            case "/coupons": {
                List<Object> usable = new ArrayList<>();
                for (Object coupon : coupons) {
                    if (((JSONObject) JSON.toJSON(coupon)).getDoubleValue("min_amount") <= request.getDoubleValue("amount")) usable.add(coupon);
                }
                return usable;
            }
            case "/order/create":
                return createOrder(tokenUser(token), request.getJSONObject("order"));
            case "/order/status": {
                tokenUser(token);
                JSONObject order = orders.get(request.getString("sdk_order_num"));
                if (order == null) throw new Refusal(1005, "no such order");
                JSONObject data = new JSONObject();
                data.put("sdk_order_num", order.getString("sdk_order_num"));
                data.put("status", order.getIntValue("status"));
                return data;
            }
            case "/events": {
                JSONArray list = request.getJSONArray("events");
                if (list == null) throw new Refusal(400, "no events");
                events.addAll(list);
                return null;
            }
            default:
                throw new Refusal(404, "no such endpoint: " + path);
        }
    }

    /**
     * The account a login names, checked; visitor, code and WeChat logins create it the first time.
     */
    private JSONObject findUser(JSONObject request) {
        String phone = request.getString("phone");
        String code = request.getString("code");
        JSONObject user;
        switch (String.valueOf(request.getString("type"))) {
            case "LOGIN_USER":
                user = accounts.get(request.getString("account"));
                if (user == null) throw new Refusal(1002, "account does not exist");
                break;
            case "LOGIN_PHONE_PWD":
                user = byPhone(phone);
                if (user == null) throw new Refusal(1002, "no account has this phone");
                break;
            case "LOGIN_PHONE":
                checkCode(phone, "login", code);
                user = byPhone(phone);
                if (user == null) {
                    user = newUser("p" + phone, null);
                    user.put("mobile", phone);
                    user.put("is_bind_mobile", 1);
                }
                return user;
            case "LOGIN_VISITOR": {
                String account = visitors.computeIfAbsent(String.valueOf(request.getString("device_id")), device -> "v" + (100000 + accounts.size()));
                user = accounts.get(account);
                return user != null ? user : newUser(account, null);
            }
            case "LOGIN_WEIXIN":
                if (empty(code)) throw new Refusal(1002, "no WeChat code");
                user = accounts.get("wx_" + code);
                return user != null ? user : newUser("wx_" + code, null);
            default:
                throw new Refusal(1002, "unknown login type");
        }
        if (!user.getString("pwd").equals(request.getString("pwd"))) throw new Refusal(1002, "wrong password");
        return user;
    }

    /**
     * A new account; without a password (visitor, phone code, WeChat) it gets a random one, sent
     * back so that the saved account can log in again.
     */
    private JSONObject newUser(String account, String pwd) {
        JSONObject user = new JSONObject();
        user.put("account", account);
        user.put("show_account", account);
        user.put("pwd", pwd != null ? pwd : UUID.randomUUID().toString().replace("-", ""));
        user.put("new_game_user_regtime", System.currentTimeMillis() / 1000);
        accounts.put(account, user);
        return user;
    }

    private JSONObject login(JSONObject user, String type) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.getString("account"));
        user.put("type", type);
        return answer(user, token);
    }

    private JSONObject answer(JSONObject user, String token) {
        JSONObject data = new JSONObject();
        data.putAll(user);
        data.put("token", token);
        data.put("login_time", System.currentTimeMillis() / 1000);
        if (requirePhone && user.getIntValue("is_bind_mobile") == 0) data.put("need_bind", 1);
        return data;
    }

    private JSONObject tokenUser(String token) {
        String account = tokens.get(token);
        if (account == null) {
            throw expired.contains(token) ? new Refusal(401, "login expired, please log in again") : new Refusal(1001, "unknown token");
        }
        return accounts.get(account);
    }

    private JSONObject byPhone(String phone) {
        for (JSONObject user : accounts.values()) {
            if (phone != null && phone.equals(user.getString("mobile"))) return user;
        }
        return null;
    }

    /**
     * The code must be the last one sent to this phone for this purpose, unexpired; it is used up.
     */
    private void checkCode(String phone, String purpose, String code) {
        Code sent = codes.get(phone + "/" + purpose);
        if (sent == null || !sent.value.equals(code) || sent.expires <= System.currentTimeMillis()) {
            throw new Refusal(1003, "wrong or expired verification code");
        }
        codes.remove(phone + "/" + purpose);
    }

    /**
     * Checks the 18-character ID (check digit, birth date) and works out age and adulthood from it.
     */
    private JSONObject authName(JSONObject user, String name, String idCard) {
        if (name == null || name.length() < 2) throw new Refusal(1004, "invalid name");
        LocalDate birth = null;
        if (idCard.matches("\\d{17}[\\dX]")) {
            int sum = 0;
            for (int i = 0; i < 17; i++) sum += (idCard.charAt(i) - '0') * ((1 << (17 - i)) % 11);
            try {
                if ("10X98765432".charAt(sum % 11) == idCard.charAt(17)) birth = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            } catch (DateTimeParseException ignored) {
            }
        }
        if (birth == null || birth.isAfter(LocalDate.now())) throw new Refusal(1004, "invalid ID card number");
        int age = Period.between(birth, LocalDate.now()).getYears();
        JSONObject data = new JSONObject();
        data.put("is_adult", age >= 18 ? 1 : 0);
        data.put("sex", (idCard.charAt(16) - '0') % 2 == 1 ? 1 : 2);
        data.put("age", age);
        data.put("birth_date", birth.toString());
        data.put("left_play_time", age >= 18 ? 0 : minorPlayTime);
        data.put("msg", age >= 18 ? "" : "未成年人仅可在规定时间内游戏");
        user.putAll(data);
        user.put("is_cert", 1);
        return data;
    }

    /**
     * WeChat and Alipay orders stay unpaid and come back with the scheme that opens the payment app;
     * PAY_PC takes amount * 10 coins from the balance, or is refused.
     */
    private JSONObject createOrder(JSONObject user, JSONObject payData) {
        if (payData == null) throw new Refusal(400, "no order");
        String payType = String.valueOf(payData.getString("payType"));
        double amount = payData.getDoubleValue("amount");
        JSONObject order = new JSONObject();
        String number = "SDK" + System.currentTimeMillis() + String.format("%06d", random.nextInt(1000000));
        order.put("sdk_order_num", number);
        order.put("account", user.getString("account"));
        order.put("pay_type", payType);
        order.put("amount", amount);
        // a coin recharge gets the coins of its price before any coupon
        order.put("coins_price", empty(payData.getString("original_amount")) ? amount : payData.getDoubleValue("original_amount"));
        order.put("coin", payData.getBooleanValue("coin"));
        order.put("status", 0);
        switch (payType) {
            case "PAY_PC": {
                long coins = Math.round(amount * 10);
                if (user.getIntValue("coin") < coins) throw new Refusal(1006, "not enough platform coins");
                user.put("coin", user.getIntValue("coin") - coins);
                order.put("status", 1);
                break;
            }
            case "PAY_WEIXIN":
                order.put("pay_url", "weixin://wap/pay?order=" + number);
                break;
            case "PAY_ALIPAY":
                order.put("pay_url", "alipays://platformapi/startapp?order=" + number);
                break;
            default:
                throw new Refusal(1006, "unknown pay type");
        }
        orders.put(number, order);
        JSONObject data = new JSONObject();
        data.put("sdk_order_num", number);
        data.put("status", order.getIntValue("status"));
        data.put("pay_url", order.getString("pay_url"));
        return data;
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }
}
