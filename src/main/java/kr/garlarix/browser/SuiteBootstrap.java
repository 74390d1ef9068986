/*
 * Drives a one-time automatic start of the suite installer from a bundled selection asset. read
 * turns the asset into a validated id list. open builds a stamp from the app's version, its update
 * time and the selection, and starts SuiteInstallActivity only when that stamp differs from the
 * saved one. acknowledge later saves the stamp, so the same stamp does not start the installer
 * again.
 */
package kr.garlarix.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SuiteBootstrap {
    /**
     * Preferences file whose "started" key holds the last acknowledged stamp; the EXTRA intent
     * extra carries the stamp from open to acknowledge.
     */
    static final String PREFS = "suite-bootstrap-v1";
    static final String EXTRA = "suiteBootstrapStamp";

    /**
     * Accepts at most 2048 bytes of JSON with schemaVersion 1 and an apps array of 1 to IDS.length
     * distinct catalog ids; any violation throws, so callers get a full list or none.
     */
    static ArrayList<String> parse(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (bytes.size() + read > 2048) {
                throw new IOException("Selection too large");
            }
            bytes.write(buffer, 0, read);
        }
        JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        if (json.getInt("schemaVersion") != 1) {
            throw new IOException("Invalid selection schema");
        }
        JSONArray array = json.getJSONArray("apps");
        ArrayList<String> apps = new ArrayList<>();
        if (array.length() < 1 || array.length() > SuiteCatalog.IDS.length) {
            throw new IOException("Invalid selection size");
        }
        for (int i = 0; i < array.length(); i++) {
            String id = array.getString(i);
            if (SuiteCatalog.index(id) < 0 || apps.contains(id)) {
                throw new IOException("Invalid app");
            }
            apps.add(id);
        }
        // The ids are re-run through the install-link parser so they pass its checks too,
        // including the 200-character limit; for example ["garlarix-browser","plaifor"] becomes
        // apps=garlarix-browser,plaifor.
        ArrayList<String> selection = SuiteCatalog.selection("garlarix-install://suite?apps=" + String.join(",", apps));
        // The browser must be the first entry, not merely present.
        if (!selection.get(0).equals("garlarix-browser")) {
            throw new IOException("Browser is required");
        }
        return selection;
    }

    /**
     * A missing asset or an invalid selection both give null, which open treats as nothing to
     * start.
     */
    static ArrayList<String> read(Context context) {
        try (InputStream input = context.getAssets().open("suite-install.json")) {
            return parse(input);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Example stamp: "12:5000:garlarix-browser,plaifor". An app update or a different selection gives
     * a new stamp, so auto-start runs again.
     */
    static String stamp(Context context, List<String> apps) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return info.getLongVersionCode() + ":" + info.lastUpdateTime + ":" + String.join(",", apps);
    }

    static boolean open(Activity activity, Intent intent, List<String> apps) {
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction()) || apps == null) {
            return false;
        }
        try {
            String stamp = stamp(activity, apps);
            // The saved stamp is only compared here, not written, so the installer starts again on
            // the next launch until acknowledge stores it.
            if (stamp.equals(activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getString("started", ""))) {
                return false;
            }
            activity.startActivity(new Intent(activity, SuiteInstallActivity.class)
                    .putExtra("selection", "garlarix-install://suite?apps=" + String.join(",", apps))
                    .putExtra("autoStart", true).putExtra(EXTRA, stamp));
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Saves the stamp only when the intent carries one, its selection parses to exactly this
     * queue, and a freshly computed stamp still equals the intent's; an app update in between
     * changes the stamp and skips the save. Every exception is ignored.
     */
    static void acknowledge(Context context, Intent intent, List<String> queue) {
        try {
            if (!intent.hasExtra(EXTRA) || !queue.equals(SuiteCatalog.selection(intent.getStringExtra("selection")))) {
                return;
            }
            String stamp = stamp(context, queue);
            if (stamp.equals(intent.getStringExtra(EXTRA)) &&
                    !context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putString("started", stamp).commit()) {
                throw new IOException("Bootstrap state unavailable");
            }
        } catch (Exception ignored) {
        }
    }
}
