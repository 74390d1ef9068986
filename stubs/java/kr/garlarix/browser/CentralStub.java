package kr.garlarix.browser;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for central.service.example: a plain sign-in service, not a rebuilt one, and the
 * workspace store that BrowserCloud syncs with. Its accounts come from stubs/data/accounts.json.
 *
 * Sign-in: POST /api/browser/login/session {userid, password} answers the account key and the
 * revision of that sign-in (what the PLAI FOR app holds); POST /api/browser/login/issue
 * {userid, password, revision, verifierHash} issues a one-time ticket; POST
 * /api/browser/login/consume {ticket, verifier} redeems it for a connect.sid session cookie.
 * Workspace: GET and PUT /api/browser/workspace with that cookie.
 */
final class CentralStub {
    static final class Account {
        String userid, password, key, revision, csrf; boolean admin; int workspaceRevision; Object data = JSONObject.NULL;
    }
    static final class Ticket { Account account; String verifierHash; }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    CentralStub() throws Exception {
        JSONArray list = Stubs.data("accounts.json").getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Account account = new Account();
            account.userid = item.getString("userid"); account.password = item.getString("password");
            account.admin = item.getBoolean("isAdmin"); account.key = BrowserAccountLink.hash("account:" + account.userid);
            accounts.put(account.userid, account);
        }
    }

    String token() {
        byte[] bytes = new byte[32]; random.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    Account signedIn(JSONObject body) {
        Account account = accounts.get(body.optString("userid"));
        return account != null && account.password.equals(body.optString("password")) ? account : null;
    }

    synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        if (path.startsWith("/api/browser/login/") && !"POST".equals(method)) { Stubs.send(exchange, 405, "text/plain", "POST only"); return; }
        switch (path) {
            case "/api/browser/login/session": {
                Account account = signedIn(Stubs.body(exchange));
                if (account == null) { Stubs.send(exchange, 401, "text/plain", "sign-in refused"); return; }
                account.revision = token();
                Stubs.json(exchange, 200, new JSONObject().put("accountKey", account.key).put("revision", account.revision));
                return;
            }
            case "/api/browser/login/issue": {
                JSONObject body = Stubs.body(exchange);
                Account account = signedIn(body);
                if (account == null || !body.optString("revision").equals(account.revision) || !BrowserAccountLink.hex(body.optString("verifierHash"))) {
                    Stubs.send(exchange, 401, "text/plain", "sign-in refused"); return;
                }
                Ticket ticket = new Ticket(); ticket.account = account; ticket.verifierHash = body.getString("verifierHash");
                String id = token(); tickets.put(id, ticket);
                Stubs.json(exchange, 200, new JSONObject().put("status", "issued").put("ticket", id));
                return;
            }
            case "/api/browser/login/consume": {
                JSONObject body = Stubs.body(exchange);
                // A ticket is good for one try only.
                Ticket ticket = tickets.remove(body.optString("ticket"));
                if (ticket == null || !BrowserAccountLink.hash(body.optString("verifier")).equals(ticket.verifierHash)) {
                    Stubs.json(exchange, 401, new JSONObject().put("authenticated", false)); return;
                }
                String session = token();
                sessions.put(session, ticket.account);
                ticket.account.csrf = token();
                exchange.getResponseHeaders().add("Set-Cookie", "connect.sid=" + session + "; Path=/; HttpOnly; Secure");
                Stubs.json(exchange, 200, new JSONObject().put("authenticated", true).put("accountKey", ticket.account.key));
                return;
            }
            case "/api/browser/workspace": workspace(exchange, method); return;
            default: Stubs.send(exchange, 404, "text/plain", "not found");
        }
    }

    void workspace(HttpExchange exchange, String method) throws Exception {
        String cookie = BrowserCloud.sessionCookie(exchange.getRequestHeaders().getFirst("Cookie"));
        Account account = cookie == null ? null : sessions.get(cookie.substring("connect.sid=".length()));
        if (account == null) { Stubs.send(exchange, 401, "text/plain", "no session"); return; }
        String expected = exchange.getRequestHeaders().getFirst("X-GARLARIX-Browser-Account");
        if (expected != null && !expected.isEmpty() && !expected.equals(account.key)) { Stubs.send(exchange, 403, "text/plain", "other account"); return; }
        if ("GET".equals(method)) {
            Stubs.json(exchange, 200, new JSONObject().put("accountKey", account.key)
                    .put("account", new JSONObject().put("userid", account.userid).put("isAdmin", account.admin))
                    .put("revision", account.workspaceRevision).put("csrf", account.csrf).put("data", account.data));
        } else if ("PUT".equals(method)) {
            if (!account.csrf.equals(exchange.getRequestHeaders().getFirst("X-GARLARIX-Browser-CSRF"))) { Stubs.send(exchange, 403, "text/plain", "csrf"); return; }
            JSONObject body = Stubs.body(exchange);
            if (body.getInt("revision") != account.workspaceRevision) { Stubs.send(exchange, 409, "text/plain", "stale revision"); return; }
            account.data = WorkspaceMerge.validate(body.getJSONObject("data"));
            account.workspaceRevision++;
            Stubs.json(exchange, 200, new JSONObject().put("revision", account.workspaceRevision));
        } else Stubs.send(exchange, 405, "text/plain", "GET or PUT");
    }
}
