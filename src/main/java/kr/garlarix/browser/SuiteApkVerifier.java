/*
 * Reads an APK archive's package info and accepts it only if its package name matches the expected
 * one. It must also have a version code of at least 1 and one or more non-empty content signers.
 * Any failed check throws an IOException with a user-facing message. The PackageManager overload
 * delegates to the Reader-based one with getPackageArchiveInfo.
 */
package kr.garlarix.browser;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.IOException;

final class SuiteApkVerifier {
  static PackageInfo read(PackageManager manager, File source, String expected) throws IOException {
    return read(manager::getPackageArchiveInfo, source, expected);
  }

  /**
   * Both signing flags are requested. A null signingInfo is treated like an empty signer list, so
   * the archive is rejected.
   */
  static PackageInfo read(Reader reader, File source, String expected) throws IOException {
    PackageInfo info = reader.read(source.getPath(),
        PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
    if (info == null)
      throw new IOException("APK 파일을 읽지 못했습니다. 다시 다운로드해 주세요.");
    if (!expected.equals(info.packageName))
      throw new IOException("다운로드한 파일의 앱 이름이 설치 요청과 다릅니다.");
    if (info.getLongVersionCode() < 1)
      throw new IOException("APK의 버전 정보를 확인하지 못했습니다.");
    Signature[] signers = info.signingInfo == null
        ? null : info.signingInfo.getApkContentsSigners();
    if (signers == null || signers.length == 0)
      throw new IOException("APK의 서명 정보를 확인하지 못했습니다.");
    for (Signature signer : signers) {
      if (signer == null || signer.toByteArray().length == 0)
        throw new IOException("APK의 서명 정보가 올바르지 않습니다.");
    }
    return info;
  }

  /**
   * Lets a caller supply the archive lookup in place of PackageManager.getPackageArchiveInfo.
   */
  interface Reader {
    PackageInfo read(String path, int flags);
  }
}
