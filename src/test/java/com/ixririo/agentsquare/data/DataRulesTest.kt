/*
 * Unit tests of the data layer's rules, run under Robolectric: agent package loading, SSE delta
 * parsing, follow-up parsing, prompt truncation, retry on connection faults, chat client errors
 * and the on-disk agent cache. Helpers build each input in memory, so each test states its case in
 * numbers: meta and topic JSON with a chosen count of presets or script turns, and zips made from
 * name-text pairs. The network tests use a local HttpServer or an OkHttp interceptor in place of
 * real hosts. The cache test works in a fresh temporary directory.
 */
package com.ixririo.agentsquare.data

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    /**
     * Builds meta.json text whose presets array holds p1 to p[presets]; presets = 3 gives "p1",
     * "p2", "p3", and 0 gives an empty array, since 1..0 is an empty range.
     */
    private fun meta(id: String, presets: Int) =
        """{"id":"$id","":"$id","displayName":"$id","tagline":"t","avatar":"avatar.png","distilled_at":"2026-12-01T00:00:00Z",
           "version":1,"skill_path":"SKILL.md","presets":[${(1..presets).joinToString { "\"p$it\"" }}]}"""

    /**
     * Builds hot_topics.json with one topic whose script alternates speakers, the first speaker on
     * odd turns and Agent on even ones; turns = 3 gives x1, x2, x3 from the first speaker, then
     * Agent, then the first speaker.
     */
    private fun topics(turns: Int) =
        """{"topics":[{"id":"t","title":"T","hook":"h","script":[${(1..turns).joinToString { """{"from":"${if (it % 2 == 1) "zack" else "Agent"}","text":"x$it"}""" }}]}]}"""

    private val skill = "# S\n- **能力圈** 之内\n\n## 诚实边界\n- 不代表本人\n"

    @Test
    fun loaderSkipsBadPackagesAndLoadsTheRest() {
        // Each package differs from good in one thing: 4 presets instead of 5, a 7-turn script
        // instead of 4, or no SKILL.md. The test expects only good to load.
        val files = mapOf(
            "agents/good/meta.json" to meta("good", 5), "agents/good/SKILL.md" to skill, "agents/good/hot_topics.json" to topics(4),
            "agents/few-presets/meta.json" to meta("few-presets", 4), "agents/few-presets/SKILL.md" to skill,
            "agents/few-presets/hot_topics.json" to topics(4),
            "agents/long-script/meta.json" to meta("long-script", 5), "agents/long-script/SKILL.md" to skill,
            "agents/long-script/hot_topics.json" to topics(7),
            "agents/no-skill/meta.json" to meta("no-skill", 5), "agents/no-skill/hot_topics.json" to topics(4),
        )
        // open throws FileNotFoundException for any path missing from the map, which is how the
        // package without SKILL.md presents itself to the loader.
        val loader = AgentPackageLoader(
            open = { ByteArrayInputStream((files[it] ?: throw FileNotFoundException(it)).toByteArray()) },
            listIds = { listOf("few-presets", "good", "long-script", "no-skill") },
        )
        val loaded = loader.loadAll()
        assertEquals(listOf("good"), loaded.map { it.meta.id })
        // Without highlights in meta.json they come from SKILL.md; without profile.json the profile is empty.
        assertEquals(listOf("能力圈 之内", "不代表本人"), loaded[0].meta.highlights)
        assertTrue(loaded[0].profile.posts.isEmpty())
    }

    @Test
    fun sseDeltasSurviveChunkEdges() {
        // The buffer carries text across calls, so a chunk cut off mid-event yields nothing until
        // the rest arrives.
        val buffer = StringBuilder()
        assertEquals(emptyList<String>(), SseChatParser.drain(buffer, "data: {\"choices\":[{\"delta\":{\"content\":\"耐"))
        // Completing the first event yields its delta, and the trailing "da" stays buffered as the
        // start of the next line.
        assertEquals(listOf("耐"), SseChatParser.drain(buffer, "\"}}]}\n\nda"))
        // This data line ends with a single newline and still yields its delta, while the ": ping"
        // comment line and [DONE] add nothing.
        assertEquals(listOf("心"), SseChatParser.drain(buffer, "ta: {\"choices\":[{\"delta\":{\"content\":\"心\"}}]}\n: ping\ndata: [DONE]\n"))
    }

    @Test
    fun followUpsAreReadFromFencedOrBareArraysAndCappedAtEight() {
        // A fenced json array is accepted and its blank " " entry is dropped.
        assertEquals(listOf("a", "b"), parseFollowUps("```json\n[\"a\", \" \", \"b\"]\n```"))
        // Ten items, q1 to q10, come back as eight.
        assertEquals(8, parseFollowUps((1..10).joinToString(prefix = "[", postfix = "]") { "\"q$it\"" }).size)
        // A JSON object rather than an array gives an empty list, not an error.
        assertEquals(emptyList<String>(), parseFollowUps("{\"q\": \"a\"}"))
    }

    @Test
    fun promptTruncationKeepsTheHonestySection() {
        // The body is 6 characters repeated 3000 times, 18000 in all, far over the 2000 limit,
        // with the honesty section at the very end.
        val longSkill = "# S\n" + "很长的正文。".repeat(3000) + "\n## 诚实边界\n- 不代表本人\n"
        val prompt = PromptBuilder.systemPrompt("巴菲特", longSkill, maxChars = 2_000)
        assertTrue(prompt.length <= 2_000)
        // The cut is expected to fall in the body, marked by the ellipsis text, while the trailing
        // honesty section survives whole.
        assertTrue(prompt.contains("…(截断)…") && prompt.contains("## 诚实边界\n- 不代表本人"))
        // Under the default limit, a short skill is expected verbatim inside the prompt.
        assertTrue(PromptBuilder.systemPrompt("巴菲特", skill).contains(skill))
    }

    @Test
    fun retryInterceptorRetriesOnlyConnectionFaults() {
        // Counts the attempts that reach the faulting interceptor; it is shared by both clients
        // and reset between cases.
        var calls = 0
        // RetryInterceptor is added first, so it is the outer interceptor and each retry re-enters
        // the faulting one; a 1 ms backoff keeps the test fast.
        fun client(fault: IOException) = OkHttpClient.Builder()
            .addInterceptor(RetryInterceptor(maxRetries = 2, initialBackoffMs = 1))
            .addInterceptor { chain ->
                if (++calls < 3) throw fault
                // Reached on the third attempt only: calls 1 and 2 throw, so with maxRetries = 2
                // the first try and both retries make exactly 3 calls.
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body("ok".toResponseBody()).build()
            }.build()
        val request = Request.Builder().url("http://localhost/").build()
        assertEquals("ok", client(SocketException("Connection reset")).newCall(request).execute().body!!.string())
        assertEquals(3, calls)
        calls = 0
        // An IOException without a connection-fault message is not retried: one call is made and
        // the error reaches the caller.
        assertThrows(IOException::class.java) { client(IOException("bad request body")).newCall(request).execute() }
        assertEquals(1, calls)
        // Classification is expected to look past the outer exception to its cause's message.
        assertTrue(RetryInterceptor.isRetryable(IOException("wrapped", IOException("unexpected end of stream"))))
    }

    @Test
    fun chatClientRefusesUnreadySettingsAndReportsHttpErrors() {
        var hits = 0
        // Binds a free loopback port; every request gets a 500 with no body (length -1) and is
        // counted in hits.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex -> hits++; ex.sendResponseHeaders(500, -1); ex.close() }
            start()
        }
        try {
            val url = "http://localhost:${server.address.port}"
            val client = ChatApiClient()
            // A blank API key must fail before any request, which hits = 0 confirms; the failure
            // message is expected to point at the settings.
            val unready = runBlocking { client.complete(ApiSettings(url, " ", "m"), "s", "u") }
            assertTrue(unready.exceptionOrNull()!!.message!!.contains("设置"))
            assertEquals(0, hits)
            // With usable settings, the streaming call reaches the server and the 500 status is
            // expected in the failure message; the empty lambda ignores deltas.
            val failed = runBlocking { client.completeStream(ApiSettings(url, "k", "m"), "s", "u") {} }
            assertTrue(failed.exceptionOrNull()!!.message!!.contains("500"))
        } finally {
            // Stopped without delay, so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }

    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    @Test
    fun cacheInstallsOnlyWholePackagesAndNothingOutsideThem() {
        val root = Files.createTempDirectory("cache").toFile()
        val cache = AgentCache(File(root, "agents"))
        assertTrue(cache.needsDownload("a", 1))
        // The test expects this zip to install even though its hot_topics.json lacks the a/
        // prefix.
        cache.installFromZip("a", zip("a/meta.json" to "{\"version\":2}", "a/SKILL.md" to "s", "hot_topics.json" to "{}"))
        // The installed version is 2, read from meta.json; it matches 2 and is older than 3.
        assertFalse(cache.needsDownload("a", 2))
        assertTrue(cache.needsDownload("a", 3))
        // A zip that lacks a required file, or leaves the package, keeps the installed one.
        assertThrows(IllegalArgumentException::class.java) { cache.installFromZip("a", zip("a/meta.json" to "{\"version\":3}", "a/SKILL.md" to "s")) }
        // An entry that climbs out with ../ is rejected as a whole.
        assertThrows(IllegalArgumentException::class.java) { cache.installFromZip("a", zip("../evil.txt" to "x", "meta.json" to "{}")) }
        assertEquals(2, cache.versionOf("a"))
        assertFalse(File(root, "evil.txt").exists())
        // The file sits one level above agents; both reads below try to reach it through ..
        // segments and are expected to give null.
        File(root, "secret.txt").writeText("s")
        assertNull(cache.openFile("a", "../../secret.txt"))
        assertNull(cache.openAgentsPath("agents/../secret.txt"))
        assertEquals("s", cache.openAgentsPath("agents/a/SKILL.md")!!.reader().readText())
    }
}
