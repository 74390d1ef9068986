package kr.garlarix.browser;

import android.content.Intent;

/**
 * Builds the share intent for the menu's "페이지 공유".
 */
final class PageShare {
    /**
     * Returns null unless the tab holds a web address. The text is the address the address bar
     * shows, and the page title is the subject.
     */
    static Intent intent(String url, String shown, String title) {
        if (!UrlPolicy.isWeb(url)) return null;
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, shown);
    }
}
