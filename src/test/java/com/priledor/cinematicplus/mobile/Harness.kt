package com.priledor.cinematicplus.mobile

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.lang.reflect.Proxy
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer

const val TRUSTED_URL = "https://download.updates.example/download/mobile.apk"
val app get() = RuntimeEnvironment.getApplication()

/** The modules as React Native gets them: through the app's package. */
fun modules() = CinematicUpdatePackage().createNativeModules(ReactApplicationContext(app))
fun updateModule() = modules().single { it.name == "CinematicUpdate" } as CinemanaUpdateModule

/** Resets Robolectric's leftover state, signs the installed app with the stub key and serves updates with it. */
fun startDevice(): UpdateServer {
  shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
  (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  val store = KeyStore.getInstance(File("target/stub.p12"), "changeit".toCharArray())
  shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
    SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(store.getCertificate("stub").encoded))) }
  return UpdateServer(store, "changeit").also { HttpsURLConnection.setDefaultSSLSocketFactory(it.ssl.socketFactory) }
}

/** Calls downloadAndInstall as JavaScript does and runs the main looper until the promise settles: its value, or code and message. */
fun CinemanaUpdateModule.callFromJs(url: String): String {
  val results = LinkedBlockingQueue<String>()
  downloadAndInstall(url, Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, _, args ->
    results.add(args.joinToString(": ") { (it as? Throwable)?.message ?: "$it" })
  } as Promise)
  repeat(3000) {
    shadowOf(Looper.getMainLooper()).idle()
    results.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
  }
  error("The promise did not settle")
}
