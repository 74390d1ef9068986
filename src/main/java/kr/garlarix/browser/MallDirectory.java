package kr.garlarix.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shop directory of a region ("우리동네" and its region folders): reads the region's shops from
 * the PLAI Mall service on one worker thread and lists them in a dialog.
 */
final class MallDirectory {
    static final String URL = "https://mall.portal.example/api/shops?region=";
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());
    volatile boolean closed;
    /**
     * Bumped on every open, so a slow answer for an earlier region never fills a newer dialog.
     */
    int generation;

    void open(MainActivity activity, String region, Context context, String title) {
        if (closed) return;
        int ticket = ++generation;
        LinearLayout list = activity.column();
        list.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        TextView state = activity.text("상점 목록을 불러오는 중…", 14, activity.contentTextColor());
        list.addView(state);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(scroll)
                .setNegativeButton("닫기", null).show();
        worker.execute(() -> {
            JSONArray read;
            try { read = fetch(region); } catch (Exception failed) { read = null; }
            JSONArray shops = read;
            // Results that arrive after close, after a newer open or after the dialog was closed
            // are dropped.
            handler.post(() -> {
                if (closed || ticket != generation || !dialog.isShowing()) return;
                if (shops == null) { state.setText("상점 목록을 불러오지 못했습니다. 잠시 후 다시 시도해 주세요."); return; }
                int shown = 0;
                for (int i = 0; i < shops.length(); i++) {
                    JSONObject shop = shops.optJSONObject(i);
                    // Only entries with a name and a web address are listed.
                    if (shop == null || shop.optString("name").isEmpty() || !UrlPolicy.isWeb(shop.optString("url"))) continue;
                    String url = shop.optString("url");
                    String label = shop.optString("name") + (shop.optString("category").isEmpty() ? "" : " · " + shop.optString("category"));
                    Button row = activity.button(label, label, () -> { dialog.dismiss(); activity.navigate(url); });
                    row.setTextColor(activity.siteNameColor());
                    list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(52)));
                    shown++;
                }
                state.setText(shown == 0 ? "이 지역에 등록된 상점이 없습니다." : "상점 · 업종 " + shown + "곳");
            });
        });
    }

    /**
     * Redirects are not followed, and a reply over 262144 bytes fails.
     */
    static JSONArray fetch(String region) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + Uri.encode(region)).openConnection();
        connection.setConnectTimeout(7000); connection.setReadTimeout(7000); connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("상점 목록 응답 오류");
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(IpfsFrontend.read(input, 262144), StandardCharsets.UTF_8)).getJSONArray("shops");
            }
        } finally { connection.disconnect(); }
    }

    /**
     * shutdownNow interrupts a running read, and closed drops any answer posted afterwards.
     */
    void close() { closed = true; worker.shutdownNow(); handler.removeCallbacksAndMessages(null); }
}
