package com.priledor.cinematicplus.mobile

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, in the JavaScript bridge's place: serves -Dapk, calls -Durl before and after installs are allowed. */
@RunWith(RobolectricTestRunner::class)
class UpdateExample {
  @Test fun run() = startDevice().use { server ->
    server.apk = File(System.getProperty("apk"))
    val module = updateModule()
    repeat(2) {
      println("promise: " + module.callFromJs(System.getProperty("url", TRUSTED_URL)))
      shadowOf(app).nextStartedActivity?.run { println("started: $action $dataString $type") }
      shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }
  }
}
