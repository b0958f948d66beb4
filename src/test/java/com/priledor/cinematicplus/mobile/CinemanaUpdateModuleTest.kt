/*
 * Robolectric tests that drive the update module the way the JavaScript bridge would: the module
 * is looked up through the package, and a local HTTPS stub server is started for each test
 * instance. The update helper sets what the server serves and whether it redirects, calls
 * downloadAndInstall, and returns how the promise settled as a string. The tests cover the
 * missing-permission path, a successful download through a redirect, and each rejection case.
 */
package com.priledor.cinematicplus.mobile

import android.content.Intent
import android.os.Environment
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CinemanaUpdateModuleTest {
  /**
   * Built per test instance, so every test starts with installs disallowed and a new server;
   * stopServer frees the port afterwards.
   */
  private val server = startDevice()

  @After fun stopServer() = server.close()

  private fun update(apk: String? = "update.apk", redirect: String? = null, url: String = TRUSTED_URL): String {
    // A null apk makes the server answer 404.
    server.apk = apk?.let { File("target", it) }
    // The server redirects only requests without a query.
    server.redirect = redirect
    return updateModule().callFromJs(url)
  }

  private fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

  @Test fun packageGivesOneModuleNamedCinematicUpdate() {
    assertEquals(listOf("CinematicUpdate"), modules().map { it.name })
  }

  @Test fun withoutInstallPermissionOpensSettingsAndRejects() {
    // startDevice leaves install permission off, so the promise rejects; the code and message are
    // joined by ": ".
    assertEquals("INSTALL_PERMISSION_REQUIRED: Enable install unknown apps, then retry update.", update())
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals("package:com.priledor.cinematicplus.mobile", intent.dataString)
  }

  @Test fun downloadsThroughRedirectVerifiesAndOpensInstaller() {
    allowInstalls()
    // The redirect target carries a query, so the second request is served the APK instead of
    // being redirected again.
    assertEquals("true", update(redirect = "mobile.apk?v=2"))
    val saved = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "CinematicPlus-update.apk")
    assertArrayEquals(File("target/update.apk").readBytes(), saved.readBytes())
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertTrue(intent.dataString!!.startsWith("content://com.priledor.cinematicplus.mobile.fileprovider/"))
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test fun rejectsUntrustedSourcesAndBadApks() {
    allowInstalls()
    // The same host on another port is rejected.
    assertEquals("DOWNLOAD_FAILED: Untrusted update URL", update(url = "https://download.updates.example:8443/download/mobile.apk"))
    assertEquals("DOWNLOAD_FAILED: Untrusted update URL", update(redirect = "https://other.example/download/mobile.apk"))
    assertEquals("DOWNLOAD_FAILED: HTTP 404", update(apk = null))
    assertEquals("DOWNLOAD_FAILED: Downloaded APK is invalid", update("resources.apk"))
    assertEquals("DOWNLOAD_FAILED: Downloaded APK signature mismatch", update("other-key.apk"))
    // None of the five rejections started an activity.
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
