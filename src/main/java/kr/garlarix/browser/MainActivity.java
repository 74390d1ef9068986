/*
 * Runs a tabbed browser whose pages are WebViews. onCreate restores up to MAX_TABS tabs and the
 * pane layout from BrowserStore, applies the startup mode, builds the chrome with buildChrome and
 * handles the launch intent. showSelected is the central redraw: it reconciles `panes` with
 * `tabs`, attaches WebViews into a one-, two- or four-pane grid (each created on demand by
 * ensureWeb), then calls refreshAddress and persist. The shared state is `selected` (an index into
 * tabs), `panes` (the tabs on screen, in slot order) and `activePane` (an index into panes). Loads
 * go through loadTab, which bumps a per-tab navigation token so late asynchronous results are
 * dropped. At most one camera or microphone request, one location request and one file-chooser
 * callback are held at a time, and each is answered or cancelled when focus moves.
 */
package kr.garlarix.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Start page used by openSearchStart, the home toolbar button and the default homepage
     * preference.
     */
    static final String SEARCH_HOME = "https://search.portal.example/";
    /**
     * The theme arrays are parallel, six entries each, all indexed by `theme`, which onCreate
     * clamps to 0..5.
     */
    static final String[] THEME_NAMES = {"자주색", "남색", "블루그레이", "골드", "진녹색", "연두"};
    /**
     * Caps restored tabs, newTab, script-opened windows, split filler tabs and tabs opened from
     * intents.
     */
    static final int MAX_TABS = 24;
    /**
     * Header fill per theme; frameTextColor picks dark text for indexes 3 and 5, whose fills are
     * the lighter ones here.
     */
    static final int[] COLORS = {0xff441b38, 0xff142c54, 0xff52667f, 0xffbb8a24, 0xff175c3a, 0xffbadb6a};
    static final String[] THEME_IDS = {"plum", "blue", "slate", "gold", "green", "silver"};
    /**
     * SURFACES and BACKGROUNDS hold the same value for every theme, so switching themes changes
     * only COLORS and ACCENTS output.
     */
    static final int[] SURFACES = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    static final int[] BACKGROUNDS = {0xfff5f6f8, 0xfff5f6f8, 0xfff5f6f8, 0xfff5f6f8, 0xfff5f6f8, 0xfff5f6f8};
    /**
     * ACCENTS tints the progress bar, the category and home icons, and the border of the active
     * pane.
     */
    static final int[] ACCENTS = {0xff793955, 0xff325e98, 0xff52667f, 0xff806017, 0xff237349, 0xff506b24};
    /**
     * Ordered tab list; `selected` indexes into it, and onCreate plus closeTab keep it from ever
     * being empty.
     */
    final ArrayList<Tab> tabs = new ArrayList<>();
    final MallDirectory mall = new MallDirectory();
    /**
     * Tabs shown in the split grid, in slot order, with no tab twice; its size never exceeds
     * splitCount after showSelected.
     */
    final ArrayList<Tab> panes = new ArrayList<>();
    /**
     * splitCount is only ever 1, 2 or 4; activePane is the slot of the focused pane and is
     * meaningful only while splitCount is above 1.
     */
    int splitCount = 1, activePane;
    LinearLayout root, chrome, paneGrid;
    /**
     * These three lists are cleared and refilled by showSelected with one entry per pane slot, so
     * index i refers to the same slot in each.
     */
    final ArrayList<LinearLayout> paneFrames = new ArrayList<>();
    final ArrayList<Button> paneTitles = new ArrayList<>();
    final ArrayList<Button> paneCloseButtons = new ArrayList<>();
    /**
     * Filled by dialogs built through privateDialogBuilder and emptied by their dismiss listeners
     * or by dismissPrivateDialogs.
     */
    final ArrayList<Dialog> privateDialogs = new ArrayList<>();
    final ArrayList<CategoryPanel> categoryPanels = new ArrayList<>();
    TextView accountLabel;
    EditText address;
    ProgressBar progress;
    FrameLayout viewport;
    Button tabButton, backButton, forwardButton, downloadButton;
    int selected, theme;
    View fullscreen;
    /**
     * Pending fullscreen, file-chooser, media and location requests; each pair of callback and
     * WebView is set and cleared together so results can be checked against the page that asked.
     */
    WebChromeClient.CustomViewCallback fullscreenCallback;
    ValueCallback<Uri[]> fileCallback;
    WebView fileView;
    String fileOrigin;
    PermissionRequest mediaRequest;
    WebView mediaView;
    GeolocationPermissions.Callback locationCallback;
    WebView locationView;
    String mediaOrigin, locationOrigin;
    BrowserLibrary library;
    BrowserCloud cloud;
    AppUpdates updates;
    DownloadPanel downloadPanel;
    BrowserStore store;
    IpfsNames ipfsNames;
    IpfsFrontend ipfsFrontend;
    StaticIpfs staticIpfs;
    /**
     * Main-thread handler; WebView callbacks that run off the UI thread post their tab updates
     * through it.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling poll every 1500 ms; onResume starts it and onPause removes it, so it runs
     * only while the activity is in the foreground.
     */
    final Runnable downloadTick = new Runnable() {
        @Override
        public void run() {
            refreshDownloads();
            publishSuiteStatus();
            uiHandler.postDelayed(this, 1500);
        }
    };

    void refreshCategories() {
        // Iterates over a copy so a panel's render may add to or remove from categoryPanels
        // without breaking the loop; hidden panels are skipped.
        for (CategoryPanel panel : new ArrayList<>(categoryPanels))
            if (panel.dialog != null && panel.dialog.isShowing()) panel.render();
    }

    /**
     * Builder subclass that registers every dialog it creates in privateDialogs and unregisters it
     * on dismiss.
     */
    AlertDialog.Builder privateDialogBuilder() {
        return new AlertDialog.Builder(this) {
            @Override
            public AlertDialog create() {
                AlertDialog d = super.create();
                privateDialogs.add(d);
                d.setOnDismissListener(x -> privateDialogs.remove(d));
                return d;
            }

            @Override
            public AlertDialog show() {
                AlertDialog d = create();
                d.show();
                return d;
            }
        };
    }

    void dismissPrivateDialogs() {
        // Dismissing triggers each dialog's listener, which removes it from privateDialogs, so the
        // loop walks a copy; clear then drops anything left.
        for (Dialog d : new ArrayList<>(privateDialogs)) d.dismiss();
        privateDialogs.clear();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        store = new BrowserStore(this);
        ipfsNames = new IpfsNames(this);
        // StaticIpfs and IpfsFrontend are optional: on failure the field stays null and every
        // later use checks for null before calling it.
        try {
            staticIpfs = new StaticIpfs(this);
        } catch (Exception failed) {
            toast("IPFS 공개 파일을 확인하지 못했습니다.");
        }
        try {
            ipfsFrontend = new IpfsFrontend(this);
        } catch (Exception failed) {
            toast("IPFS 화면 파일을 확인하지 못했습니다.");
        }
        // Without the library the activity cannot continue; the non-cancelable dialog finishes it,
        // and the return skips buildChrome, so onPause and onDestroy null-check the services left
        // unset.
        try {
            library = new BrowserLibrary(this, store);
        } catch (Exception error) {
            new AlertDialog.Builder(this).setTitle("저장 자료 확인 필요")
                    .setMessage("기존 자료를 보존했습니다. " + error.getMessage())
                    .setPositiveButton("닫기", (d, w) -> finish()).setCancelable(false).show();
            return;
        }
        cloud = new BrowserCloud(this);
        updates = new AppUpdates(this);
        downloadPanel = new DownloadPanel(this);
        // Clamping keeps a bad stored value from indexing past the six-entry theme arrays; a
        // stored 9 becomes 5 and -2 becomes 0.
        theme = Math.max(0, Math.min(5, store.prefs.getInt("theme", 0)));

        JSONArray saved = store.read("tabs");
        // Restores at most MAX_TABS entries; a URL that UrlPolicy.isWeb rejects becomes empty,
        // which shows the home screen rather than loading it.
        for (int i = 0; i < Math.min(MAX_TABS, saved.length()); i++) {
            JSONObject entry = saved.optJSONObject(i);
            if (entry == null) continue;
            Tab tab = new Tab();
            tab.url = UrlPolicy.isWeb(entry.optString("url")) ? entry.optString("url") : "";
            tab.title = entry.optString("title", "새 탭");
            // WebView history bundles are keyed "web-" plus the tab position written by
            // onSaveInstanceState and exist only when the activity is being recreated.
            if (state != null) tab.saved = state.getBundle("web-" + i);
            tabs.add(tab);
        }
        // Guarantees at least one tab, so current() always has something to return.
        if (tabs.isEmpty()) tabs.add(new Tab());
        selected = Math.max(0, Math.min(tabs.size() - 1, store.prefs.getInt("selected", 0)));
        splitCount = store.prefs.getInt("splitCount", 1);
        // Any stored count other than 2 or 4 falls back to a single pane.
        if (splitCount != 2 && splitCount != 4) splitCount = 1;
        JSONArray indexes = store.read("paneIndexes");
        // Rebuilds panes from the stored tab indexes, skipping out-of-range and repeated indexes
        // and stopping at splitCount; with two tabs, split 2 and stored [0, 0, 3], panes becomes
        // just tab 0.
        for (int i = 0; i < indexes.length() && panes.size() < splitCount; i++) {
            int index = indexes.optInt(i, -1);
            if (index >= 0 && index < tabs.size() && !panes.contains(tabs.get(index))) panes.add(tabs.get(index));
        }
        cloud.suspendAccount();

        // Startup mode and the launch intent apply only on a fresh start; when a saved state
        // exists the activity is being recreated and its tabs are already restored.
        if (state == null) applyStartup();
        buildChrome();
        if (state == null) handleIntent(getIntent());
    }

    /**
     * Applies the stored startup mode: "search" focuses the search start page, "restore" keeps the
     * restored layout, and any other mode appends a fresh single-pane tab, given a homepage URL
     * only for "homepage".
     */
    void applyStartup() {
        String mode = store.prefs.getString("startup", "search");
        if ("search".equals(mode)) {
            openSearchStart();
            return;
        }
        if ("restore".equals(mode)) return;
        // With the tab list full, no tab is added and the restored layout is kept unchanged.
        if (tabs.size() >= MAX_TABS) return;
        Tab fresh = new Tab();
        tabs.add(fresh);
        selected = tabs.size() - 1;
        splitCount = 1;
        panes.clear();
        if ("homepage".equals(mode))
            fresh.url = store.prefs.getString("homepage", SEARCH_HOME);
    }

    /**
     * Reuses the first tab already on SEARCH_HOME, else the first empty tab, else appends one;
     * when all MAX_TABS tabs are busy, nothing changes.
     */
    void openSearchStart() {
        int index = -1;
        for (int i = 0; i < tabs.size(); i++) {
            if (SEARCH_HOME.equals(tabs.get(i).url)) {
                index = i;
                break;
            }
        }
        if (index < 0)
            for (int i = 0; i < tabs.size(); i++)
                if (tabs.get(i).url.isEmpty()) {
                    index = i;
                    break;
                }
        if (index < 0 && tabs.size() < MAX_TABS) {
            tabs.add(new Tab());
            index = tabs.size() - 1;
        }
        if (index < 0) return;
        selected = index;
        current().url = SEARCH_HOME;
        current().title = "GARLARIX SEARCH";
        // The search start page always opens in a single pane, so the restored split layout is
        // dropped.
        splitCount = 1;
        panes.clear();
    }

    /**
     * Converts density-independent units to pixels, rounding; at density 2.75, dp(48) is 132.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    Tab current() {
        return tabs.get(selected);
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    GradientDrawable rounded(int color, int radius) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(color);
        fill.setCornerRadius(dp(radius));
        return fill;
    }

    /**
     * Header text is dark for themes 3 and 5, whose header fills are light, and white for the
     * others.
     */
    int frameTextColor() {
        return theme == 3 || theme == 5 ? 0xff223411 : 0xffffffff;
    }

    int chromeTextColor() {
        return 0xff303843;
    }

    int contentTextColor() {
        return 0xff303843;
    }

    int siteNameColor() {
        return 0xff394351;
    }

    GradientDrawable chromeBackground() {
        return rounded(0xffffffff, 0);
    }

    /**
     * The label only picks the icon: "‹" gives the back glyph and any other label gives forward.
     */
    Button historyButton(String label, String description, Runnable action) {
        return BrowserStyle.tool(this, "‹".equals(label) ? "back" : "forward",
                description, 0xfff0f3f6, 0xff526477, action);
    }

    /**
     * Minimum sizes are zeroed so that only the layout params set by the caller decide the
     * button's size.
     */
    Button button(String label, String description, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setTextSize(14);
        view.setAllCaps(false);
        view.setContentDescription(description);
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setPadding(dp(6), 0, dp(6), 0);
        BrowserStyle.button(this, view, 0xfff2f5f7, chromeTextColor(), 12);
        view.setOnClickListener(x -> action.run());
        return view;
    }

    void addBarButton(LinearLayout row, Button view) {
        // Zero width with weight 1 gives every toolbar button an equal share of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        row.addView(view, params);
    }

    /**
     * Rebuilds the whole view tree; onCreate calls it, and so does every theme change, so it must
     * keep working when the WebViews already exist.
     */
    void buildChrome() {
        // WebViews still sit in the old layout, and a view that has a parent cannot be added
        // elsewhere, so they are detached before the new tree is built.
        detachPages();
        if (viewport != null) viewport.removeAllViews();
        root = column();
        root.setBackgroundColor(BACKGROUNDS[theme]);
        root.setFocusableInTouchMode(true);
        // Pads root by the system bar insets so the chrome and the toolbar stay clear of the
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        getWindow().setStatusBarColor(BACKGROUNDS[theme]);
        getWindow().setNavigationBarColor(BACKGROUNDS[theme]);
        // Light bar icons match the light BACKGROUNDS colors used for both bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        chrome = column();
        chrome.setPadding(dp(8), dp(3), dp(8), dp(6));
        chrome.setBackground(chromeBackground());
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(2), dp(4), dp(2));
        header.setBackground(rounded(COLORS[theme], 18));
        ImageView symbol = new ImageView(this);
        symbol.setImageResource(R.drawable.app_icon);
        symbol.setContentDescription("PLAI BROWSER");
        header.addView(symbol, new LinearLayout.LayoutParams(dp(32), dp(32)));
        // The account label is kept in accountLabel so refreshAccountLabel can update it; tapping
        // it opens cloudMenu.
        TextView brand = text(" " + cloud.accountLabel(), 13, frameTextColor());
        brand.setTypeface(null, Typeface.BOLD);
        accountLabel = brand;
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.setPadding(dp(5), 0, dp(6), 0);
        brand.setSingleLine(true);
        brand.setEllipsize(TextUtils.TruncateAt.END);
        brand.setOnClickListener(x -> cloudMenu());
        header.addView(brand, new LinearLayout.LayoutParams(0, dp(36), 1));
        // The label is replaced by refreshAddress with the live tab count.
        tabButton = button("탭 1", "탭 목록", this::tabList);
        BrowserStyle.button(this, tabButton, 0x20ffffff, frameTextColor(), 12);
        header.addView(tabButton, new LinearLayout.LayoutParams(dp(60), dp(48)));
        Button add = BrowserStyle.tool(this, "plus", "새 탭", 0x20ffffff,
                frameTextColor(), this::newTab);
        header.addView(add, new LinearLayout.LayoutParams(dp(48), dp(48)));
        chrome.addView(header);
        LinearLayout input = new LinearLayout(this);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setBackground(rounded(0xfff0f4f7, 16));
        input.addView(BrowserStyle.tool(this, "menu", "카테고리",
                0xfff0f4f7, ACCENTS[theme], this::categories),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        address = new EditText(this);
        address.setSingleLine(true);
        address.setTextSize(15);
        address.setSelectAllOnFocus(true);
        address.setHint("주소 또는 검색어 입력");
        address.setTextColor(0xff233448);
        address.setHintTextColor(0xff657383);
        address.setBackgroundColor(Color.TRANSPARENT);
        address.setPadding(dp(5), 0, dp(6), 0);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setContentDescription("주소 또는 검색어");
        // Either the Go action or an Enter key release starts navigation; returning true consumes
        // the event so the IME does not act on it as well.
        address.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                navigate(address.getText().toString());
                return true;
            }
            return false;
        });
        input.addView(address, new LinearLayout.LayoutParams(0, dp(48), 1));
        downloadButton = button("↓", "다운로드 목록", this::downloads);
        input.addView(downloadButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        addressParams.topMargin = dp(8);
        chrome.addView(input, addressParams);
        root.addView(chrome);
        // Visibility is driven by refreshAddress, which hides the bar when there is no page or
        // loading is complete.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(ACCENTS[theme]));
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        viewport = new FrameLayout(this);
        // Zero height with weight 1 lets the viewport take all height left between the chrome and
        // the bottom bar; showSelected fills it.
        root.addView(viewport, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        bar.setBackground(chromeBackground());
        bar.setPadding(dp(2), dp(4), dp(2), dp(4));
        backButton = historyButton("‹", "뒤로", this::back);
        addBarButton(bar, backButton);
        // Goes forward only when the current tab has a WebView with forward history;
        // refreshAddress greys the button otherwise.
        forwardButton = historyButton("›", "앞으로", () -> {
            if (current().web != null && current().web.canGoForward()) current().web.goForward();
        });
        addBarButton(bar, forwardButton);
        addBarButton(bar, BrowserStyle.tool(this, "home", "GARLARIX 검색 홈",
                BrowserStyle.mix(ACCENTS[theme], Color.WHITE, 0.88f),
                ACCENTS[theme], () -> navigate(SEARCH_HOME)));
        addBarButton(bar, BrowserStyle.tool(this, "star", "즐겨찾기 저장",
                0xfffbf2df, 0xff916511, this::saveBookmark));
        addBarButton(bar, BrowserStyle.tool(this, "grid", "1·2·4 화면",
                0xffedf0fc, 0xff5665a6, this::splitMenu));
        addBarButton(bar, BrowserStyle.tool(this, "more", "브라우저 메뉴",
                0xffedf4f6, 0xff416b7b, this::menu));
        root.addView(bar);
        setContentView(root);
        root.requestFocus();
        root.requestApplyInsets();
        // showSelected attaches the pages to the new viewport and runs refreshAddress, which needs
        // the address, tabButton, history buttons and progress bar created above.
        showSelected();
        refreshDownloads();
    }

    /**
     * Central redraw: reconciles panes with tabs and the split count, attaches each visible
     * WebView, pauses the hidden ones, then refreshes the chrome and saves.
     */
    void showSelected() {
        // A pending permission prompt belongs to the page that was visible, so it is denied before
        // the layout changes.
        cancelPermissions();
        detachPages();
        viewport.removeAllViews();
        // Drops panes whose tab has been closed.
        panes.removeIf(tab -> !tabs.contains(tab));
        if (splitCount == 1) {
            panes.clear();
            panes.add(current());
            activePane = 0;
        } else {
            // If the current tab is already on screen its slot becomes active; otherwise it
            // replaces the active slot, clamped to the list, e.g. panes [A, B], activePane 1 and
            // current C gives [A, C].
            if (panes.contains(current())) activePane = panes.indexOf(current());
            else {
                activePane = Math.min(activePane, Math.max(0, panes.size() - 1));
                if (panes.isEmpty()) panes.add(current());
                else panes.set(activePane, current());
            }
            while (panes.size() > splitCount) panes.remove(panes.size() - 1);
        }
        // WebViews that are not on screen are paused; those in panes are resumed as they are
        // attached below.
        for (Tab tab : tabs) if (tab.web != null && !panes.contains(tab)) tab.web.onPause();
        paneFrames.clear();
        paneTitles.clear();
        paneCloseButtons.clear();

        if (splitCount == 1) {
            Tab tab = current();
            // A tab with an empty URL shows the home screen instead of a WebView.
            if (tab.url.isEmpty()) showHome();
            else {
                ensureWeb(tab);
                viewport.addView(tab.web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                tab.web.onResume();
            }
        } else {
            paneGrid = column();
            viewport.addView(paneGrid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            boolean landscape = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            // Four panes, or two in landscape, use two columns; two panes in portrait stack in one
            // column, so two panes in landscape make one row and four make two rows of two.
            int columns = splitCount == 4 || landscape ? 2 : 1;
            LinearLayout row = null;
            for (int i = 0; i < panes.size(); i++) {
                int slot = i;
                Tab tab = panes.get(i);
                // Starts a new weighted row every `columns` panes so the rows share the height
                // equally.
                if (i % columns == 0) {
                    row = new LinearLayout(this);
                    paneGrid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                }
                LinearLayout frame = column();
                frame.setPadding(dp(2), dp(2), dp(2), dp(2));
                paneFrames.add(frame);
                LinearLayout.LayoutParams frameParams =
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                frameParams.setMargins(dp(1), dp(1), dp(1), dp(1));
                row.addView(frame, frameParams);
                // slot is a per-iteration copy of i for the lambda; tapping the title focuses that
                // pane.
                Button select = button((i + 1) + " · " + tab.title,
                        "화면 " + (i + 1) + " 선택", () -> selectPane(slot));
                select.setSingleLine();
                select.setEllipsize(TextUtils.TruncateAt.END);
                select.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                select.setTextSize(12);
                select.setTextColor(contentTextColor());
                select.setBackground(rounded(SURFACES[theme], 6));
                LinearLayout header = new LinearLayout(this);
                header.addView(select, new LinearLayout.LayoutParams(0, dp(48), 1));
                paneTitles.add(select);
                // The tab index is looked up at click time because closing other tabs shifts
                // positions after this button is built.
                Button close = button("×", "화면 " + (i + 1) + " 탭 닫기",
                        () -> closeTab(tabs.indexOf(tab)));
                close.setTextSize(24);
                close.setTextColor(contentTextColor());
                close.setBackground(rounded(SURFACES[theme], 6));
                header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
                paneCloseButtons.add(close);
                frame.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
                // An empty pane gets a button that focuses the pane first, so the site picked in
                // the category panel opens in that pane.
                if (tab.url.isEmpty()) {
                    Button open = button("+ 사이트 열기", "화면 " + (i + 1) + " 사이트 열기",
                            () -> {
                                selectPane(slot);
                                categories();
                            });
                    open.setTextColor(contentTextColor());
                    open.setBackgroundColor(BACKGROUNDS[theme]);
                    frame.addView(open, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                } else {
                    ensureWeb(tab);
                    frame.addView(tab.web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    tab.web.onResume();
                }
            }
            // The frames are drawn in the surface color until markPanes colours the active one.
            markPanes();
        }
        refreshAddress();
        persist();
    }

    /**
     * Removes every tab's WebView from its parent so a later layout can add it again.
     */
    void detachPages() {
        for (Tab tab : tabs)
            if (tab.web != null && tab.web.getParent() != null)
                ((ViewGroup) tab.web.getParent()).removeView(tab.web);
    }

    /**
     * Changes focus between panes without rebuilding views; selected follows the tab in that slot,
     * and clearing address focus lets refreshAddress overwrite the text.
     */
    void selectPane(int index) {
        if (index < 0 || index >= panes.size()) return;
        cancelPermissions();
        activePane = index;
        selected = tabs.indexOf(panes.get(index));
        address.clearFocus();
        refreshAddress();
        markPanes();
        persist();
    }

    void markPanes() {
        for (int i = 0; i < paneFrames.size(); i++)
            paneFrames.get(i).setBackgroundColor(i == activePane ? ACCENTS[theme] : SURFACES[theme]);
    }

    void splitMenu() {
        new AlertDialog.Builder(this).setTitle("화면 분할")
                .setItems(new String[]{"1화면", "2분할", "4분할"},
                        (dialog, which) -> setSplitCount(new int[]{1, 2, 4}[which])).show();
    }

    /**
     * Sets the split count and fills the panes: the current tab first, then other open tabs in
     * list order, then new empty tabs until the count or MAX_TABS is reached.
     */
    void setSplitCount(int count) {
        if (count != 1 && count != 2 && count != 4) return;
        hideFullscreen();
        splitCount = count;
        if (count > 1) {
            panes.removeIf(tab -> !tabs.contains(tab));
            if (!panes.contains(current())) {
                if (panes.isEmpty()) panes.add(current());
                else panes.set(Math.min(activePane, panes.size() - 1), current());
            }
            for (Tab tab : tabs)
                if (panes.size() < count && !panes.contains(tab)) panes.add(tab);
            // With one tab and count 4, three empty tabs are created; at the tab cap, fewer panes
            // than splitCount are shown.
            while (panes.size() < count && tabs.size() < MAX_TABS) {
                Tab tab = new Tab();
                tabs.add(tab);
                panes.add(tab);
            }
        }
        showSelected();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Orientation decides the column count, so the grid is rebuilt; root is still null before
        // buildChrome.
        if (root != null) showSelected();
    }

    void refreshAddress() {
        // The address text is not replaced while the field has focus, so text being typed survives
        // page and progress updates.
        if (!address.hasFocus()) address.setText(displayTab(current()));
        tabButton.setText("탭 " + tabs.size());
        for (int i = 0; i < paneFrames.size() && i < panes.size(); i++)
            paneTitles.get(i).setText((i + 1) + " · " + panes.get(i).title);
        // Back is enabled exactly when back() has something to do short of leaving the activity:
        // go back or home from a page, or close a tab when more than one is open.
        backButton.setEnabled(!current().url.isEmpty() || tabs.size() > 1);
        forwardButton.setEnabled(current().web != null && current().web.canGoForward());
        backButton.setAlpha(backButton.isEnabled() ? 1 : 0.45f);
        forwardButton.setAlpha(forwardButton.isEnabled() ? 1 : 0.45f);
        // The progress bar is hidden for the home screen, for a tab without a WebView, and once
        // loading reaches 100.
        progress.setVisibility(current().web == null || current().url.isEmpty()
                || current().web.getProgress() >= 100 ? View.INVISIBLE : View.VISIBLE);
    }

    void showHome() {
        new BrowserHome(this).show();
    }

    /**
     * The IPFS frontend's display form is used only when the tab holds a proof whose URL has the
     * same origin and path as the tab's URL; otherwise ipfsNames formats the address.
     */
    String displayTab(Tab tab) {
        return ipfsFrontend != null && tab.nativeIpfs && !tab.ipfsProof.isEmpty()
                && origin(tab.url).equals(origin(tab.ipfsProofUrl))
                && Uri.parse(tab.url).getPath().equals(Uri.parse(tab.ipfsProofUrl).getPath())
                ? ipfsFrontend.display(tab.url, tab.ipfsProof) : ipfsNames.display(tab.url);
    }

    /**
     * Chooses the URL persist writes: the tab URL for ordinary tabs, the original entry address
     * while a native IPFS tab is on the authentication transport, and IpfsFrontend.resolver output
     * otherwise.
     */
    String savedTabUrl(Tab tab) {
        if (!tab.nativeIpfs || ipfsFrontend == null) return tab.url;
        if (ipfsFrontend.authenticationTransport(tab.url)) return tab.nativeEntry;
        return ipfsFrontend.resolver(tab.url);
    }

    /**
     * Creates the tab's WebView once, configures settings, touch, page and chrome callbacks, then
     * either restores saved history or loads the tab URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void ensureWeb(Tab tab) {
        if (tab.web != null) return;
        WebView web = new WebView(this);
        tab.web = web;
        WebSettings settings = web.getSettings();
        // Scripts and DOM storage are on, file and content URL access is off, mixed content is
        // refused, and multiple windows are enabled so window.open reaches onCreateWindow, but
        // scripts cannot open windows without a gesture.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUserAgentString(settings.getUserAgentString()
                + " GARLARIXBrowser/0.1.60 GARLARIXBrowserAndroid/0.1.60"
                + " GARLARIXBrowserSuite/1 GARLARIXBrowserSuiteStatus/1");
        // Text zoom comes from the stored preference, 100 by default; preferences also applies a
        // new value to existing WebViews.
        settings.setTextZoom(store.prefs.getInt("zoom", 100));
        // Touching a pane that is not current focuses it; lifting a finger on the current page
        // records the time that consumeExternalGesture checks. Returning false leaves the touch to
        // the WebView.
        web.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && panes.contains(tab)
                    && tab != current()) selectPane(panes.indexOf(tab));
            if (event.getAction() == MotionEvent.ACTION_UP && tab == current())
                tab.externalGestureAt = SystemClock.elapsedRealtime();
            return false;
        });
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are set per WebView, so each new tab turns them off for itself.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Published static IPFS content is answered first, for every tab.
                if (staticIpfs != null) {
                    WebResourceResponse published = staticIpfs.intercept(request);
                    if (published != null) return published;
                }
                // Returning null lets the WebView fetch ordinary requests itself.
                if (!tab.nativeIpfs || ipfsFrontend == null) return null;
                // A main-frame request to the authentication transport marks single sign-on as
                // pending; onPageFinished later reloads once through completeIpfsSso.
                if (request.isForMainFrame() && ipfsFrontend.authenticationTransport(
                        request.getUrl().toString())) tab.ipfsSsoPending = true;
                // Callbacks carry the navigation token at request time and are dropped when
                // loadTab has started a newer load or the tab's WebView has been replaced.
                long token = tab.navigation;
                return ipfsFrontend.intercept(request, new IpfsFrontend.Listener() {
                    @Override public void verified(String url, String proof) {
                        uiHandler.post(() -> {
                            if (tab.navigation != token || tab.web != view) return;
                            tab.ipfsProof = proof; tab.ipfsProofUrl = url;
                            if (!proof.isEmpty()) tab.ipfsSsoPending = false;
                            if (tab == current()) refreshAddress();
                        });
                    }
                    // A redirect also requires the tab to be open; the tab URL is updated before
                    // loading so persist and refreshAddress see the new target.
                    @Override public void redirect(String from, String to) {
                        uiHandler.post(() -> {
                            if (tab.navigation != token || tab.web != view
                                    || !tabs.contains(tab)) return;
                            tab.url = to;
                            view.loadUrl(to);
                        });
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String link = request.getUrl().toString();
                if (request.isForMainFrame() && request.hasGesture() && tab == current())
                    tab.externalGestureAt = SystemClock.elapsedRealtime();
                // If the shortcut gesture is not consumed, the link falls through to the checks
                // below.
                if (LiveAppShortcut.matches(link) && consumeExternalGesture(tab,
                        request.isForMainFrame())) {
                    LiveAppShortcut.open(MainActivity.this);
                    return true;
                }
                if (SuiteCatalog.isLink(link)) {
                    if (consumeExternalGesture(tab, request.isForMainFrame()))
                        openSuite(link, SuiteStatus.trusted(view.getUrl()));
                    return true;
                }
                if (PlaiBoxActivity.isLink(link)) {
                    if (consumeExternalGesture(tab, request.isForMainFrame()))
                        startActivity(new Intent(MainActivity.this, PlaiBoxActivity.class));
                    return true;
                }
                // ipfs: and ipns: links, in any case, are rewritten to a gateway address; only
                // main-frame loads follow, and subframe loads are dropped.
                if (link.matches("(?i)^ip[fn]s:.*")) {
                    String target = UrlPolicy.ipfsGateway(link);
                    if (request.isForMainFrame() && !target.isEmpty()) loadTab(tab, target);
                    return true;
                }
                // Web URLs load in place; anything else is offered to another app only with a
                // fresh gesture.
                if (UrlPolicy.isWeb(link)) return false;
                if (consumeExternalGesture(tab, request.isForMainFrame())) external(link);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (UrlPolicy.isWeb(url)) {
                    tab.url = url;
                    if (tab == current()) {
                        cancelPermissions();
                        refreshAddress();
                    }
                    // A pane tab whose WebView is not attached, such as a script-opened window
                    // shown in split mode, is laid out again now that it has a URL.
                    if (view.getParent() == null && panes.contains(tab)) showSelected();
                    persist();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // When single sign-on finishes on a frontend page the URL is loaded again;
                // completeIpfsSso clears the flag, so this happens at most once, and the early
                // return skips the rest.
                if (completeIpfsSso(tab, url)) {
                    tab.url = url;
                    view.loadUrl(url);
                    return;
                }
                // On an official frontend page without a proof, registered service workers are
                // unregistered and the page reloaded if any existed; ipfsWorkerRetired limits this
                // to once per origin per tab so it cannot reload in a loop.
                if (tab.nativeIpfs && ipfsFrontend != null && ipfsFrontend.official(url)
                        && tab.ipfsProof.isEmpty()
                        && !tab.ipfsWorkerRetired.contains(origin(url))
                        && !ipfsFrontend.authenticationTransport(url)) {
                    tab.ipfsWorkerRetired.add(origin(url));
                    view.evaluateJavascript("navigator.serviceWorker&&navigator.serviceWorker.getRegistrations().then(async rows=>{if(rows.length){for(const row of rows)await row.unregister();location.reload();}})", null);
                }
                // Writes cookies to storage after each completed page.
                CookieManager.getInstance().flush();
                if (tab == current()) refreshAddress();
                persist();
                publishSuiteStatus();
                // Completion on the account host triggers an account check, posted so it runs
                // after this callback returns.
                if (url.startsWith("https://account.portal.example/"))
                    uiHandler.post(() -> cloud.checkAccount());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the current tab's main frame are reported; subresource and
                // background pane errors stay silent.
                if (request.isForMainFrame() && tab == current())
                    toast("페이지를 열지 못했습니다. 주소와 네트워크를 확인해 주세요.");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                    SslError error) {
                // Certificate errors always cancel the load; the user is given no way to proceed.
                handler.cancel();
                if (tab == current())
                    toast("사이트의 보안 인증서를 확인할 수 없어 연결을 중단했습니다.");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
                tab.web = null;
                if (tab == current()) {
                    toast("페이지가 종료되어 다시 불러옵니다.");
                    showSelected();
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A null title falls back to the URL; refreshAddress also updates the pane title
                // buttons.
                tab.title = title == null ? tab.url : title;
                refreshAddress();
                persist();
            }

            @Override
            public void onProgressChanged(WebView view, int value) {
                if (tab == current()) {
                    progress.setProgress(value);
                    refreshAddress();
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message message) {
                if (!userGesture || tabs.size() >= MAX_TABS) return false;
                Tab next = new Tab();
                next.nativeIpfs = tab.nativeIpfs;
                next.externalGestureAt = SystemClock.elapsedRealtime();
                tabs.add(next);
                ensureWeb(next);
                selected = tabs.size() - 1;
                showSelected();
                // With an empty URL, showSelected showed the home screen, so the new WebView is
                // put in the viewport directly; in split mode onPageStarted attaches it once the
                // popup starts loading.
                if (splitCount == 1) {
                    viewport.removeAllViews();
                    viewport.addView(next.web);
                    next.web.onResume();
                }
                ((WebView.WebViewTransport) message.obj).setWebView(next.web);
                message.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // A page closing its window closes the tab that owns it, if it is still open.
                int index = tabs.indexOf(tab);
                if (index >= 0) closeTab(index);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // Only the current tab may open a chooser; a callback still pending is answered
                // with null before it is replaced, and the page origin is stored for the check in
                // onActivityResult.
                if (view != current().web) return false;
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                fileView = view;
                fileOrigin = origin(view.getUrl());
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                ArrayList<String> acceptedTypes = new ArrayList<>();
                for (String acceptedType : params.getAcceptTypes())
                    if (acceptedType.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.*+-]+"))
                        acceptedTypes.add(acceptedType);
                if (!acceptedTypes.isEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        acceptedTypes.toArray(new String[0]));
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    // Request code 100 routes the result to onActivityResult; if no picker app
                    // exists the callback is answered with null at once.
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException error) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                    toast("파일 선택 앱을 찾을 수 없습니다.");
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The request is handled on the UI thread because askMedia shows dialogs and reads
                // current().
                runOnUiThread(() -> askMedia(web, request));
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // A cancel only clears state when it matches the request still pending.
                if (mediaRequest == request) {
                    mediaRequest = null;
                    mediaView = null;
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                askLocation(web, origin, callback);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                if (locationView == web) cancelPermissions();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view is shown at a time, and only for the current tab; other
                // requests are ended at once. addContentView places the view over the whole
                // activity.
                if (fullscreen != null || web != current().web) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreen = view;
                fullscreenCallback = callback;
                addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                hideFullscreen();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts from background panes are cancelled silently; the dialog is titled with
                // the page origin instead of page-supplied text, and returning true tells the
                // WebView the app has handled it.
                if (web != current().web) {
                    result.cancel();
                    return true;
                }
                new AlertDialog.Builder(MainActivity.this).setTitle(origin(url)).setMessage(message)
                        .setPositiveButton("확인", (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // The same rule as alerts: one of confirm or cancel answers the result, including
                // when the dialog is cancelled.
                if (web != current().web) {
                    result.cancel();
                    return true;
                }
                new AlertDialog.Builder(MainActivity.this).setTitle(origin(url)).setMessage(message)
                        .setPositiveButton("확인", (dialog, which) -> result.confirm())
                        .setNegativeButton("취소", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }
        });
        // Downloads go to the download panel with a file name guessed from the URL, the
        // Content-Disposition header and the MIME type.
        web.setDownloadListener((url, agent, disposition, mime, length) ->
                downloadPanel.confirm(url, URLUtil.guessFileName(url, disposition, mime), mime));
        // Saved history is restored only when the frontend is available and the URL is not a
        // native IPFS target; a successful restoreState returns non-null and the bundle is
        // dropped. Otherwise a non-empty URL is loaded through loadTab.
        if (tab.saved != null && ipfsFrontend != null
                && ipfsFrontend.target(tab.url) == null && web.restoreState(tab.saved) != null)
            tab.saved = null;
        else if (!tab.url.isEmpty()) loadTab(tab, tab.url);
    }

    /**
     * Returns true once, when sign-on is pending and the page is an official frontend page other
     * than the authentication transport; clearing the flag prevents a second reload.
     */
    boolean completeIpfsSso(Tab tab, String url) {
        if (!tab.nativeIpfs || !tab.ipfsSsoPending || ipfsFrontend == null
                || !ipfsFrontend.official(url) || ipfsFrontend.authenticationTransport(url))
            return false;
        tab.ipfsSsoPending = false;
        return true;
    }

    /**
     * Starts a load: the new token invalidates callbacks from earlier loads, and the sign-on and
     * proof state is reset. The caller must have created tab.web.
     */
    void loadTab(Tab tab, String url) {
        long token = tab.navigation + 1;
        tab.navigation = token;
        tab.ipfsSsoPending = false;
        String nativeTarget = ipfsFrontend == null ? null : ipfsFrontend.target(url);
        tab.nativeIpfs = nativeTarget != null;
        tab.ipfsProof = ""; tab.ipfsProofUrl = "";
        // A URL the frontend maps to a native target loads at once, remembering the typed address
        // as nativeEntry for savedTabUrl.
        if (nativeTarget != null) {
            tab.nativeEntry = url; tab.url = nativeTarget; tab.web.loadUrl(nativeTarget); refreshAddress(); return;
        }
        // Other addresses go through asynchronous name resolution; the result is dropped if the
        // activity is ending, the tab closed, a newer load began or the WebView was lost, and an
        // empty result shows a toast.
        ipfsNames.resolve(url, target -> {
            if (isDestroyed() || isFinishing() || !tabs.contains(tab)
                    || tab.navigation != token || tab.web == null) return;
            if (target.isEmpty()) {
                toast("IPFS 주소를 확인해 주세요.");
                return;
            }
            tab.url = target;
            tab.web.loadUrl(target);
            refreshAddress();
        });
    }

    /**
     * Handles address bar input: a shortcut match opens the app shortcut; otherwise
     * UrlPolicy.resolve turns the text into a URL, using the stored search engine id for non-URL
     * text.
     */
    void navigate(String input) {
        if (LiveAppShortcut.matches(input)) {
            LiveAppShortcut.open(MainActivity.this);
            return;
        }
        String url = UrlPolicy.resolve(input,
                store.prefs.getString("searchEngine", "google"));
        if (url.isEmpty()) {
            toast("웹 주소 또는 검색어를 입력해 주세요.");
            return;
        }
        root.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(address.getWindowToken(), 0);
        Tab tab = current();
        // A new WebView loads tab.url inside ensureWeb, so only an existing WebView needs the
        // explicit loadTab, which avoids loading twice.
        boolean existed = tab.web != null;
        tab.url = url;
        ensureWeb(tab);
        if (existed) loadTab(tab, url);
        showSelected();
    }

    /**
     * Returns the current tab to the home screen by destroying its WebView, which also discards
     * its history.
     */
    void home() {
        hideFullscreen();
        Tab tab = current();
        if (tab.web != null) {
            tab.web.stopLoading();
            tab.web.destroy();
            tab.web = null;
        }
        tab.url = "";
        tab.title = "새 탭";
        address.clearFocus();
        showSelected();
    }

    /**
     * Appends an empty tab and makes it current, or shows a toast when MAX_TABS tabs are open.
     */
    void newTab() {
        if (tabs.size() >= MAX_TABS) {
            toast("탭은 최대 " + MAX_TABS + "개까지 열 수 있습니다.");
            return;
        }
        tabs.add(new Tab());
        selected = tabs.size() - 1;
        address.clearFocus();
        showSelected();
    }

    /**
     * Closes one tab. The current tab and the closing tab's pane slot are captured before removal
     * because removal shifts indexes in both lists.
     */
    void closeTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        hideFullscreen();
        cancelPermissions();
        Tab active = current();
        Tab closing = tabs.get(index);
        int slot = panes.indexOf(closing);
        // A file chooser opened by the closing page is answered with null so its callback is not
        // left pending.
        if (fileView == closing.web && fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
            fileView = null;
        }
        panes.remove(closing);
        tabs.remove(index);
        // The WebView is detached, stopped and destroyed before it is dropped.
        if (closing.web != null) {
            if (closing.web.getParent() != null)
                ((ViewGroup) closing.web.getParent()).removeView(closing.web);
            closing.web.stopLoading();
            closing.web.destroy();
            closing.web = null;
        }
        // Closing the last tab leaves a fresh empty one, keeping tabs non-empty.
        if (tabs.isEmpty()) tabs.add(new Tab());
        // If the closed tab was current, the pane in the same slot takes over, else the tab now at
        // the same index; in single mode with tabs [A, B, C], closing B makes C current.
        if (active == closing) active = !panes.isEmpty()
                ? panes.get(Math.min(Math.max(0, slot), panes.size() - 1))
                : tabs.get(Math.min(index, tabs.size() - 1));
        selected = tabs.indexOf(active);
        // A closed pane tab shrinks the split: one pane left becomes a single view and two become
        // a 2-split, while three or more keep the count.
        if (slot >= 0 && panes.size() <= 2)
            splitCount = panes.size() > 1 ? 2 : 1;
        address.clearFocus();
        showSelected();
    }

    /**
     * Lists the tabs in a dialog; it is created before the rows so their buttons can dismiss it,
     * and each row's captured index stays valid because the dialog closes before any change.
     */
    void tabList() {
        LinearLayout list = column();
        list.setPadding(dp(12), dp(8), dp(12), dp(8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("열린 탭 · " + tabs.size() + "/" + MAX_TABS).setView(scroll)
                .setPositiveButton("새 탭", (x, y) -> newTab()).setNegativeButton("닫기", null).create();
        for (int i = 0; i < tabs.size(); i++) {
            int index = i;
            Tab tab = tabs.get(i);
            LinearLayout row = new LinearLayout(this);
            Button choose = button((i == selected ? "● " : "") + tab.title, "탭 선택 " + tab.title, () -> {
                selected = index;
                address.clearFocus();
                dialog.dismiss();
                showSelected();
            });
            choose.setTextColor(0xff293915);
            choose.setMaxLines(2);
            row.addView(choose, new LinearLayout.LayoutParams(0, dp(64), 1));
            // After a close the list is reopened so it shows the new tabs and indexes.
            Button close = button("×", "탭 닫기 " + tab.title, () -> {
                dialog.dismiss();
                closeTab(index);
                tabList();
            });
            close.setTextColor(0xff293915);
            row.addView(close, new LinearLayout.LayoutParams(dp(48), dp(64)));
            list.addView(row);
        }
        dialog.show();
    }

    /**
     * Bookmarks only web pages: after a folder under "my-sites" is picked, an editor opens
     * prefilled with the page title and URL.
     */
    void saveBookmark() {
        Tab tab = current();
        if (!UrlPolicy.isWeb(tab.url)) {
            toast("웹페이지를 연 뒤 저장해 주세요.");
            return;
        }
        CategoryPanel.pickFolder(this, library, "my-sites", id -> {
            CategoryPanel panel = new CategoryPanel(this);
            panel.folder = id; panel.editor(null, "link", tab.title, tab.url);
        });
    }

    void categories() { new CategoryPanel(this).open(); }
    /**
     * Redraws the open category panels and notifies the cloud sync that library data changed.
     */
    void libraryChanged() { refreshCategories(); cloud.changed(); }

    /**
     * The label may not exist yet before buildChrome, hence the null check; category panels are
     * redrawn either way.
     */
    void refreshAccountLabel() {
        if (accountLabel != null) {
            accountLabel.setText(" " + cloud.accountLabel());
            accountLabel.setContentDescription("현재 계정: " + cloud.accountLabel());
        }
        refreshCategories();
    }

    void cloudMenu() {
        // Item 0 opens the account page, 1 runs a sync, and 2 and 3 each ask for confirmation
        // before calling cloud.run with one of its two flags set.
        new AlertDialog.Builder(this).setTitle(cloud.accountLabel())
                .setItems(new String[]{"PLAI FOR 계정 확인", "폴더·사이트·테마 동기화",
                        "PC 탭 불러오기", "모바일 탭을 PC에 보내기"}, (d, w) -> {
                    if (w == 0) cloud.link.openPlaifor();
                    if (w == 1) cloud.run(false, false);
                    if (w == 2) new AlertDialog.Builder(this).setTitle("PC 탭을 불러올까요?")
                            .setMessage("온라인에 저장된 PC 첫 번째 창의 탭과 분할을 이 화면에 불러옵니다. 현재 페이지의 작성 중 내용은 저장되지 않습니다.")
                            .setNegativeButton("취소", null)
                            .setPositiveButton("불러오기", (x, n) -> cloud.run(true, false)).show();
                    if (w == 3) new AlertDialog.Builder(this).setTitle("모바일 탭을 보낼까요?")
                            .setMessage("온라인 첫 번째 창의 탭 배치를 모바일 배치로 바꿉니다. PC에서는 ‘탭 불러오기’로 적용할 수 있습니다. 다른 PC 창 배치는 유지합니다.")
                            .setNegativeButton("취소", null)
                            .setPositiveButton("보내기", (x, n) -> cloud.run(false, true)).show();
                }).show();
    }

    void downloads() { downloadPanel.open(); }
    void refreshDownloads() { if (downloadPanel != null) downloadPanel.refresh(); }

    /**
     * The switch cases follow the positions of the options array, so inserting an option means
     * renumbering every case after it.
     */
    void menu() {
        String[] options = {"새 탭", "새로고침", "앞으로", "즐겨찾기 저장", "페이지 공유",
                "컬러 테마", "PLAI FOR 계정 확인", "다운로드 목록", "기본 브라우저 설정",
                "앱 정보", "브라우저 설정", "사이트 권한", "PC와 동기화", "업데이트 확인",
                "페이지에서 찾기", "새 탭 홈", "GarlaRix 박스", "현재 연결 정보"};
        new AlertDialog.Builder(this).setTitle("PLAI BROWSER").setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: newTab(); break;
                case 1: if (current().web != null) current().web.reload(); break;
                case 2: if (current().web != null && current().web.canGoForward()) current().web.goForward(); break;
                case 3: saveBookmark(); break;
                // PageShare returns null for pages that cannot be shared, which shows a toast
                // instead of the chooser.
                case 4: Tab tab = current(); Intent share = PageShare.intent(
                        tab.url, displayTab(tab), tab.title);
                    if (share == null) toast("공유할 웹페이지를 먼저 열어 주세요.");
                    else startActivity(Intent.createChooser(share, "페이지 공유")); break;
                // Theme changes are saved, then buildChrome rebuilds the whole UI in the new
                // colors.
                case 5: new AlertDialog.Builder(this).setTitle("컬러 테마").setSingleChoiceItems(THEME_NAMES,
                            theme, (x, n) -> {theme = n; store.prefs.edit().putInt("theme", theme).apply(); x.dismiss(); buildChrome();})
                            .setNegativeButton("닫기", null).show(); break;
                case 6: cloud.link.openPlaifor(); break;
                case 7: downloads(); break;
                // Asks the system to make this app the default browser under request code 102; any
                // exception from the request shows a toast pointing to the system settings.
                case 8: try {
                            startActivityForResult(getSystemService(RoleManager.class)
                                    .createRequestRoleIntent(RoleManager.ROLE_BROWSER), 102);
                        } catch (Exception failed) {
                            toast("휴대폰 설정에서 기본 브라우저를 선택해 주세요.");
                        } break;
                case 9: new AlertDialog.Builder(this).setTitle("PLAI BROWSER 0.1.60")
                            .setMessage("PC 0.1.25 기준 모바일 미리보기\n\n24개 탭 · 1/2/4 화면 · 폴더 카테고리 · 추천 사이트 · 우리동네 · 6가지 테마\n\n새 APK는 확인 후 다운로드할 수 있습니다. 설치는 Android에서 직접 확인해 주세요. 웹 알림은 지원하지 않습니다. Android System WebView를 사용하므로 일부 사이트의 동작은 PC와 다를 수 있습니다.")
                            .setPositiveButton("확인", null).show(); break;
                case 10: preferences(); break;
                case 11: siteSettings(); break;
                case 12: cloudMenu(); break;
                case 13: updates.check(true); break;
                case 14: findInPage(); break;
                case 15: home(); break;
                case 16: startActivity(new Intent(this, PlaiBoxActivity.class)); break;
                // Shows the display address next to the real URL, and the proof CID when one is
                // held.
                case 17: new AlertDialog.Builder(this).setTitle("현재 연결 정보")
                            .setMessage(displayTab(current()) + "\n\n"
                                    + (current().ipfsProof.isEmpty() ? "실제 연결: " : "IPFS 화면 검증 완료\nCID: " + current().ipfsProof + "\n계정·실시간 데이터: ")
                                    + current().url)
                            .setPositiveButton("닫기", null).show(); break;
            }
        }).show();
    }

    /**
     * Settings dialog; each single-choice list is checked at the stored value, and an unknown
     * stored value gives index -1, so nothing is checked.
     */
    void preferences() {
        String[] engines = {"Google", "네이버", "Bing", "DuckDuckGo"};
        String[] engineIds = {"google", "naver", "bing", "duckduckgo"};
        String[] starts = {"GARLARIX SEARCH", "이전 탭과 분할 복원", "새 탭 추가", "홈페이지 추가"};
        // These ids are the modes that applyStartup reads.
        String[] startIds = {"search", "restore", "new-tab", "homepage"};
        new AlertDialog.Builder(this).setTitle("브라우저 설정").setItems(new String[]{
                "검색엔진", "시작 화면", "홈페이지 주소", "웹페이지 글자 크기", "테마"}, (d, w) -> {
            if (w == 0) new AlertDialog.Builder(this).setTitle("검색엔진")
                    .setSingleChoiceItems(engines, Arrays.asList(engineIds).indexOf(store.prefs.getString("searchEngine", "google")), (x, n) -> {
                        store.prefs.edit().putString("searchEngine", engineIds[n]).apply(); x.dismiss();
                    }).show();
            if (w == 1) new AlertDialog.Builder(this).setTitle("시작 화면")
                    .setSingleChoiceItems(starts, Arrays.asList(startIds).indexOf(store.prefs.getString("startup", "search")), (x, n) -> {
                        store.prefs.edit().putString("startup", startIds[n]).apply(); x.dismiss();
                    }).show();
            if (w == 2) {
                EditText input = new EditText(this);
                input.setSingleLine();
                input.setText(store.prefs.getString("homepage", SEARCH_HOME));
                AlertDialog edit = new AlertDialog.Builder(this).setTitle("홈페이지").setView(input)
                        .setNegativeButton("취소", null).setPositiveButton("저장", null).create();
                // The positive button's listener is replaced after show so that invalid input
                // keeps the dialog open; only a URL accepted by UrlPolicy.website is stored.
                edit.setOnShowListener(x -> edit.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String url = UrlPolicy.website(input.getText().toString());
                    if (url.isEmpty()) { toast("웹 주소를 확인해 주세요."); return; }
                    store.prefs.edit().putString("homepage", url).apply(); edit.dismiss();
                }));
                edit.show();
            }
            if (w == 3) {
                String[] sizes = {"50%", "75%", "90%", "100%", "110%", "125%", "150%", "175%", "200%"};
                new AlertDialog.Builder(this).setTitle("웹페이지 글자 크기")
                        .setItems(sizes, (x, n) -> {
                            // The zoom levels line up with the size labels above; the choice is
                            // stored for new WebViews and applied now to existing ones.
                            int[] zoomLevels = {50, 75, 90, 100, 110, 125, 150, 175, 200};
                            store.prefs.edit().putInt("zoom", zoomLevels[n]).apply();
                            for (Tab t : tabs) if (t.web != null) t.web.getSettings().setTextZoom(zoomLevels[n]);
                        }).show();
            }
            if (w == 4) new AlertDialog.Builder(this).setTitle("컬러 테마").setSingleChoiceItems(THEME_NAMES, theme, (x, n) -> {
                theme = n; store.prefs.edit().putInt("theme", theme).apply(); x.dismiss(); buildChrome();
            }).show();
        }).show();
    }

    /**
     * Find in the current page: every text change restarts the search, and the find listener shows
     * the zero-based match index plus one over the total, e.g. "3 / 7".
     */
    void findInPage() {
        WebView web = current().web;
        if (web == null) { toast("웹페이지를 먼저 열어 주세요."); return; }
        LinearLayout box = column();
        box.setPadding(dp(16), 0, dp(16), 0);
        EditText query = new EditText(this);
        query.setSingleLine();
        query.setHint("찾을 단어");
        box.addView(query);
        TextView count = text("검색어를 입력해 주세요.", 14, 0xff293915);
        box.addView(count);
        web.setFindListener((index, total, done) -> {
            if (done) count.setText(total == 0 ? "일치하는 내용이 없습니다." : (index + 1) + " / " + total);
        });
        query.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                web.findAllAsync(s.toString());
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("페이지에서 찾기")
                .setView(box).setPositiveButton("다음", null).setNeutralButton("이전", null)
                .setNegativeButton("닫기", null).create();
        // Next and previous are rebound after show so pressing them does not close the dialog.
        dialog.setOnShowListener(x -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> web.findNext(true));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> web.findNext(false));
        });
        // Dismissing clears the highlights and detaches the listener so a later search does not
        // update this closed dialog.
        dialog.setOnDismissListener(x -> {web.clearMatches(); web.setFindListener(null);});
        dialog.show();
    }

    String permissionMode(String source, String key) {
        return store.prefs.getString("site:" + origin(source) + ":" + key, "ask");
    }

    /**
     * Per-site permission editor, limited to HTTPS pages; item 3 removes all three stored modes
     * for the origin.
     */
    void siteSettings() {
        if (!current().url.startsWith("https://")) { toast("HTTPS 웹페이지를 먼저 열어 주세요."); return; }
        String source = origin(current().url);
        String[] keys = {"camera", "microphone", "location"};
        String[] labels = {"카메라", "마이크", "위치"};
        String[] values = {"ask", "allow", "block"};
        String[] names = {"물어보기", "허용", "차단"};
        new AlertDialog.Builder(this).setTitle(source).setItems(new String[]{
                "카메라", "마이크", "위치", "이 사이트 권한 초기화"}, (d, w) -> {
            if (w == 3) new AlertDialog.Builder(this).setTitle("사이트 권한을 초기화할까요?").setMessage(source)
                    .setNegativeButton("취소", null).setPositiveButton("초기화", (x, n) -> {
                        for (String k : keys) store.prefs.edit().remove("site:" + source + ":" + k).apply();
                        // After any change, pages from that origin are reloaded so their next
                        // request sees the new mode.
                        reloadOrigin(source);
                    }).show();
            else new AlertDialog.Builder(this).setTitle(labels[w])
                    .setSingleChoiceItems(names, Arrays.asList(values).indexOf(permissionMode(source, keys[w])), (x, n) -> {
                        store.prefs.edit().putString("site:" + source + ":" + keys[w], values[n]).apply();
                        x.dismiss(); reloadOrigin(source);
                    }).setNegativeButton("취소", null).show();
        }).show();
    }

    /**
     * Denies pending prompts, then reloads every open tab whose URL has the given origin.
     */
    void reloadOrigin(String source) {
        cancelPermissions();
        for (Tab t : tabs) if (t.web != null && source.equals(origin(t.url))) t.web.reload();
    }

    static String origin(String url) {
        try {
            Uri value = Uri.parse(url);
            int port = value.getPort();
            return value.getScheme() + "://" + value.getHost() + (port == -1 ? "" : ":" + port);
        } catch (Exception error) { return ""; }
    }

    /**
     * A request counts only if it comes from the current tab's WebView, its origin matches the
     * loaded page, and it uses HTTPS.
     */
    boolean samePage(WebView view, String requestedOrigin) {
        return view != null && view == current().web && origin(view.getUrl()).equals(origin(requestedOrigin))
                && requestedOrigin.startsWith("https://");
    }

    /**
     * Handles camera and microphone requests, first denying any older pending request.
     */
    void askMedia(WebView web, PermissionRequest request) {
        cancelPermissions();
        String source = request.getOrigin().toString();
        if (!samePage(web, source)) { request.deny(); return; }
        ArrayList<String> permissions = new ArrayList<>();
        boolean granted = true;
        // Any resource other than camera or microphone, or any one set to "block", denies the
        // whole request; granted stays true only if every resource is "allow".
        for (String resource : request.getResources()) {
            String key;
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA); key = "camera";
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO); key = "microphone";
            } else { request.deny(); return; }
            String mode = permissionMode(source, key);
            if ("block".equals(mode)) { request.deny(); return; }
            granted &= "allow".equals(mode);
        }
        // The request is held until the prompt or the system permission result answers it.
        mediaRequest = request; mediaView = web; mediaOrigin = source;
        // When all resources are allowed for the site, the system permission request runs without
        // the site prompt; e.g. camera "allow" with microphone "ask" still shows the prompt.
        if (granted && !permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[0]), 101);
            return;
        }
        new AlertDialog.Builder(this).setTitle("사이트 장치 권한")
                .setMessage(source + "\n\n"
                        + (permissions.contains(Manifest.permission.CAMERA) ? "카메라 " : "")
                        + (permissions.contains(Manifest.permission.RECORD_AUDIO) ? "마이크 " : "")
                        + "사용을 허용할까요?")
                .setNegativeButton("차단", (d, w) -> cancelPermissions())
                .setOnCancelListener(d -> cancelPermissions())
                .setPositiveButton("허용", (d, w) -> {
                    // The positive button checks again that this request is still pending and the
                    // same page is showing, because the tab may have changed while the dialog was
                    // open.
                    if (mediaRequest != request || !samePage(web, source)) {
                        cancelPermissions();
                        return;
                    }
                    requestPermissions(permissions.toArray(new String[0]), 101);
                }).show();
    }

    /**
     * Location prompts follow the same flow as askMedia: blocked or foreign requests are refused
     * at once, "allow" goes straight to the system request under code 103, and "ask" shows a
     * prompt.
     */
    void askLocation(WebView web, String source, GeolocationPermissions.Callback callback) {
        cancelPermissions();
        if (!samePage(web, source)) {
            callback.invoke(source, false, false);
            return;
        }
        String mode = permissionMode(source, "location");
        if ("block".equals(mode)) {
            callback.invoke(source, false, false);
            return;
        }
        locationCallback = callback;
        locationOrigin = source;
        locationView = web;
        if ("allow".equals(mode)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 103);
            return;
        }
        new AlertDialog.Builder(this).setTitle("사이트 위치 권한")
                .setMessage(source + "\n\n현재 위치 사용을 허용할까요?")
                .setNegativeButton("차단", (d, w) -> cancelPermissions())
                .setOnCancelListener(d -> cancelPermissions())
                .setPositiveButton("허용", (d, w) -> {
                    if (locationCallback != callback || !samePage(web, source)) {
                        cancelPermissions();
                        return;
                    }
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 103);
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Media is granted only if at least one result arrived, every result is granted and the
        // same page is still showing; then all requested resources are granted.
        if (code == 101 && mediaRequest != null) {
            PermissionRequest request = mediaRequest;
            boolean granted = results.length > 0 && samePage(mediaView, mediaOrigin);
            for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
            mediaRequest = null;
            mediaView = null;
            if (granted) request.grant(request.getResources());
            else request.deny();
        }
        // Location is granted if either fine or coarse location is held and the page is unchanged;
        // the final false tells WebView not to remember the decision.
        if (code == 103 && locationCallback != null) {
            boolean granted = samePage(locationView, locationOrigin) && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);
            locationCallback.invoke(locationOrigin, granted, false);
            locationCallback = null; locationView = null;
        }
    }

    /**
     * Answers every pending permission request negatively and clears it, so no WebView waits on a
     * prompt that will not come back.
     */
    void cancelPermissions() {
        if (mediaRequest != null) {
            mediaRequest.deny();
            mediaRequest = null;
            mediaView = null;
        }
        if (locationCallback != null) {
            locationCallback.invoke(locationOrigin, false, false);
            locationCallback = null; locationView = null;
        }
    }

    /**
     * A gesture works as a one-shot token valid for 15 seconds on the current tab's main frame; a
     * tap at 1000 ms and a request at 3000 ms gives age 2000, consumed once, and a second request
     * fails.
     */
    boolean consumeExternalGesture(Tab tab, boolean mainFrame) {
        long age = SystemClock.elapsedRealtime() - tab.externalGestureAt;
        if (!mainFrame || tab != current() || tab.externalGestureAt < 0
                || age < 0 || age > 15000) return false;
        tab.externalGestureAt = -1;
        return true;
    }

    static String marketFallback(Uri uri) {
        if (!"market".equals(uri.getScheme()) || !"details".equals(uri.getHost())) return null;
        String id = uri.getQueryParameter("id");
        return id != null && id.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
                ? "https://play.google.com/store/apps/details?id="
                        + Uri.encode(id) : null;
    }

    /**
     * Opens a non-web link in another app after confirmation; only the tel, mailto, sms, geo and
     * market schemes are offered, and market only with a valid id.
     */
    void external(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String fallback = marketFallback(uri);
        if (!Arrays.asList("tel", "mailto", "sms", "geo", "market").contains(scheme)
                || ("market".equals(scheme) && fallback == null)) {
            toast("지원하지 않는 앱 링크입니다.");
            return;
        }
        Tab source = current();
        new AlertDialog.Builder(this)
                .setTitle(fallback != null ? "Google Play에서 앱 설치" : "다른 앱에서 열까요?")
                .setMessage(fallback != null
                        ? "앱스토어에서 설치를 계속합니다." : url)
                .setNegativeButton("취소", null)
                .setPositiveButton("열기", (d, w) -> {
                    // The link is dropped if the user switched tabs or closed the source tab while
                    // the dialog was open.
                    if (source != current() || !tabs.contains(source)) return;
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri)
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (ActivityNotFoundException error) {
                        // With no app for a market link, its web store page opens in the browser
                        // instead.
                        if (fallback != null) navigate(fallback);
                        else toast("연결할 앱이 없습니다.");
                    }
                }).show();
    }

    /**
     * Every result is forwarded to the download panel; only request code 100 with a pending
     * callback continues.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (downloadPanel != null) downloadPanel.activityResult(request);
        if (request != 100 || fileCallback == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        if (result == RESULT_OK && data != null) {
            // Multi-select results arrive in ClipData and single ones in getData; only content:
            // URIs are kept.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();
                    if (uri != null && "content".equals(uri.getScheme())) uris.add(uri);
                }
            } else if (data.getData() != null && "content".equals(data.getData().getScheme()))
                uris.add(data.getData());
        }
        // Files go back only if the requesting WebView is still current and on the same origin as
        // when the chooser opened; otherwise the page gets null. The callback is cleared either
        // way.
        boolean valid = fileView != null && fileView == current().web
                && fileOrigin.equals(origin(fileView.getUrl()));
        fileCallback.onReceiveValue(valid && !uris.isEmpty() ? uris.toArray(new Uri[0]) : null);
        fileCallback = null;
        fileView = null;
    }

    /**
     * Removes the fullscreen view from its parent and tells the page it was hidden; nothing
     * happens when none is shown.
     */
    void hideFullscreen() {
        if (fullscreen != null) {
            ((ViewGroup) fullscreen.getParent()).removeView(fullscreen);
            fullscreen = null;
            if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
            fullscreenCallback = null;
        }
    }

    /**
     * Back steps in order: leave fullscreen, go back in history, return a page to the home screen,
     * close an empty tab when others remain, and otherwise leave the activity.
     */
    void back() {
        if (fullscreen != null) {
            hideFullscreen();
            return;
        }
        Tab tab = current();
        if (tab.web != null && tab.web.canGoBack()) tab.web.goBack();
        else if (!tab.url.isEmpty()) home();
        else if (tabs.size() > 1) closeTab(selected);
        else super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Saves the tab URLs and titles first; if that write fails, pane indexes and prefs are left as
     * they were so they stay consistent with the stored tab list. Exceptions are ignored.
     */
    void persist() {
        if (store == null || tabs.isEmpty()) return;
        JSONArray data = new JSONArray();
        try {
            for (Tab tab : tabs) data.put(new JSONObject()
                    .put("url", savedTabUrl(tab))
                    .put("title", tab.title));
            if (!store.write("tabs", data)) return;
            JSONArray indexes = new JSONArray();
            // Pane slots are saved as tab positions, which onCreate maps back to tabs.
            for (Tab tab : panes) indexes.put(tabs.indexOf(tab));
            store.write("paneIndexes", indexes);
            store.prefs.edit().putInt("selected", selected)
                    .putInt("splitCount", splitCount).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the status script only in on-screen panes whose URL SuiteStatus.trusted accepts;
     * downloadTick, onPageFinished and onResume call it.
     */
    void publishSuiteStatus() {
        for (Tab tab : panes)
            if (tab.web != null && SuiteStatus.trusted(tab.web.getUrl()))
                tab.web.evaluateJavascript(SuiteStatus.script(this), null);
    }

    void openSuite(String link) { openSuite(link, false); }

    void openSuite(String link, boolean autoStart) {
        try {
            // The selection result is unused; if parsing the link throws, the install screen is
            // not started and a toast is shown.
            SuiteCatalog.selection(link);
            startActivity(new Intent(this,
                    SuiteInstallActivity.class)
                    .putExtra("selection", link)
                    .putExtra("autoStart", autoStart));
        } catch (Exception error) {
            toast("설치할 앱 목록을 확인해 주세요.");
        }
    }

    ArrayList<String> bootstrapSelection() {
        return SuiteBootstrap.read(this);
    }

    /**
     * Handles launch and new intents in order: the update-check flag is consumed and removed so
     * handling the intent again does not repeat it, then suite resumption, bootstrap and suite
     * links are tried before a web link opens in a new tab.
     */
    void handleIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("checkBrowserUpdate", false)) {
            updates.force = true;
            intent.removeExtra("checkBrowserUpdate");
        }
        if (AppUpdates.resumeSuite(this, intent)) return;
        if (SuiteBootstrap.open(this, intent, bootstrapSelection())) return;
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && SuiteCatalog.isLink(intent.getDataString())) {
            openSuite(intent.getDataString());
            return;
        }
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null || !UrlPolicy.isWeb(intent.getDataString())) return;
        // The cap is checked here because newTab only shows a toast when full, and navigate would
        // then replace the current tab's page.
        if (tabs.size() >= MAX_TABS) {
            toast("탭이 가득 찼습니다. 탭을 닫은 뒤 링크를 다시 열어 주세요.");
            return;
        }
        newTab();
        navigate(intent.getDataString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeping the newest intent makes later getIntent calls see it.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        persist();
        // Each bundle is keyed by tab position so onCreate matches it with the tab saved at the
        // same index.
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            if (tab.web != null) {
                Bundle webState = new Bundle();
                tab.web.saveState(webState);
                state.putBundle("web-" + i, webState);
            }
        }
        super.onSaveInstanceState(state);
    }

    /**
     * Stops the poll, saves the tabs, writes cookies to storage and pauses every WebView while the
     * activity is in the background.
     */
    @Override
    protected void onPause() {
        if (cloud != null) cloud.pause();
        if (downloadPanel != null) downloadPanel.pause();
        if (updates != null) updates.pause();
        uiHandler.removeCallbacks(downloadTick);
        persist();
        CookieManager.getInstance().flush();
        for (Tab tab : tabs) if (tab.web != null) tab.web.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cloud != null) cloud.start();
        if (downloadPanel != null) downloadPanel.resume();
        // Only on-screen WebViews resume; hidden tabs stay paused until showSelected attaches
        // them.
        for (Tab tab : panes) if (tab.web != null) tab.web.onResume();
        // Removing before posting ensures only one downloadTick is scheduled.
        uiHandler.removeCallbacks(downloadTick);
        uiHandler.postDelayed(downloadTick, 1500);
        publishSuiteStatus();
        if (updates != null) updates.schedule();
    }

    /**
     * Closes the helper services, answers any pending permission and file requests with a refusal,
     * leaves fullscreen and destroys every WebView.
     */
    @Override
    protected void onDestroy() {
        if (ipfsNames != null) ipfsNames.close();
        mall.close();
        if (updates != null) updates.close();
        if (downloadPanel != null) downloadPanel.close();
        if (cloud != null) cloud.close();
        cancelPermissions();
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        hideFullscreen();
        for (Tab tab : tabs) if (tab.web != null) tab.web.destroy();
        super.onDestroy();
    }

    /**
     * One browser tab. An empty url means the home screen; web is created lazily and may be null.
     */
    static final class Tab {
        String url = "", title = "새 탭";
        WebView web;
        Bundle saved;
        /**
         * externalGestureAt is -1 when no gesture is pending; navigation is the token that loadTab
         * increments.
         */
        long externalGestureAt = -1, navigation;
        /**
         * These fields are volatile because shouldInterceptRequest reads and writes some of them
         * on a WebView background thread.
         */
        volatile boolean ipfsSsoPending, nativeIpfs;
        volatile String ipfsProof = "", ipfsProofUrl = "", nativeEntry = "";
        /**
         * Origins whose service workers onPageFinished has already unregistered for this tab.
         */
        final Set<String> ipfsWorkerRetired = new HashSet<>();
    }
}
