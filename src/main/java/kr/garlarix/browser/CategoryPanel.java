/*
 * Shows a dialog for browsing a tree of folders and site links kept in BrowserLibrary, one folder
 * level at a time, with a search that also looks inside nested folders. open builds the dialog and
 * registers the panel with the activity. render rebuilds the list from the current folder and
 * query, and it runs again after every navigation, add, edit, move or delete. The folder field and
 * the history stack together track where the user is: enter pushes the old folder, and the back
 * row pops it. Long-pressing a row opens options, which leads to editor, pickFolder or a delete
 * confirmation; each of these calls render and activity.libraryChanged on success.
 */
package kr.garlarix.browser;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CategoryPanel {
    /**
     * Callback that receives the id of the folder picked in pickFolder; the empty string stands
     * for the top level.
     */
    interface FolderChoice { void choose(String folder); }
    final MainActivity activity;
    final BrowserLibrary library;
    AlertDialog dialog;
    /**
     * Id of the folder being shown; the empty string means the top level, which has no node to
     * look up.
     */
    String folder = "";
    /**
     * Stack of previously shown folder ids; render clears it whenever it falls back to the top
     * level.
     */
    final ArrayList<String> history = new ArrayList<>();
    LinearLayout body;
    EditText search;
    TextView syncState;
    Button syncButton;

    CategoryPanel(MainActivity activity) { this.activity = activity; library = activity.library; }

    void open() {
        activity.cloud.checkAccount(true);
        LinearLayout column = activity.column();
        column.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        syncState = activity.text(activity.cloud.syncLabel(), 12, 0xff444444);
        header.addView(syncState, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        syncButton = activity.button("동기화", "사이트 다시 동기화", () -> activity.cloud.run(false, false));
        header.addView(syncButton);
        column.addView(header);
        search = new EditText(activity); search.setSingleLine(); search.setHint("카테고리 · 사이트 검색");
        search.setTextSize(16); column.addView(search); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((view, id, event) -> {
            render(); return true;
        });
        ScrollView scroll = new ScrollView(activity); body = activity.column(); scroll.addView(body);
        // The list height is the screen height in dp minus 220, clamped to 120..380 dp; for
        // example, 800 dp gives 580, which becomes 380, and 300 dp gives 80, which becomes 120.
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(Math.max(120,
                Math.min(380, activity.getResources().getConfiguration().screenHeightDp - 220)))));
        // The Add and Search buttons get null listeners here and are wired in the show listener
        // instead, so that pressing them does not close the dialog; getButton only returns the
        // buttons once the dialog is shown.
        dialog = activity.privateDialogBuilder()
                .setTitle("카테고리").setView(column)
                .setPositiveButton("추가", null).setNeutralButton("검색", null)
                .setNegativeButton("닫기", null).create();
        activity.categoryPanels.add(this);
        // Dismissing the dialog unregisters it from both activity lists, so the activity no longer
        // refers to a closed panel.
        dialog.setOnDismissListener(ignored -> { activity.privateDialogs.remove(dialog); activity.categoryPanels.remove(this); });
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(value -> addMenu());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(value -> render());
        });
        // render must come after show because it reads the dialog's positive button.
        dialog.show(); render();
    }

    /**
     * Pushes the current folder and clears the query, so the new folder lists its direct children
     * rather than search results.
     */
    void enter(String target) { history.add(folder); folder = target; search.setText(""); render(); if ("my-sites".equals(target)) activity.cloud.checkAccount(true); }
    /**
     * Site rows get the site colour and smaller text, while folder rows are bold on a rounded
     * surface. A long-press handler is attached only when one is given.
     */
    void row(String text, boolean site, Runnable action, View.OnLongClickListener longAction) {
        Button button = activity.button(text, text, action);
        button.setTextColor(site ? activity.siteNameColor() : activity.contentTextColor());
        button.setTextSize(site ? 16 : 18);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(activity.dp(14), activity.dp(8), activity.dp(10), activity.dp(8));
        button.setMinHeight(activity.dp(52));
        if (!site) { button.setTypeface(null, Typeface.BOLD); button.setBackground(activity.rounded(
                MainActivity.SURFACES[activity.theme], 10)); }
        if (longAction != null) button.setOnLongClickListener(longAction);
        body.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void render() {
        // Calls made before open has built the dialog are ignored.
        if (dialog == null) return;
        if (syncState != null) syncState.setText(activity.cloud.syncLabel());
        if (syncButton != null) {
            syncButton.setTextColor(activity.contentTextColor());
            syncButton.setBackground(activity.rounded(MainActivity.SURFACES[activity.theme], 8));
        }
        body.removeAllViews();
        body.setBackgroundColor(MainActivity.BACKGROUNDS[activity.theme]); body.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6));
        try {
            // A folder the current account may not use, or one that no longer exists, for example
            // after a delete, sends the view back to the top level. History is dropped so the back
            // row cannot return to it.
            if (!activity.cloud.allowed(folder)) { folder = ""; history.clear(); }
            JSONObject current = folder.isEmpty() ? null : library.find(folder);
            if (!folder.isEmpty() && current == null) { folder = ""; history.clear(); }
            // Adding is disabled in read-only folders; addMenu checks this again.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!library.locked(folder));
            dialog.setTitle(folder.isEmpty() ? "카테고리" : library.find(folder).optString("title"));
            // The back row pops the last history entry, or goes to the top level when the history
            // is empty.
            if (!folder.isEmpty()) row("‹ 상위 카테고리", false, () -> { folder = history.isEmpty() ? "" : history.remove(history.size() - 1); search.setText(""); render(); }, null);
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            ArrayList<JSONObject> visible = new ArrayList<>(); collect(library.children(folder), query, visible);
            for (JSONObject item : visible) {
                boolean site = "link".equals(item.optString("kind"));
                // Folder labels show the number of direct children; a folder titled News with 3
                // children reads "▸  News  · 3".
                String label = (site ? "↗  " : "▸  ") + item.optString("title") + (site ? ""
                        : "  · " + item.optJSONArray("children").length());
                row(label, site, () -> { if (site) { dialog.dismiss(); activity.navigate(item.optString("url")); } else enter(item.optString("id")); }, view -> { options(item); return true; });
            }
            // Placeholder rows have empty actions and no long-press handler.
            if (visible.isEmpty()) row(query.isEmpty() ? "항목을 추가해 주세요." : "검색 결과가 없습니다.", false, () -> {}, null);
            // Exactly 250 items means collect reached its cap, so more matches may exist.
            if (visible.size() == 250) row("검색 결과는 250개까지 표시합니다.", false, () -> {}, null);
            // Neighbourhood and region folders get an extra row that passes the folder id and
            // title to activity.mall.
            if (folder.equals("our-neighborhood") || folder.startsWith("region-")) {
                row("이 지역 상점 · 업종 보기 →", false,
                        () -> activity.mall.open(activity, folder, dialog.getContext(),
                                library.find(folder).optString("title")), null);
            }
            TextView hint = activity.text(library.locked(folder)
                            ? "기본 제공 카테고리 · 읽기 전용"
                            : "길게 누르면 이름·주소 수정, 이동, 삭제",
                    12, activity.contentTextColor());
            hint.setPadding(activity.dp(8), activity.dp(14), activity.dp(8), activity.dp(8)); body.addView(hint);
        } catch (Exception exception) { activity.toast(exception.getMessage()); }
    }

    // With a query, subfolders are searched too; at most 250 matches are gathered.
    void collect(JSONArray nodes, String query, List<JSONObject> output) throws JSONException {
        // The output list is shared across recursive calls, so the 250 cap stops the whole walk,
        // not just one level.
        for (int i = 0; i < nodes.length() && output.size() < 250; i++) {
            JSONObject node = nodes.getJSONObject(i);
            // A node the account may not use is skipped together with its whole subtree, because
            // the recursion below is never reached for it.
            if (!activity.cloud.allowed(node.optString("id"))) continue;
            // Matching compares a case-insensitive substring against the title or the URL; render
            // has already lowercased the query. A matching folder is listed and its children are
            // still searched.
            if (query.isEmpty() || node.optString("title").toLowerCase(Locale.ROOT).contains(query)
                    || node.optString("url").toLowerCase(Locale.ROOT).contains(query)) output.add(node);
            // Without a query, only the folder's direct children are gathered.
            if (!query.isEmpty() && node.has("children")) collect(node.getJSONArray("children"), query, output);
        }
    }

    void addMenu() {
        if (library.locked(folder)) { activity.toast("기본 제공 카테고리입니다. 내 사이트에 추가해 주세요."); return; }
        activity.privateDialogBuilder().setTitle("현재 폴더에 추가").setItems(new String[]{"하위 폴더", "사이트", "현재 페이지 저장"}, (dialog, which) -> {
            // Choice 0 adds a subfolder and choice 1 a site; choice 2 saves the current tab,
            // prefilled with its title and URL, and is refused unless that URL is a web page.
            if (which == 2 && !UrlPolicy.isWeb(activity.current().url)) { activity.toast("웹페이지를 먼저 열어 주세요."); return; }
            editor(null, which == 0 ? "folder" : "link", which == 2 ? activity.current().title : "", which == 2 ? activity.current().url : "");
        }).show();
    }

    /**
     * A null target means adding a new item to the current folder; otherwise the given item is
     * edited in place.
     */
    void editor(JSONObject target, String kind, String title, String url) {
        if (!activity.cloud.allowed(folder) || (target != null && !activity.cloud.allowed(target.optString("id")))) {
            activity.toast("현재 계정에서 사용할 수 없는 항목입니다."); return;
        }
        LinearLayout form = activity.column(); form.setPadding(activity.dp(20),0,activity.dp(20),0);
        EditText name = new EditText(activity); name.setHint("이름"); name.setText(title); name.setSingleLine(); form.addView(name);
        // The address field is created for every kind but added to the form only for links;
        // folders save an empty destination.
        EditText address = new EditText(activity); address.setHint("https://사이트 주소"); address.setText(url); address.setSingleLine(); if (kind.equals("link")) form.addView(address);
        AlertDialog inner = activity.privateDialogBuilder().setTitle(target == null ? "추가" : "수정").setView(form).setNegativeButton("취소",null).setPositiveButton("저장",null).create();
        inner.setOnShowListener(ignored -> inner.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                String destination = kind.equals("link") ? UrlPolicy.website(address.getText().toString()) : "";
                // An empty result from UrlPolicy.website is treated as an invalid address; the
                // toast appears and the form stays open, because the save button does not dismiss
                // on its own.
                if (kind.equals("link") && destination.isEmpty()) throw new IllegalArgumentException("사이트 주소를 확인해 주세요.");
                if (target == null) library.add(folder, kind, name.getText().toString(), destination);
                else library.edit(target.getString("id"), name.getText().toString(), destination);
                inner.dismiss(); render(); activity.libraryChanged();
            } catch (Exception exception) { activity.toast(exception.getMessage()); }
        }));
        inner.show();
    }

    void options(JSONObject item) {
        // Read-only items are refused before any menu appears.
        if (library.locked(item.optString("id"))) {
            activity.toast("기본 제공 항목은 수정·이동·삭제할 수 없습니다."); return;
        }
        boolean site = "link".equals(item.optString("kind"));
        String[] labels = site
                ? new String[]{"새 탭에서 열기", "이름·주소 수정", "다른 폴더로 이동", "삭제"}
                : new String[]{"폴더 열기", "이름 수정", "다른 폴더로 이동", "삭제"};
        activity.privateDialogBuilder().setTitle(item.optString("title")).setItems(labels, (dialog, which) -> {
            if (which == 0) {
                if (site) {
                    // Opening a site in a new tab is refused once 24 tabs are open; otherwise the
                    // panel closes before the new tab navigates.
                    if (activity.tabs.size() >= 24) { activity.toast("탭이 가득 찼습니다."); return; }
                    this.dialog.dismiss(); activity.newTab(); activity.navigate(item.optString("url"));
                } else enter(item.optString("id"));
            }
            if (which == 1) editor(item, item.optString("kind"), item.optString("title"), item.optString("url"));
            // Folder picking always starts at the top level, and the item is moved into whichever
            // folder id comes back.
            if (which == 2) pickFolder(activity, library, "", id -> {
                try { library.move(item.getString("id"), id); render(); activity.libraryChanged(); } catch (Exception exception) { activity.toast(exception.getMessage()); }
            });
            // Deleting asks for confirmation first, and for folders it warns that their contents
            // are deleted too.
            if (which == 3) activity.privateDialogBuilder().setTitle("삭제할까요?")
                    .setMessage(item.optString("title") + (site ? "" : " · 하위 항목도 함께 삭제됩니다."))
                    .setNegativeButton("취소", null).setPositiveButton("삭제", (ignored, ok) -> {
                        try { library.delete(item.getString("id")); render(); activity.libraryChanged(); }
                        catch (Exception exception) { activity.toast(exception.getMessage()); }
                    }).show();
        }).show();
    }

    /**
     * Each level opens a new dialog listing only the unlocked subfolders of current; sites are
     * left out. Tapping a folder descends one level, "이 폴더 선택" returns current, and "최상위" restarts
     * at the top.
     */
    static void pickFolder(MainActivity activity, BrowserLibrary library, String current, FolderChoice chosen) {
        try {
            JSONArray nodes = library.children(current);
            ArrayList<JSONObject> folders = new ArrayList<>();
            for (int i = 0; i < nodes.length(); i++) if ("folder".equals(nodes.getJSONObject(i).optString("kind"))
                    && !library.locked(nodes.getJSONObject(i).optString("id"))) folders.add(nodes.getJSONObject(i));
            // The names are built in the same order as folders, so the tapped index selects the
            // matching folder.
            String[] names = folders.stream().map(node -> "▸ " + node.optString("title")).toArray(String[]::new);
            activity.privateDialogBuilder().setTitle(current.isEmpty() ? "최상위 카테고리" : library.find(current).optString("title"))
                    .setItems(names, (dialog, which) -> pickFolder(activity, library, folders.get(which).optString("id"), chosen))
                    .setPositiveButton("이 폴더 선택", (dialog, which) -> chosen.choose(current))
                    .setNeutralButton("최상위", (dialog, which) -> pickFolder(activity, library, "", chosen))
                    .setNegativeButton("취소", null).show();
        } catch (Exception exception) { activity.toast(exception.getMessage()); }
    }
}
