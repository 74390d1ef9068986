/*
 * Hosts a launcher screen that lists the installed apps from SuiteCatalog in a two-column grid,
 * opens them, and offers to pin a home-screen shortcut to itself. onCreate builds the views once,
 * and refresh rebuilds only the grid and the count on each resume or pin confirmation. Pin state
 * comes from three sources: the saved flag, the shortcut launch extra, and the ShortcutManager. It
 * is held in pinConfirmed, which is kept across recreation through the saved-state bundle. Once
 * the box is pinned, every view in setupViews is hidden. BoxUpdates and AppUpdates are activated
 * in onResume, paused in onPause and closed in onDestroy.
 */
package kr.garlarix.browser;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PlaiBoxActivity extends Activity {
  /**
   * Boolean extra set on the pinned shortcut's intent; hasPinnedBox treats its presence as proof
   * the shortcut exists.
   */
  static final String EXTRA_SHORTCUT = "kr.garlarix.browser.BOX_SHORTCUT";
  /**
   * Broadcast action sent back by the launcher through the pin request's callback and caught by
   * pinReceiver.
   */
  static final String ACTION_PINNED = "kr.garlarix.browser.BOX_PINNED";
  /**
   * Must match in pin and hasPinnedBox, or an existing pinned shortcut would not be recognised.
   */
  static final String SHORTCUT_ID = "garlarix-box";

  BoxUpdates updates;
  AppUpdates browserUpdates;
  BroadcastReceiver pinReceiver;
  boolean pinConfirmed;
  LinearLayout apps;
  TextView count;
  /**
   * Header, count, pin button and install links; all are hidden together once the box is pinned,
   * while the apps grid stays visible.
   */
  final ArrayList<View> setupViews = new ArrayList<>();
  /**
   * Ids shown in the current grid; its size also decides when refresh starts a new two-cell row.
   */
  final ArrayList<String> visibleIds = new ArrayList<>();

  /**
   * Exact string match only; any extra path, query or case difference yields false.
   */
  static boolean isLink(String url) {
    return "garlarix-box://apps".equals(url);
  }

  /**
   * Converts density-independent pixels to pixels, rounded; for example, at density 2.75, dp(52) =
   * round(143.0) = 143.
   */
  int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  TextView label(String text, int sp) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(sp);
    view.setTextColor(Color.WHITE);
    view.setPadding(0, dp(10), 0, dp(10));
    return view;
  }

  Button button(String text, Runnable action) {
    Button button = new Button(this);
    button.setAllCaps(false);
    button.setText(text);
    button.setMinHeight(dp(52));
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * Registers the view for the hide-when-pinned rule and appends it to the layout in one step, so
   * the add order is the on-screen order.
   */
  void setupView(LinearLayout root, View view) {
    setupViews.add(view);
    root.addView(view);
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    updates = new BoxUpdates(this);
    browserUpdates = new AppUpdates(this);
    // Restores the flag written by onSaveInstanceState, so a rotation after pin confirmation does
    // not show the setup views again.
    pinConfirmed = saved != null && saved.getBoolean("pinConfirmed", false);
    getWindow().setBackgroundDrawable(new ColorDrawable(0xff102c3d));
    getWindow().getDecorView().setBackgroundColor(0xff102c3d);
    getWindow().setStatusBarColor(0xff102c3d);
    getWindow().setNavigationBarColor(0xff102c3d);
    getWindow().setNavigationBarDividerColor(0xff102c3d);
    getWindow().setStatusBarContrastEnforced(false);
    getWindow().setNavigationBarContrastEnforced(false);
    // Clears both light-bar flags so the system bar icons draw light on the dark background
    // colour.
    getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
        & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(24), dp(20), dp(24));
    root.setBackgroundColor(0xff102c3d);
    setupView(root, label("GarlaRix 박스", 30));
    setupView(root, label("설치된 앱을 한곳에서 열어 보세요.", 16));
    // The count label is also a setup view, so it disappears together with the others when the box
    // is pinned.
    count = label("", 15);
    setupView(root, count);
    apps = new LinearLayout(this);
    apps.setOrientation(LinearLayout.VERTICAL);
    apps.setPadding(dp(12), dp(12), dp(12), dp(12));
    GradientDrawable surface = new GradientDrawable();
    surface.setColor(0xff203f52);
    surface.setCornerRadius(dp(22));
    surface.setStroke(dp(1), 0xff80c6c9);
    apps.setBackground(surface);
    // The grid is added directly rather than through setupView, so it is never hidden by the pin
    // state.
    root.addView(apps);
    setupView(root, button("홈 화면에 GarlaRix 박스 추가", this::pin));
    setupView(root, label("휴대폰 앱 목록에서도 ‘GarlaRix 박스’를 열 수 있습니다.", 14));
    setupView(root, button("앱 더 설치하기", () -> startActivity(
        new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://suite.example/apps?tab=mobile")))));
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xff102c3d);
    scroll.setFitsSystemWindows(true);
    scroll.addView(root);
    setContentView(scroll);
    // Created before registration so onDestroy can unregister the same instance; it only reacts to
    // ACTION_PINNED.
    pinReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        if (ACTION_PINNED.equals(intent.getAction())) {
          pinConfirmed = true;
          refresh();
        }
      }
    };
    registerPinReceiver();
    // Runs only on first creation, not on recreation from saved state, and only when
    // AppUpdates.resumeSuite did not already handle the launch intent.
    if (saved == null && !AppUpdates.resumeSuite(this, getIntent())) {
      SuiteBootstrap.open(this, getIntent(), bootstrapSelection());
    }
  }

  ArrayList<String> bootstrapSelection() {
    return SuiteBootstrap.read(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so onResume and hasPinnedBox read the newest extras.
    setIntent(intent);
    SuiteBootstrap.open(this, intent, bootstrapSelection());
  }

  private void registerPinReceiver() {
    IntentFilter filter = new IntentFilter(ACTION_PINNED);
    // On API 33 and above the receiver is registered as not exported, so broadcasts from other
    // apps are not delivered to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(pinReceiver, filter, RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(pinReceiver, filter);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    state.putBoolean("pinConfirmed", pinConfirmed);
    super.onSaveInstanceState(state);
  }

  @Override
  protected void onDestroy() {
    // Each field is null-checked before release, so teardown tolerates one that was never
    // assigned.
    if (updates != null) updates.close();
    if (browserUpdates != null) browserUpdates.close();
    if (pinReceiver != null) unregisterReceiver(pinReceiver);
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    updates.active = true;
    browserUpdates.schedule();
    refresh();
    String launchId = getIntent().getStringExtra("launchUpdated");
    // The extra is removed after being read, so a later resume with the same intent does not open
    // the app a second time.
    getIntent().removeExtra("launchUpdated");
    if (SuiteCatalog.index(launchId) >= 0) openApp(launchId);
  }

  @Override
  protected void onPause() {
    updates.active = false;
    browserUpdates.pause();
    super.onPause();
  }

  boolean hasPinnedBox() {
    // Checks the cheap local signals first, then asks ShortcutManager; any failure while querying
    // is treated as not pinned.
    if (pinConfirmed || getIntent().getBooleanExtra(EXTRA_SHORTCUT, false)) return true;
    try {
      ShortcutManager manager = getSystemService(ShortcutManager.class);
      if (manager != null) {
        for (ShortcutInfo shortcut : manager.getPinnedShortcuts()) {
          if (SHORTCUT_ID.equals(shortcut.getId()) && shortcut.isPinned()) return true;
        }
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * Rebuilds the grid from scratch: setup visibility first, then one cell per installed catalog id
   * in catalog order, two cells per row.
   */
  void refresh() {
    int setupVisibility = hasPinnedBox() ? View.GONE : View.VISIBLE;
    for (View view : setupViews) view.setVisibility(setupVisibility);
    apps.removeAllViews();
    visibleIds.clear();
    LinearLayout row = null;
    for (String id : SuiteCatalog.IDS) {
      if (!SuiteStatus.installed(this, id)) continue;
      // For example, with three installed apps the first and third ids each start a new row,
      // giving rows of two cells and then one cell.
      if (visibleIds.size() % 2 == 0) {
        row = new LinearLayout(this);
        apps.addView(row, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      }
      visibleIds.add(id);
      LinearLayout cell = new LinearLayout(this);
      cell.setOrientation(LinearLayout.VERTICAL);
      cell.setGravity(Gravity.CENTER);
      cell.setPadding(dp(6), dp(14), dp(6), dp(14));
      cell.setFocusable(true);
      cell.setClickable(true);
      cell.setContentDescription(SuiteCatalog.name(id) + " 열기");
      ImageView icon = new ImageView(this);
      try {
        // Uses the installed package's own icon and falls back to the bundled app icon when the
        // lookup throws.
        icon.setImageDrawable(getPackageManager().getApplicationIcon(SuiteCatalog.pkg(id)));
      } catch (Exception ignored) {
        icon.setImageResource(R.drawable.app_icon);
      }
      cell.addView(icon, new LinearLayout.LayoutParams(dp(52), dp(52)));
      TextView name = label(SuiteCatalog.name(id), 15);
      name.setGravity(Gravity.CENTER);
      cell.addView(name);
      // A tap hands the id to BoxUpdates.check rather than launching directly.
      cell.setOnClickListener(view -> updates.check(id));
      row.addView(cell, new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    // A lone last cell gets an empty weight-1 spacer beside it, so it keeps half the row's width
    // instead of stretching across the full row.
    if (visibleIds.size() % 2 == 1 && row != null) {
      row.addView(new TextView(this), new LinearLayout.LayoutParams(0, 1, 1));
    }
    count.setText("설치된 앱 " + visibleIds.size() + "개");
  }

  /**
   * Re-checks installation at tap time; if the app has gone, the grid is refreshed instead of
   * attempting a launch.
   */
  void openApp(String id) {
    try {
      if (!SuiteStatus.installed(this, id)) {
        refresh();
        return;
      }
      // The browser id opens this app's MainActivity; every other id uses the package's launcher
      // intent, which may be null.
      Intent intent = "garlarix-browser".equals(id)
          ? new Intent(this, MainActivity.class)
          : getPackageManager().getLaunchIntentForPackage(SuiteCatalog.pkg(id));
      // The sharing id is routed through the plaifor app's launcher intent with a service extra.
      // If that package has no launcher intent, the sharing app's own intent is used instead.
      if ("sharing".equals(id)) {
        Intent account = getPackageManager().getLaunchIntentForPackage(SuiteCatalog.pkg("plaifor"));
        if (account != null) {
          account.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          account.putExtra("kr.aisfor.app.OPEN_SERVICE", "sharing");
          intent = account;
        }
      }
      // Turns a missing launch intent into the same failure path as a failed start, so the user
      // always sees the toast.
      if (intent == null) throw new ActivityNotFoundException();
      startActivity(intent);
    } catch (Exception ignored) {
      Toast.makeText(this, "앱을 열 수 없습니다. 휴대폰의 앱 설정을 확인해 주세요.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Requests a pinned shortcut that relaunches this activity with EXTRA_SHORTCUT set. When the
   * launcher reports success, the callback broadcast reaches pinReceiver, which sets pinConfirmed
   * and refreshes.
   */
  void pin() {
    try {
      ShortcutManager manager = getSystemService(ShortcutManager.class);
      // Without pin support, the user is instead told to long-press the launcher entry.
      if (manager == null || !manager.isRequestPinShortcutSupported()) {
        Toast.makeText(this, "앱 목록의 GarlaRix 박스를 길게 눌러 홈 화면에 추가해 주세요.", Toast.LENGTH_LONG).show();
        return;
      }
      ShortcutInfo shortcut = new ShortcutInfo.Builder(this, SHORTCUT_ID)
          .setShortLabel("GarlaRix 박스")
          .setIcon(Icon.createWithResource(this, R.drawable.app_icon))
          .setIntent(new Intent(this, PlaiBoxActivity.class)
              .setAction(Intent.ACTION_VIEW)
              .putExtra(EXTRA_SHORTCUT, true))
          .build();
      // The callback intent is limited to this package and immutable. FLAG_UPDATE_CURRENT reuses
      // one PendingIntent across repeated requests.
      PendingIntent callback = PendingIntent.getBroadcast(
          this, 5401, new Intent(ACTION_PINNED).setPackage(getPackageName()),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // A true result only means the request was shown, not that the user accepted it; the toast
      // just points them to the system prompt.
      if (manager.requestPinShortcut(shortcut, callback.getIntentSender())) {
        Toast.makeText(this, "휴대폰의 홈 화면 추가 안내를 확인해 주세요.", Toast.LENGTH_LONG).show();
      }
    } catch (Exception ignored) {
      Toast.makeText(this, "앱 목록에서 GarlaRix 박스를 열어 주세요.", Toast.LENGTH_LONG).show();
    }
  }
}
