package kr.garlarix.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the phone's parts that Robolectric does not: a WebView that loads its pages (each page a
 * tab was asked to load goes through the tab's WebViewClient), and the passing of time while the
 * app's worker threads talk to the stand-in servers.
 */
final class Phone {
    static final Map<WebView, String> fed = new WeakHashMap<>();
    /** What the pages loaded so far came back with, a line a page. */
    static final List<String> loaded = new ArrayList<>();

    /**
     * Lets the main looper run (its clock moving on in small steps) and the visible tabs load,
     * until the condition holds; fails after the given time.
     */
    static void until(MainActivity activity, BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (activity != null) load(activity);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the phone waited " + millis + " ms in vain");
            Thread.sleep(20);
        }
    }

    static void settle(MainActivity activity, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        until(activity, () -> System.currentTimeMillis() > end, millis + 5000);
    }

    /**
     * Passes each page that a visible tab was asked to load, and has not loaded yet, through its
     * WebViewClient: shouldInterceptRequest off the main thread, then onPageStarted and
     * onPageFinished. Returns what came back, a line a page.
     */
    static List<String> load(MainActivity activity) throws Exception {
        List<String> lines = new ArrayList<>();
        for (MainActivity.Tab tab : new ArrayList<>(activity.panes)) {
            WebView web = tab.web;
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            if (url == null || url.equals(fed.get(web))) continue;
            fed.put(web, url);
            WebViewClient client = shadowOf(web).getWebViewClient();
            WebResourceResponse[] answer = new WebResourceResponse[1];
            Thread network = new Thread(() -> answer[0] = client.shouldInterceptRequest(web, request(url, new HashMap<>())));
            network.start();
            network.join();
            lines.add(url + " → " + describe(answer[0]));
            loaded.add(lines.get(lines.size() - 1));
            shadowOf(Looper.getMainLooper()).idle();
            client.onPageStarted(web, url, null);
            client.onPageFinished(web, url);
        }
        return lines;
    }

    static String describe(WebResourceResponse response) throws Exception {
        if (response == null) return "(not intercepted: the WebView loads it from the network)";
        return response.getStatusCode() + " " + response.getMimeType() + " " + body(response);
    }

    static String body(WebResourceResponse response) throws Exception {
        try (InputStream input = response.getData(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            input.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    static WebResourceRequest request(String url, Map<String, String> headers) { return request(url, headers, false); }

    /** A main-frame GET request, as a user's tap on a link makes it when gesture is set. */
    static WebResourceRequest request(String url, Map<String, String> headers, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * The texts a person sees: every shown TextView, button and field below the view.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText().toString().trim();
            if (value.isEmpty() && text.getHint() != null) value = "[" + text.getHint() + "]";
            if (!value.isEmpty()) out.add(value);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) out.add(dialog);
        return out;
    }

    /**
     * The texts of a dialog, its list items included.
     */
    static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            if (shadow.getTitle() != null) out.add(shadow.getTitle().toString());
            if (((AlertDialog) dialog).getListView() != null && shadow.getItems() != null) for (CharSequence item : shadow.getItems()) out.add("• " + item);
        }
        out.addAll(texts(dialog.getWindow().getDecorView()));
        return out;
    }

    static AlertDialog latest() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * The browser as the launcher starts it, with the given start mode ("restore" keeps the saved
     * tabs, and with none shows the start page).
     */
    static MainActivity browser(String startup) {
        RuntimeEnvironment.getApplication().getSharedPreferences("browser-v1", 0).edit().putString("startup", startup).commit();
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * The first shown view below root whose text or content description is label.
     */
    static View find(View root, String label) {
        return first(root, view -> view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && label.contentEquals(view.getContentDescription()));
    }

    /**
     * The first shown view below root, root included, that is wanted.
     */
    static View first(View root, Predicate<View> wanted) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (wanted.test(root)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = first(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) throw new AssertionError("no view shows " + label + " in " + texts(root));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, String label) { click(activity.getWindow().getDecorView(), label); }
    static void click(Dialog dialog, String label) { click(dialog.getWindow().getDecorView(), label); }

    /**
     * Taps an item of the newest list dialog.
     */
    static void choose(String item) {
        AlertDialog dialog = latest();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; items != null && i < items.length; i++)
            if (item.contentEquals(items[i])) { shadowOf(dialog).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("no item " + item + " in " + texts(dialog));
    }

    static void press(int button) {
        latest().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
