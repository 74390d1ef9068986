package kr.garlarix.browser;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the PLAI FOR app's session provider (another app on the phone). The browser trusts
 * the real provider only when it is signed with a pinned certificate that no stand-in can have,
 * so this one is handed in through BrowserAccountLink.source, the seam the code gives for it. It
 * answers "status" and "issue" for an account it signs in to the sign-in stand-in (CentralStub).
 */
final class PlaiForStub implements BrowserAccountLink.Source {
    final String userid, password;
    String accountKey, revision;

    /**
     * Signs in as the given account, as a user does in the PLAI FOR app.
     */
    PlaiForStub(String userid, String password) throws Exception {
        this.userid = userid; this.password = password;
        JSONObject session = post("/api/browser/login/session", new JSONObject().put("userid", userid).put("password", password));
        accountKey = session.getString("accountKey"); revision = session.getString("revision");
    }

    /**
     * Signs in as an account of stubs/data/accounts.json.
     */
    static PlaiForStub account(String userid) throws Exception {
        org.json.JSONArray accounts = Stubs.data("accounts.json").getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString("userid").equals(userid)) return new PlaiForStub(userid, accounts.getJSONObject(i).getString("password"));
        throw new IOException("no stub account " + userid);
    }

    @Override public Bundle call(String method, String arg, Bundle arguments) throws Exception {
        Bundle out = new Bundle();
        if ("status".equals(method)) {
            out.putString("status", "authenticated"); out.putString("revision", revision); out.putString("accountKey", accountKey);
            return out;
        }
        if (!"issue".equals(method)) throw new IOException("SOURCE_UNAVAILABLE");
        JSONObject issued = post("/api/browser/login/issue", new JSONObject().put("userid", userid).put("password", password)
                .put("revision", arguments.getString("revision")).put("verifierHash", arg));
        out.putString("status", issued.getString("status"));
        out.putString("ticket", issued.getString("ticket"));
        return out;
    }

    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BrowserAccountLink.CENTRAL + path).openConnection();
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            if (connection.getResponseCode() != 200) throw new IOException(path + " " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                input.transferTo(output); return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
}
