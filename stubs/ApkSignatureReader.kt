// Stand-in for the device's APK signature reader: Robolectric can't read signers, so this adds
// the v1 (JAR) signer certificates that JarFile verifies.
package stubs

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager")
class ApkSignatureReader : ShadowApplicationPackageManager() {
  @Implementation
  override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
    val info = super.getPackageArchiveInfo(archiveFilePath, 0) ?: return null
    // A signer must sign every entry; reading an entry verifies it.
    val signers = JarFile(archiveFilePath).use { jar ->
      jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
        jar.getInputStream(entry).use { it.readBytes() }
        entry.certificates?.toSet() ?: emptySet()
      }.reduceOrNull { a, b -> a intersect b } ?: emptySet()
    }
    info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers.map { Signature(it.encoded) }.toTypedArray()) }
    return info
  }
}
