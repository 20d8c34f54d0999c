/*
 * Stand-in for the library's model server, which no machine here reaches: the language-list API
 * and the host of the model archives, on the JDK's HttpServer bound to 127.0.0.1. It serves each
 * .zip archive of its folder at /<name>.zip and answers LIST_PATH with
 * {"code":1000,"data":[{"translate":{"code":..,"checksum":..,"url":..,"version":..}}]}, one entry
 * an archive: code is the language beside "en" in its name, checksum its MD5 in hex, version the
 * number in <archive>.version beside it, else 1. Anything else gets 404. Point the library at it
 * with -Dtranslate.api.url=<listUrl>.
 */
package modelserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class ModelServer(private val folder: File, port: Int = 0) : AutoCloseable {
    
    companion object {
        const val LIST_PATH = "/v1/language_list/text/translate"
    }
    
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    
    val port: Int get() = server.address.port
    
    val listUrl: String get() = "http://127.0.0.1:$port$LIST_PATH"
    
    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }
    
    private fun archives(): List<File> {
        return folder.listFiles { file -> file.name.endsWith(".zip") }?.sortedBy { it.name } ?: listOf()
    }
    
    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = if (path == LIST_PATH) {
            languageList().toByteArray()
        } else {
            archives().firstOrNull { "/${it.name}" == path }?.readBytes()
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
    
    private fun languageList(): String {
        val entries = archives().map { archive ->
            val code = archive.name.removeSuffix(".zip").split("_").first { it != "en" }
            val checksum = MessageDigest.getInstance("MD5").digest(archive.readBytes())
                .joinToString("") { "%02x".format(it) }
            val versionFile = File(folder, "${archive.name}.version")
            val version = if (versionFile.isFile) versionFile.readText().trim().toInt() else 1
            """{"translate":{"code":"$code","checksum":"$checksum","url":"http://127.0.0.1:$port/${archive.name}","version":$version}}"""
        }
        return """{"code":1000,"data":[${entries.joinToString(",")}]}"""
    }
    
    override fun close() {
        server.stop(0)
    }
    
}

/**
 * By hand: ModelServer <folder of .zip archives> [port]
 */
fun main(args: Array<String>) {
    val server = ModelServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
    println("Model server on ${server.listUrl}")
}
