// Stand-in for the update server: HTTPS on 127.0.0.1:443 (-Djdk.net.hosts.file maps the host here).
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class UpdateServer(keyStore: KeyStore, password: String) : AutoCloseable {
  /** Served at the update path; 404 without. */
  var apk: File? = null
  /** Where a request without a query is redirected. */
  var redirect: String? = null

  /** Holds the key and trusts it, for server and client. */
  val ssl: SSLContext = SSLContext.getInstance("TLS").apply {
    val keys = KeyManagerFactory.getInstance("PKIX").apply { init(keyStore, password.toCharArray()) }
    init(keys.keyManagers, TrustManagerFactory.getInstance("PKIX").apply { init(keyStore) }.trustManagers, null)
  }

  private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
    httpsConfigurator = HttpsConfigurator(ssl)
    createContext("/download/mobile.apk") { exchange ->
      val file = apk
      val location = redirect
      if (location != null && exchange.requestURI.query == null) {
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
      } else if (file == null) {
        exchange.sendResponseHeaders(404, -1)
      } else {
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
      }
      exchange.close()
    }
    start()
  }

  override fun close() = server.stop(0)
}
