/*
 * Exposes a React Native method that downloads an Android update package over HTTPS and hands it
 * to the system installer. A call first checks the install-unknown-apps permission. A background
 * thread then follows redirects by hand, checks each URL with trustedUpdateUrl, streams the body
 * to a fixed file under a size cap, and verifies the package name and signing certificates against
 * the installed app. Only after that does openInstaller post to the main thread to launch the
 * installer. The promise is settled once: rejected on the permission check or on any thrown
 * exception, or resolved when the install screen opens.
 */
package com.priledor.cinematicplus.mobile

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class CinemanaUpdateModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "CinematicUpdate"

  @ReactMethod
  fun downloadAndInstall(url: String, promise: Promise) {
    // The per-app install permission exists only on API 26 and later, so older versions go
    // straight to the download.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) {
      val intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + ctx.packageName)
      )
      // startActivity returns Unit, so the fallback runs only when no activity is current, and
      // launching from the application context needs FLAG_ACTIVITY_NEW_TASK.
      ctx.currentActivity?.startActivity(intent) ?: ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      // The call ends here even after opening settings, so the caller must call again once the
      // user grants permission.
      promise.reject("INSTALL_PERMISSION_REQUIRED", "Enable install unknown apps, then retry update.")
      return
    }

    Thread {
      try {
        // Falls back to the cache directory when external storage is unavailable, and the fixed
        // name means each run replaces the previous download.
        val target = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.cacheDir, "CinematicPlus-update.apk")
        if (target.exists()) target.delete()
        var currentUrl = trustedUpdateUrl(url)
        var conn = openConfiguredConnection(currentUrl)
        var status = conn.responseCode
        var redirects = 0
        // Redirects are followed manually so every hop is checked against the trusted endpoint.
        while (status in 300..399 && redirects < 5) {
          val location = conn.getHeaderField("Location")
            ?: throw IllegalStateException("Redirect without Location")
          // A relative Location resolves against the current URL, so "/download/mobile.apk" keeps
          // the current host.
          val nextUrl = URL(currentUrl, location)
          conn.disconnect()
          currentUrl = trustedUpdateUrl(nextUrl.toString())
          redirects += 1
          conn = openConfiguredConnection(currentUrl)
          status = conn.responseCode
        }
        if (status !in 200..299) {
          conn.disconnect()
          throw IllegalStateException("HTTP $status")
        }
        // contentLengthLong is -1 when the server sends no length, which passes here, so the
        // streaming count below enforces the cap in that case.
        if (conn.contentLengthLong > MAX_APK_BYTES) {
          conn.disconnect()
          throw IllegalStateException("APK is too large")
        }
        var total = 0L
        try {
          conn.inputStream.use { input ->
            FileOutputStream(target).use { output ->
              val buffer = ByteArray(1024 * 128)
              while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                total += read
                // The count is checked before each chunk of up to 128 KiB is written, so at most
                // one chunk beyond the cap is read.
                if (total > MAX_APK_BYTES) throw IllegalStateException("APK exceeded size limit")
                output.write(buffer, 0, read)
              }
              // sync pushes the file to storage before it is parsed and handed to the installer.
              output.fd.sync()
            }
          }
        } finally {
          conn.disconnect()
        }
        // Anything under 1 MiB (1,048,576 bytes), such as a short error body, is rejected before
        // parsing.
        if (!target.exists() || target.length() < 1024 * 1024) throw IllegalStateException("Downloaded APK is invalid")
        verifyDownloadedApk(target)

        openInstaller(target, promise)
      } catch (err: Exception) {
        promise.reject("DOWNLOAD_FAILED", err)
      }
    }.start()
  }

  // Only the fixed HTTPS update endpoint on the default port is accepted.
  private fun trustedUpdateUrl(value: String) = URL(value).also {
    val port = if (it.port == -1) it.defaultPort else it.port
    require(
      it.protocol == "https" &&
        it.host.equals(UPDATE_HOST, ignoreCase = true) &&
        it.path == UPDATE_PATH &&
        it.userInfo == null &&
        port == 443
    ) { "Untrusted update URL" }
  }

  private fun openConfiguredConnection(url: URL): HttpURLConnection =
    (url.openConnection() as HttpURLConnection).apply {
      // Automatic redirects are off so the loop in downloadAndInstall can check each hop.
      instanceFollowRedirects = false
      connectTimeout = 15000
      readTimeout = 30000
      requestMethod = "GET"
      setRequestProperty("User-Agent", "CinematicPlus-Mobile-Updater")
      // Identity encoding keeps the body uncompressed, so the byte count matches the file size.
      setRequestProperty("Accept-Encoding", "identity")
    }

  // The downloaded APK must have the same package name and share a signing certificate with the installed app.
  private fun verifyDownloadedApk(file: File) {
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val downloaded = ctx.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
      ?: throw IllegalStateException("Downloaded APK metadata is invalid")
    if (downloaded.packageName != ctx.packageName) {
      throw SecurityException("Downloaded APK package mismatch")
    }

    val installed = ctx.packageManager.getPackageInfo(ctx.packageName, flags)

    val installedSigners = signingCerts(installed).map(::digest).toSet()
    val downloadedSigners = signingCerts(downloaded).map(::digest).toSet()
    // Certificates are compared by SHA-256 hex digest. An empty set fails, so an APK without
    // readable signatures never passes, and one shared certificate is enough.
    if (installedSigners.isEmpty() || downloadedSigners.isEmpty() || installedSigners.intersect(downloadedSigners).isEmpty()) {
      throw SecurityException("Downloaded APK signature mismatch")
    }
  }

  private fun digest(bytes: ByteArray): String {
    // Formatter treats a negative Byte as unsigned, so -1 becomes "ff" and each digest is 64 hex
    // characters.
    return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
  }

  private fun signingCerts(info: PackageInfo): List<ByteArray> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.signingInfo?.let {
        // With a single signer the history includes earlier rotated certificates, so an update
        // signed with a rotated key still shares one with the installed app.
        if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
      }?.map { signature -> signature.toByteArray() } ?: emptyList()
    } else {
      @Suppress("DEPRECATION")
      info.signatures?.map { signature -> signature.toByteArray() } ?: emptyList()
    }

  private fun openInstaller(target: File, promise: Promise) {
    // This runs on the download thread, so the activity launch is posted to the main thread.
    Handler(Looper.getMainLooper()).post {
      try {
        // getUriForFile throws if the file lies outside the provider's configured paths, and the
        // catch reports that as INSTALL_FAILED.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", target)
        val intent = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, "application/vnd.android.package-archive")
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.currentActivity?.startActivity(intent) ?: ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Resolves when the installer screen is launched, not when installation finishes.
        promise.resolve(true)
      } catch (err: Exception) {
        promise.reject("INSTALL_FAILED", err)
      }
    }
  }

  companion object {
    private const val UPDATE_HOST = "download.updates.example"
    private const val UPDATE_PATH = "/download/mobile.apk"
    /**
     * 250 × 1024 × 1024 = 262,144,000 bytes, checked against both the declared length and the
     * streamed count.
     */
    private const val MAX_APK_BYTES = 250L * 1024L * 1024L
  }
}
