/*
 * Builds each package name and version code once and then returns the kept APK: writes a manifest,
 * packages it with aapt, signs it with apksigner, and renames the signed file into place, while
 * any tool that exits non-zero throws with its output.
 */
package kr.garlarix.browser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Builds the stand-in servers' APKs: real, minimal packages (a manifest with the package name and
 * version, no code), packaged by Debian's aapt and signed by apksigner with the key that
 * stubs/certs.sh made. Each build is kept under target/stubs/apks.
 */
final class StubApks {
    static synchronized File build(String packageName, long versionCode, String versionName) throws Exception {
        File dir = new File(Stubs.DIR, "apks");
        File apk = new File(dir, packageName + "-" + versionCode + ".apk");
        if (apk.isFile()) return apk;
        File work = new File(dir, packageName + "-" + versionCode);
        work.mkdirs();
        File manifest = new File(work, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\">\n"
                + "  <uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"34\" />\n"
                + "  <application android:label=\"" + packageName + "\" android:hasCode=\"false\" />\n"
                + "</manifest>\n").getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(work, "unsigned.apk");
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
        File signed = new File(work, "signed.apk");
        run("apksigner", "sign", "--ks", new File(Stubs.DIR, "apk-signer.p12").getPath(), "--ks-pass", "pass:stubs-apk",
                "--min-sdk-version", "21", "--out", signed.getPath(), unsigned.getPath());
        if (!signed.renameTo(apk)) throw new IOException("APK " + apk);
        return apk;
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
    }
}
