/*
 * STAND-IN for the account sign-in server (the "SDK server" that
 * cn.ixlenia.biz.account.core.net.ApiClient talks to), which can't be had.
 * A small in-memory HTTP server (com.sun.net.httpserver) speaking the same JSON protocol:
 * POST <base url> with {"id", "service", "client", "data"}, answer {"code", "msg", "data"}; code 1 = success.
 * It keeps registered accounts, checks passwords (101 wrong password, 102 unknown account),
 * sends SMS codes (kept here; tests read them with getSmsCode) and checks them (137 wrong code),
 * issues session ids and tickets (139 bad ticket, 140 no ticket), refreshes sessions (11 = sid invalid),
 * changes nicknames and passwords. Passwords arrive RSA-encrypted (RSA/ECB/PKCS1Padding, Base64)
 * with the public keys it hands out on "account.getPublicKey"; an undecryptable password gives 133.
 * Not part of the app. Run standalone: java cn.ixlenia.stubs.SignInServer [port]  (default 8088,
 * base URL http://127.0.0.1:8088/account, the app's default R.string.account_server_url).
 */
package cn.ixlenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class SignInServer {

    public static final int OK = 1;
    public static final int BAD_PARAMS = 10;
    public static final int SID_INVALID = 11;
    public static final int WRONG_PASSWORD = 101;
    public static final int NO_ACCOUNT = 102;
    public static final int KEY_STALE = 133;
    public static final int WRONG_SMS_CODE = 137;
    public static final int TICKET_INVALID = 139;
    public static final int TICKET_EMPTY = 140;

    static final class Account {
        int ucid;
        String name = "";
        String password = "";
        String phone;
        String openId;
        String nickname = "";
    }

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> byUcid = new HashMap<Integer, Account>();
    private final Map<String, Account> byName = new HashMap<String, Account>();
    private final Map<String, Account> byPhone = new HashMap<String, Account>();
    private final Map<String, Account> byOpenId = new HashMap<String, Account>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<String, Integer> tickets = new HashMap<String, Integer>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final List<Integer> passwordLogins = new ArrayList<Integer>();
    private int nextUcid = 100001;
    private int sessionTimeout = 3600;
    private KeyPair key1;
    private KeyPair key2;
    private HttpServer server;

    public SignInServer() {
        rotateKeys();
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/account", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply = answer(readAll(exchange.getRequestBody())).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
    }

    public void start() throws IOException {
        start(0);
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/account";
    }

    /** The last SMS code sent to phone and not yet used, or null. */
    public String getSmsCode(String phone) {
        synchronized (lock) {
            return smsCodes.get(phone);
        }
    }

    /** Ends every session, so the next refresh answers SID_INVALID. */
    public void expireSessions() {
        synchronized (lock) {
            sessions.clear();
        }
    }

    public boolean isSessionValid(String sid) {
        synchronized (lock) {
            return sessions.containsKey(sid);
        }
    }

    public String getNickname(int ucid) {
        synchronized (lock) {
            Account account = byUcid.get(ucid);
            return account != null ? account.nickname : null;
        }
    }

    /** New key pairs: passwords encrypted with the old public keys now give KEY_STALE. */
    public void rotateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024, random);
            synchronized (lock) {
                key1 = generator.generateKeyPair();
                key2 = generator.generateKeyPair();
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    String answer(String body) {
        try {
            JSONObject request = new JSONObject(body);
            JSONObject data = request.optJSONObject("data");
            synchronized (lock) {
                return handle(request.optString("service"), data != null ? data : new JSONObject()).toString();
            }
        } catch (JSONException e) {
            return reply(BAD_PARAMS, "bad request", null).toString();
        }
    }

    private JSONObject handle(String service, JSONObject data) throws JSONException {
        if ("account.getPublicKey".equals(service)) {
            JSONObject keys = new JSONObject();
            keys.put("key1", Base64.getEncoder().encodeToString(key1.getPublic().getEncoded()));
            keys.put("key2", Base64.getEncoder().encodeToString(key2.getPublic().getEncoded()));
            return reply(OK, "", keys);
        } else if ("account.register".equals(service)) {
            String password = decrypt(key1, data.optString("password"));
            if (password == null) {
                return reply(KEY_STALE, "rsa key expired", null);
            }
            String name = data.optString("account", "");
            if (password.length() == 0 || (name.length() > 0 && byName.containsKey(name))) {
                return reply(BAD_PARAMS, name.length() > 0 ? "帐号已存在" : "密码不能为空", null);
            }
            Account account = newAccount();
            account.name = name;
            account.password = password;
            if (name.length() > 0) {
                byName.put(name, account);
            }
            JSONObject result = session(account);
            result.put("isCheckCaptcha", 0);
            return reply(OK, "", result);
        } else if ("account.login".equals(service)) {
            String password = decrypt(key1, data.optString("password"));
            if (password == null) {
                return reply(KEY_STALE, "rsa key expired", null);
            }
            Account account = findByName(data.optString("userName"));
            if (account == null) {
                return reply(NO_ACCOUNT, "帐号不存在", captcha(0));
            }
            if (!account.password.equals(password)) {
                return reply(WRONG_PASSWORD, "密码错误", captcha(0));
            }
            if (!passwordLogins.contains(account.ucid)) {
                passwordLogins.add(account.ucid);
            }
            JSONObject result = session(account);
            result.put("isCheckCaptcha", 0);
            return reply(OK, "", result);
        } else if ("account.sendSmsCode".equals(service)) {
            String phone = data.optString("phone");
            if (!phone.matches("1\\d{10}")) {
                return reply(BAD_PARAMS, "手机号码错误", null);
            }
            smsCodes.put(phone, String.valueOf(100000 + random.nextInt(900000)));
            return reply(OK, "", new JSONObject());
        } else if ("account.smsCodeLogin".equals(service)) {
            String phone = data.optString("phone");
            String code = data.optString("captchaCode");
            if (code.length() == 0 || !code.equals(smsCodes.get(phone))) {
                return reply(WRONG_SMS_CODE, "短信验证码错误", null);
            }
            smsCodes.remove(phone);
            Account account = byPhone.get(phone);
            if (account == null) {
                account = newAccount();
                account.phone = phone;
                account.nickname = phone.substring(0, 3) + "****" + phone.substring(7);
                byPhone.put(phone, account);
            }
            String ticket = UUID.randomUUID().toString();
            tickets.put(ticket, account.ucid);
            JSONObject result = session(account);
            result.put("ticket", ticket);
            return reply(OK, "", result);
        } else if ("account.ticketLogin".equals(service)) {
            String ticket = data.optString("ticket");
            if (ticket.length() == 0) {
                return reply(TICKET_EMPTY, "ticket 为空", null);
            }
            Integer ucid = tickets.get(ticket);
            Account account = ucid != null ? byUcid.get(ucid) : null;
            if (account == null || !data.optString("userName").equals(account.phone)) {
                return reply(TICKET_INVALID, "ticket 已失效", null);
            }
            JSONObject result = session(account);
            result.put("ticket", ticket);
            return reply(OK, "", result);
        } else if ("account.qqLogin".equals(service)) {
            String openId = data.optString("openId");
            if (openId.length() == 0 || data.optString("accessToken").length() == 0) {
                return reply(BAD_PARAMS, "请求参数错误", null);
            }
            Account account = byOpenId.get(openId);
            if (account == null) {
                account = newAccount();
                account.openId = openId;
                byOpenId.put(openId, account);
            }
            String ticket = UUID.randomUUID().toString();
            tickets.put(ticket, account.ucid);
            JSONObject result = session(account);
            result.put("ticket", ticket);
            return reply(OK, "", result);
        } else if ("account.refreshLogin".equals(service)) {
            Account account = bySid(data.optString("sid"));
            if (account == null) {
                return reply(SID_INVALID, "sid 已失效", null);
            }
            sessions.remove(data.optString("sid"));
            return reply(OK, "", session(account));
        } else if ("account.changePassword".equals(service)) {
            Account account = bySid(data.optString("sid"));
            if (account == null) {
                return reply(SID_INVALID, "sid 已失效", null);
            }
            String oldPassword = decrypt(key2, data.optString("oldPassword"));
            String newPassword = decrypt(key1, data.optString("newPassword"));
            if (oldPassword == null || newPassword == null) {
                return reply(KEY_STALE, "rsa key expired", null);
            }
            if (!account.password.equals(oldPassword)) {
                return reply(WRONG_PASSWORD, "原密码错误", null);
            }
            account.password = newPassword;
            sessions.remove(data.optString("sid"));
            return reply(OK, "", session(account));
        } else if ("account.updateNickname".equals(service)) {
            Account account = bySid(data.optString("sid"));
            if (account == null) {
                return reply(SID_INVALID, "登录已失效，请重新登录", null);
            }
            String nickname = data.optString("nickName");
            if (nickname.length() == 0) {
                return reply(BAD_PARAMS, "昵称不能为空", null);
            }
            account.nickname = nickname;
            return reply(OK, "", new JSONObject());
        } else if ("account.ucidHistoryByDevice".equals(service)) {
            JSONArray uids = new JSONArray();
            for (Integer ucid : passwordLogins) {
                JSONObject row = new JSONObject();
                row.put("ucid", String.valueOf(ucid));
                row.put("password", "");
                uids.put(row);
            }
            JSONObject result = new JSONObject();
            result.put("uids", uids);
            return reply(OK, "", result);
        }
        return reply(BAD_PARAMS, "unknown service " + service, null);
    }

    private Account newAccount() {
        Account account = new Account();
        account.ucid = nextUcid++;
        byUcid.put(account.ucid, account);
        return account;
    }

    private Account findByName(String userName) {
        Account account = byName.get(userName);
        if (account == null && userName.matches("\\d+")) {
            try {
                account = byUcid.get(Integer.valueOf(userName));
            } catch (NumberFormatException e) {
                account = null;
            }
        }
        return account;
    }

    private Account bySid(String sid) {
        Integer ucid = sessions.get(sid);
        return ucid != null ? byUcid.get(ucid) : null;
    }

    private JSONObject session(Account account) throws JSONException {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, account.ucid);
        JSONObject result = new JSONObject();
        result.put("ucid", account.ucid);
        result.put("sid", sid);
        result.put("timeout", sessionTimeout);
        result.put("nickName", account.nickname);
        return result;
    }

    private static JSONObject captcha(int needed) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("isCheckCaptcha", needed);
        return result;
    }

    private static JSONObject reply(int code, String msg, JSONObject data) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("code", code);
            reply.put("msg", msg);
            if (data != null) {
                reply.put("data", data);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private static String decrypt(KeyPair pair, String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        SignInServer server = new SignInServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("sign-in stand-in at " + server.getBaseUrl());
    }
}
