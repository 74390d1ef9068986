/*
 * start wraps run between Stubs.start and Stubs.stop, so the servers stop even when run throws.
 * run resolves the launch intent through the package manager and opens activities in order from a
 * queue. It follows each started intent that stays inside this package, stopping at four screens.
 * Taps are then tried against dialogs and screens, newest first, with a settle after each. At the
 * end it prints each screen's texts and saves a PNG of it, then prints the dialog texts and the
 * toasts.
 */
package kr.garlarix.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one of the app's programs the way Android does, from the manifest's intents, with the
 * stand-in servers running (see the README):
 *   -Dprogram=browser|box  the launcher entry, or -Dlink=URL  a VIEW intent from another app;
 *   -Daccount=USERID       the PLAI FOR app stand-in, signed in as that stub account;
 *   -Dtap='A > B'          then taps, in turn, the first shown control whose text holds A, B,
 *                          the newest dialog, then the newest screen, looked through first.
 * It lets the main looper run, follows the app into its own activities, plays the WebView's part
 * for the visible tabs, prints the texts on each screen and writes target/screen-N-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        Stubs.start();
        try { run(); } finally { Stubs.stop(); }
    }

    void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager manager = context.getPackageManager();
        // Defaults are the browser program and an empty link, and an empty link selects the
        // launcher path.
        String program = System.getProperty("program", "browser"), link = System.getProperty("link", "");
        Intent intent;
        if (link.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            // Any program other than box picks the main browser activity.
            String wanted = "box".equals(program) ? ".PlaiBoxActivity" : ".MainActivity";
            // Pins the intent to the launcher activity whose class name ends with the wanted
            // suffix; if several match, the last one wins.
            for (ResolveInfo entry : manager.queryIntentActivities(intent, 0))
                if (entry.activityInfo.name.endsWith(wanted)) intent.setComponent(new ComponentName(entry.activityInfo.packageName, entry.activityInfo.name));
            intent.setPackage(null);
        } else {
            // A link is sent as a browsable VIEW intent, so only activities whose manifest filters
            // accept it will resolve.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo entry = manager.resolveActivity(intent, 0);
            if (entry == null) throw new AssertionError("no activity of the manifest takes " + link);
            intent.setComponent(new ComponentName(entry.activityInfo.packageName, entry.activityInfo.name));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<Activity> screens = new ArrayList<>();
        List<Intent> queue = new ArrayList<>(List.of(intent));
        // Opens queued intents first in, first out, and stops after four screens even when more
        // are queued.
        while (!queue.isEmpty() && screens.size() < 4) {
            Activity activity = open(queue.remove(0));
            screens.add(activity);
            // Drains every intent this activity started. An intent is queued when it resolves
            // inside this package and is either explicit or aimed at an exported activity; any
            // other is only printed.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                ResolveInfo target = manager.resolveActivity(next, 0);
                if (target != null && context.getPackageName().equals(target.activityInfo.packageName)
                        && (next.getComponent() != null || target.activityInfo.exported)) queue.add(next);
                else System.out.println("→ hands off to another app: " + next);
            }
        }
        // The tap property is split on >, and each trimmed, non-empty word is tapped in turn.
        for (String tap : System.getProperty("tap", "").split(">")) {
            String word = tap.trim();
            if (word.isEmpty()) continue;
            List<View> roots = new ArrayList<>();
            // Each dialog is put in front of the ones added before it, which reverses the order
            // Phone.dialogs gives, and all dialogs come before any screen.
            for (Dialog dialog : Phone.dialogs()) roots.add(0, dialog.getWindow().getDecorView());
            // Screens follow, newest first.
            for (int i = screens.size() - 1; i >= 0; i--) roots.add(screens.get(i).getWindow().getDecorView());
            View control = null;
            // Searches root by root and takes the first clickable view whose text or content
            // description contains the word.
            for (int i = 0; control == null && i < roots.size(); i++) control = Phone.first(roots.get(i), view -> view.isClickable()
                    && (view instanceof TextView && ((TextView) view).getText().toString().contains(word)
                    || view.getContentDescription() != null && view.getContentDescription().toString().contains(word)));
            if (control == null) throw new AssertionError("nothing shown to tap holds " + word);
            System.out.println("tap: " + word);
            control.performClick();
            // Waits for the seconds property, default 4, times 1000 ms. The browser is passed only
            // when the first screen is a MainActivity, otherwise null.
            Phone.settle(screens.get(0) instanceof MainActivity ? (MainActivity) screens.get(0) : null, Long.getLong("seconds", 4) * 1000);
        }
        int n = 0;
        for (Activity activity : screens) {
            n++;
            System.out.println("\n== " + n + " · " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            for (String text : Phone.texts(activity.getWindow().getDecorView())) System.out.println("  " + text);
            png(activity, new File("target/screen-" + n + "-" + activity.getClass().getSimpleName() + ".png"));
        }
        for (Dialog dialog : Phone.dialogs()) {
            System.out.println("\n== dialog");
            for (String text : Phone.texts(dialog)) System.out.println("  " + text);
        }
        System.out.println();
        // Reads ShadowToast's text field by reflection to print each toast shown during the run.
        java.lang.reflect.Field text = org.robolectric.shadows.ShadowToast.class.getDeclaredField("text");
        text.setAccessible(true);
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) System.out.println("toast: " + text.get(shadowOf(toast)));
    }

    /**
     * Creates the activity first and sets the signed-in account source before start, so the
     * account is in place when the activity starts. It then starts the activity, makes it visible,
     * lets it settle and prints the pages it loaded.
     */
    Activity open(Intent intent) throws Exception {
        // Needs a component on the intent; the class named there must be an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        Activity activity = controller.get();
        String account = System.getProperty("account", "");
        if (activity instanceof MainActivity && ((MainActivity) activity).cloud != null && !account.isEmpty())
            ((MainActivity) activity).cloud.link.source = PlaiForStub.account(account);
        controller.start().postCreate(null).resume().visible();
        MainActivity browser = activity instanceof MainActivity ? (MainActivity) activity : null;
        // Cleared here, so only this screen's loads are printed.
        Phone.loaded.clear();
        Phone.settle(browser, Long.getLong("seconds", 4) * 1000);
        for (String page : Phone.loaded) System.out.println("page " + page);
        return activity;
    }

    /**
     * If the decor view has no width yet, it is measured and laid out at the display size before
     * drawing. The ARGB bitmap is then written as a PNG, and parent folders are created as needed.
     */
    static void png(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        int width = view.getWidth() > 0 ? view.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: " + file);
    }
}
