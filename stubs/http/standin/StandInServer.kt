/*
 * Stand-in for the outside HTTP servers that the app names (the scam blocklists, the voice files),
 * which can't be reached from these machines. It serves the files of a folder on 127.0.0.1 and,
 * once installed, routes every https address to it: https://host/path is answered from
 * <root>/host/path, so the app's own addresses stay as they are. Used by the tests and the start.
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object StandInServer {
    /** Folder whose files are served: `<root>/<host>/<path>`. */
    val root: File = File(System.getProperty("standin.root") ?: "target/standin").absoluteFile

    /** Starts the server and routes https to it, once per JVM; later calls do nothing. */
    @Synchronized
    fun install() {
        // The JVM takes one URL handler factory: the port is kept in a system property so that a
        // second class loader (another Robolectric sandbox) finds the running server.
        if (System.getProperty("standin.port") != null) return
        root.mkdirs()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path).canonicalFile
            exchange.use {
                if (file.path.startsWith(root.path) && file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    file.inputStream().use { input -> input.copyTo(exchange.responseBody) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
            }
        }
        server.start()
        System.setProperty("standin.port", server.address.port.toString())
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    val port = System.getProperty("standin.port").toInt()
                    return URL("http", "127.0.0.1", port, "/${u.host}${u.file}").openConnection()
                }
            }
        }
    }

    /** The file answering [url] (https://host/path); the caller writes it. */
    fun file(url: String): File = URL(url).let { File(root, it.host + it.path) }.also { it.parentFile.mkdirs() }
}
