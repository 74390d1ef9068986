/*
 * Keeps the fixed suite catalog as three parallel arrays, where one index gives an app's id,
 * display name and package. It also turns install links into validated id lists. download fetches
 * an app's installer into a file, following redirects by hand so that every hop is checked against
 * the host list in allowed, and reports progress through the Progress callback.
 */
package kr.garlarix.browser;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

final class SuiteCatalog {
    /**
     * Entries line up by position with NAMES and PACKAGES, so adding or reordering an app means
     * editing all three arrays together.
     */
    static final String[] IDS = {"garlarix-browser", "plaifor", "aistalk", "group", "aismall", "sharing", "plai-live", "garlarix-3dmaker", "plai-meet"};
    static final String[] NAMES = {"PLAI BROWSER", "PLAI FOR", "PLAI Talk", "PLAI Group", "PLAI Mall", "PLAI Sharing", "PLAI LIVE", "PLAI 3D", "PLAI MEET"};
    static final String[] PACKAGES = {"kr.garlarix.browser", "kr.aisfor.app", "com.aisfor.aistalk", "kr.aisfor.group", "com.aisfor.aismall", "kr.aisfor.sharing", "kr.co.aisfor.plailive", "kr.co.aisfor.garlarix3dmaker", "kr.garlarix.meet"};

    interface Progress {
        void update(long done, long total);
    }

    static int index(String id) {
        return Arrays.asList(IDS).indexOf(id);
    }

    /**
     * An unknown id gives index -1, so this method and pkg throw ArrayIndexOutOfBoundsException.
     */
    static String name(String id) {
        return NAMES[index(id)];
    }

    static String pkg(String id) {
        return PACKAGES[index(id)];
    }

    static boolean isLink(String text) {
        try {
            Uri uri = Uri.parse(text);
            return "garlarix-install".equals(uri.getScheme()) && "suite".equals(uri.getHost());
        } catch (Exception error) {
            return false;
        }
    }

    static ArrayList<String> selection(String text) {
        if (!isLink(text)) throw new IllegalArgumentException("설치 요청 주소가 올바르지 않습니다.");
        String value = Uri.parse(text).getQueryParameter("apps");
        if (value == null || value.length() > 200) throw new IllegalArgumentException("설치할 앱을 선택해 주세요.");
        ArrayList<String> result = new ArrayList<>();
        for (String id : value.split(",", -1)) {
            if (index(id) < 0 || result.contains(id)) throw new IllegalArgumentException("지원하지 않는 앱 목록입니다.");
            result.add(id);
        }
        return result;
    }

    /**
     * Requires https, no user info, the default port or 443, and a host from the fixed list
     * matched exactly, so subdomains of listed hosts fail.
     */
    static boolean allowed(URL url) {
        return "https".equals(url.getProtocol()) && url.getUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443) && Arrays.asList("for.portal.example", "talk.portal.example", "group.portal.example", "mall.portal.example", "sharing.portal.example", "portal.example").contains(url.getHost());
    }

    static void download(String id, File target, Progress progress) throws Exception {
        if (index(id) < 0) throw new IOException("지원하지 않는 앱입니다.");
        URL current = new URL("https://for.portal.example/apps/" + id + "/install?platform=android");
        long deadline = System.currentTimeMillis() + 15 * 60 * 1000L;
        // At most six connections are opened, so a 200 can follow up to five redirects.
        for (int attempt = 0; attempt < 6; attempt++) {
            if (!allowed(current)) throw new IOException("공식 설치 주소가 아닙니다.");
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Each redirect target is resolved against the current URL and must pass allowed at
            // the top of the next pass before it is opened.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            try {
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("설치 주소 오류");
                    current = new URL(current, location);
                    continue;
                }
                if (status != 200) throw new IOException("다운로드 응답 " + status);
                long total = connection.getContentLengthLong();
                // A negative length means unknown and passes this check; the same cap is enforced
                // again on the bytes read.
                if (total > 350L * 1024 * 1024) throw new IOException("설치 파일이 너무 큽니다.");
                long done = 0;
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[65536];
                    long last = 0;
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // The 15-minute deadline is checked only between body chunks, not while
                        // connecting or following redirects.
                        if (Thread.currentThread().isInterrupted() || System.currentTimeMillis() > deadline) throw new IOException("다운로드가 중단되었습니다.");
                        done += read;
                        if (done > 350L * 1024 * 1024) throw new IOException("설치 파일이 너무 큽니다.");
                        output.write(buffer, 0, read);
                        long now = System.currentTimeMillis();
                        // Progress is reported at most about every 400 ms, and because last starts
                        // at 0 the first chunk always reports.
                        if (now - last >= 400) {
                            progress.update(done, total);
                            last = now;
                        }
                    }
                }
                // With a known length the byte count must match it exactly; with an unknown length
                // only an empty body fails.
                if (done == 0 || total >= 0 && total != done) throw new IOException("설치 파일 다운로드가 완료되지 않았습니다.");
                // Passing done as the total gives listeners a full bar even when the length was
                // unknown.
                progress.update(done, done);
                return;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("설치 주소 이동이 너무 많습니다.");
    }
}
