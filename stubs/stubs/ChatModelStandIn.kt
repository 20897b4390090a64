// Stand-in for the chat model server: an OpenAI-compatible `POST <base>/chat/completions` on this machine,
// streaming (SSE `data:` lines, then `data: [DONE]`) or not. It answers from the request's own messages: the
// agent named in the system prompt and the user's text; for the follow-up request (the system prompt asks
// for a JSON array of follow-ups) it returns 8 short questions made from the reply it was given.
// A request without a bearer key is refused with 401.
// Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ChatModelStandInKt [-Dport=8091]
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ChatModelStandIn(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex -> ex.use { handle(it) } }
    }

    /** The pause after each streamed piece, as a slow model's. */
    var pauseMillis = 15L

    /** What to enter as the base URL in the app's settings. */
    val baseUrl: String get() = "http://localhost:${server.address.port}/v1"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "POST" || !ex.requestURI.path.endsWith("/chat/completions")) {
            return send(ex, 404, error("no such endpoint: ${ex.requestMethod} ${ex.requestURI.path}"))
        }
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank()) {
            return send(ex, 401, error("missing bearer API key"))
        }
        val request = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val messages = request.getJSONArray("messages")
        var system = ""
        var user = ""
        for (i in 0 until messages.length()) {
            val m = messages.getJSONObject(i)
            when (m.getString("role")) {
                "system" -> system = m.getString("content")
                "user" -> user = m.getString("content")
            }
        }
        val reply = if ("follow-up" in system) followUps(user) else answer(system, user)
        if (!request.optBoolean("stream", false)) {
            val message = JSONObject().put("role", "assistant").put("content", reply)
            val choice = JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop")
            return send(ex, 200, JSONObject().put("object", "chat.completion").put("choices", JSONArray().put(choice)).toString())
        }
        ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        for (piece in reply.chunked(6)) {
            val delta = JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", JSONObject().put("content", piece))))
            out.write("data: $delta\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
            Thread.sleep(pauseMillis)
        }
        out.write("data: [DONE]\n\n".toByteArray(Charsets.UTF_8))
    }

    private fun answer(system: String, user: String): String {
        val agent = Regex("你正在扮演「(.+?) 的 Agent」").find(system)?.groupValues?.get(1) ?: "Agent"
        return "**$agent**（本地模型替身）收到你的话：\n\n- ${user.trim().replace("\n", " ")}\n\n这段回复由替身按你的原话生成，没有调用真实模型。"
    }

    /** 8 questions from the pieces of the reply quoted between the user prompt's triple quotes. */
    private fun followUps(user: String): String {
        val reply = user.substringAfter("\"\"\"").substringBeforeLast("\"\"\"")
        val pieces = reply.split(Regex("[，。！？,.!?：:\\n*-]+")).map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("这个") }
        val forms = listOf("「%s」是什么意思？", "能展开讲讲「%s」吗？", "「%s」有例子吗？", "为什么说「%s」？",
            "「%s」之后呢？", "你怎么看「%s」？", "「%s」对我有什么用？", "「%s」还有别的说法吗？")
        return JSONArray(forms.mapIndexed { i, form -> form.format(pieces[i % pieces.size].take(12)) }).toString()
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message)).toString()

    private fun send(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main() {
    val server = ChatModelStandIn(System.getProperty("port")?.toInt() ?: 8091).start()
    println("Chat model stand-in running; enter this base URL in the app's settings: ${server.baseUrl} (any API key, any model)")
    CountDownLatch(1).await()
}
