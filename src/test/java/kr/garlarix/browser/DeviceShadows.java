/*
 * Robolectric shadows that answer package-archive and download-manager queries from real data.
 * archive runs aapt on the file and reads signer certificates from the archive's signature blocks.
 * The download shadow builds a content Uri and a MIME type from the request Robolectric recorded.
 */
package kr.garlarix.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The phone's parts that Robolectric does not play at SDK 35, played from the files themselves:
 * reading an APK archive (with Debian's aapt and the archive's v1 signature block), and the system
 * download provider's answers for a finished download.
 */
final class DeviceShadows {
    /**
     * What Android reads from an APK file: package name, versions, minimum SDK and signers.
     */
    static PackageInfo archive(File apk) {
        try {
            // Needs an aapt binary on the PATH. Merging stderr into stdout lets one readAllBytes
            // drain everything before waitFor, so the process cannot stall on a full error pipe.
            Process process = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
            String badging = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Matches a line such as package: name='x.y' versionCode='12' versionName='1.2',
            // giving x.y, 12 and 1.2.
            Matcher matcher = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)' versionName='([^']*)'").matcher(badging);
            // A failed aapt run or output without the package line makes the APK unreadable, and
            // archive returns null.
            if (process.waitFor() != 0 || !matcher.find()) return null;
            PackageInfo info = new PackageInfo();
            info.packageName = matcher.group(1);
            info.setLongVersionCode(Long.parseLong(matcher.group(2)));
            info.versionName = matcher.group(3);
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            Matcher sdk = Pattern.compile("sdkVersion:'(\\d+)'").matcher(badging);
            // Without a sdkVersion line, the minimum SDK defaults to 1.
            info.applicationInfo.minSdkVersion = sdk.find() ? Integer.parseInt(sdk.group(1)) : 1;
            List<Signature> signers = new ArrayList<>();
            try (ZipFile zip = new ZipFile(apk)) {
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    // Only signature blocks directly under META-INF ending in .RSA, .DSA or .EC
                    // are read, so an APK without them gets an empty signer list.
                    if (!entry.getName().matches("META-INF/[^/]+\\.(RSA|DSA|EC)")) continue;
                    try (InputStream input = zip.getInputStream(entry)) {
                        for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(input))
                            signers.add(new Signature(certificate.getEncoded()));
                    }
                }
            }
            // SigningInfo is built through Shadow, and its signers are set through its shadow.
            SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
            shadowOf(signing).setSignatures(signers.toArray(new Signature[0]));
            info.signingInfo = signing;
            return info;
        } catch (Exception unreadable) {
            // Any failure while reading, such as a corrupt archive or bad certificate, is reported
            // as null, just like a failed aapt run.
            return null;
        }
    }

    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Archives extends ShadowApplicationPackageManager {
        @Implementation @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) { return archive(new File(path)); }
    }

    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            DownloadManager.Request request = getRequest(id);
            return request == null || shadowOf(request).getStatus() != DownloadManager.STATUS_SUCCESSFUL
                    ? null : Uri.parse("content://downloads/all_downloads/" + id);
        }

        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            DownloadManager.Request request = getRequest(id);
            // An unknown id or a request with no MIME type recorded gives null.
            return request == null || shadowOf(request).getMimeType() == null ? null : shadowOf(request).getMimeType().toString();
        }
    }
}
