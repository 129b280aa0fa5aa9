// Stand-in for the word-definition web API that word_api_url names: a local HTTP server answering
// GET /define?word=W&key=K from its own data file, word_definitions.properties.
package wordapi

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties

fun start(port: Int = 8089): HttpServer {
    val words = Properties()
    Thread.currentThread().contextClassLoader.getResourceAsStream("word_definitions.properties")!!
        .reader().use { words.load(it) }
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/define") { ex ->
        val query = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val definition = words.getProperty(query["word"].orEmpty().uppercase())
        val (code, text) = when {
            query["key"].isNullOrBlank() -> 403 to "Missing key"
            definition == null -> 404 to "Unknown word"
            else -> 200 to definition
        }
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/plain; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}

fun main() {
    println("Word API listening on ${start().address}/define")
}
