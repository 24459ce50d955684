// Stand-in for the forecast server: a local HTTP server that answers each request with the file of
// its folder under the request's path, and 404 where there is none.
package forecast

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ForecastServer(folder: File) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            val body: ByteArray? = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    val address: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
