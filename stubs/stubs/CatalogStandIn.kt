// Stand-in for the agent catalog server: `GET /catalog.json` lists every package folder under the given
// directory (`updated_at`, and for each agent its id under the blanked key "", version, displayName, tagline,
// avatar, distilled_at and package_url, read from the folder's meta.json), and `GET /packages/<id>.zip` zips
// that folder on request. The URLs point at the server itself, by the Host the client asked for.
// Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.CatalogStandInKt [-Dport=8090] [-Dpackages=stubs/catalog/packages]
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class CatalogStandIn(private val packagesDir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { ex -> ex.use { handle(it) } }
    }

    /** What to enter as the catalog URL in the app's settings. */
    val baseUrl: String get() = "http://localhost:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun packages(): List<File> =
        (packagesDir.listFiles() ?: emptyArray()).filter { File(it, "meta.json").isFile }.sortedBy { it.name }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val self = "http://" + (ex.requestHeaders.getFirst("Host") ?: "localhost:${server.address.port}")
        when {
            path == "/catalog.json" -> {
                val agents = JSONArray()
                for (dir in packages()) {
                    val meta = JSONObject(File(dir, "meta.json").readText())
                    agents.put(
                        JSONObject()
                            .put("", dir.name)
                            .put("version", meta.getInt("version"))
                            .put("displayName", meta.getString("displayName"))
                            .put("tagline", meta.getString("tagline"))
                            .put("avatar", meta.optString("avatar", "avatar.png"))
                            .put("distilled_at", meta.getString("distilled_at"))
                            .put("package_url", "$self/packages/${dir.name}.zip"),
                    )
                }
                val catalog = JSONObject().put("updated_at", OffsetDateTime.now().toString()).put("agents", agents)
                send(ex, 200, "application/json; charset=utf-8", catalog.toString().toByteArray(Charsets.UTF_8))
            }
            path.startsWith("/packages/") && path.endsWith(".zip") -> {
                val id = path.removePrefix("/packages/").removeSuffix(".zip")
                val dir = packages().firstOrNull { it.name == id }
                    ?: return send(ex, 404, "text/plain", "no package $id".toByteArray())
                send(ex, 200, "application/zip", zip(dir))
            }
            else -> send(ex, 404, "text/plain", "not found: $path".toByteArray())
        }
    }

    /** The folder's files as `<id>/<path>` entries. */
    private fun zip(dir: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            dir.walkTopDown().filter { it.isFile }.forEach { f ->
                zip.putNextEntry(ZipEntry("${dir.name}/${f.relativeTo(dir).invariantSeparatorsPath}"))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}

fun main() {
    val packages = File(System.getProperty("packages") ?: "stubs/catalog/packages")
    val server = CatalogStandIn(packages, System.getProperty("port")?.toInt() ?: 8090).start()
    println("Catalog stand-in running; enter this catalog URL in the app's settings: ${server.baseUrl}")
    CountDownLatch(1).await()
}
