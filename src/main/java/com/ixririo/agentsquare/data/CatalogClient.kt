/*
 * Reconciles locally cached agent packages with a remote catalog served over HTTP. refreshCatalog
 * fetches catalog.json from the base URL, asks the cache which entries need a download, and
 * installs each fetched zip through the cache. It then builds one AgentMeta per catalog entry,
 * first from the cached meta.json and SKILL.md and otherwise from the catalog's own fields. The
 * companion parsers turn catalog and meta JSON into domain objects; both throw on missing required
 * keys.
 */
package com.ixririo.agentsquare.data

import com.ixririo.agentsquare.domain.AgentMeta
import java.io.IOException
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The default parsePackage requires a cached meta.json and throws IOException without it, while a
 * missing SKILL.md just yields empty markdown; any replacement passed in is used for both the
 * offline and the reconciled path.
 */
class CatalogClient(
    private val cache: AgentCache,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
    private val parsePackage: (String) -> AgentMeta = { id ->
        val meta = cache.openFile(id, "meta.json")?.bufferedReader()?.use { it.readText() }
            ?: throw IOException("Missing cached meta for $id")
        val skill = cache.openFile(id, "SKILL.md")?.bufferedReader()?.use { it.readText() } ?: ""
        parseMetaJson(meta, skill)
    }
) {

    /** Reconcile local agents with a remote catalog. */
    suspend fun refreshCatalog(catalogBaseUrl: String): List<AgentMeta> = withContext(Dispatchers.IO) {
        val base = catalogBaseUrl.trim().trimEnd(*charArrayOf())
        // With no base URL nothing touches the network: every cached id is parsed, and a failure
        // here is not caught, so it propagates to the caller.
        if (base.isBlank()) return@withContext cache.listIds().map { parsePackage(it) }
        val remote = fetchCatalog(base)
        for (entry in remote.agents) {
            if (cache.needsDownload(entry.id, entry.version)) {
                // Download or install failures are swallowed per entry so the remaining entries
                // still get installed; such an entry then falls back to its catalog fields below.
                runCatching {
                    val bytes = downloadBytes(entry.packageUrl)
                    cache.installFromZip(entry.id, bytes)
                }
            }
        }
        // The result follows catalog order and contains only catalog entries, so cached agents the
        // catalog no longer lists are left out.
        remote.agents.map {
            // If the cached package cannot be parsed, the catalog entry is used with no presets; a
            // malformed distilled_at still throws and aborts the whole refresh.
            runCatching { parsePackage(it.id) }.getOrNull()
                ?: AgentMeta(
                    id = it.id,
                    displayName = it.displayName,
                    tagline = it.tagline,
                    avatar = it.avatar,
                    distilledAt = OffsetDateTime.parse(it.distilledAt).toInstant(),
                    version = it.version,
                    skillPath = "SKILL.md",
                    presets = emptyList()
                )
        }
    }

    fun fetchCatalog(catalogBaseUrl: String): RemoteCatalog {
        val base = catalogBaseUrl.trim().trimEnd(*charArrayOf())
        val url = "$base/catalog.json"
        val req = Request.Builder().url(url).get().build()
        // The body is read before the status check, and a non-2xx response becomes an IOException
        // carrying the HTTP code.
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("catalog fetch failed (${resp.code})")
            return parseCatalogJson(body)
        }
    }

    // Loads the whole package into memory; a non-2xx status or a null body both throw IOException.
    private fun downloadBytes(url: String): ByteArray {
        val req = Request.Builder().url(url).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("package download failed (${resp.code}) for $url")
            return resp.body?.bytes() ?: throw IOException("empty package body for $url")
        }
    }

    companion object {

    /**
     * Each entry key is read with getString or getInt, so a missing or mistyped field throws
     * JSONException and no partial catalog is returned.
     */
    fun parseCatalogJson(raw: String): RemoteCatalog {
        val o = JSONObject(raw)
        val arr = o.getJSONArray("agents")
        val agents = buildList {
            for (i in 0 until arr.length()) {
                val a = arr.getJSONObject(i)
                add(
                    CatalogAgentEntry(
                        id = a.getString(""),
                        version = a.getInt("version"),
                        displayName = a.getString("displayName"),
                        tagline = a.getString("tagline"),
                        avatar = a.getString("avatar"),
                        distilledAt = a.getString("distilled_at"),
                        packageUrl = a.getString("package_url")
                    )
                )
            }
        }
        return RemoteCatalog(
            updatedAt = o.getString("updated_at"),
            agents = agents
        )
    }

    /**
     * presets and highlights are optional arrays, and skill_path defaults to SKILL.md, while the
     * other fields are required.
     */
    fun parseMetaJson(raw: String, skillMarkdown: String = ""): AgentMeta {
        val o = JSONObject(raw)
        val presetsJson = o.optJSONArray("presets")
        val presets = buildList {
            if (presetsJson != null) {
                for (i in 0 until presetsJson.length()) add(presetsJson.getString(i))
            }
        }
        val highlightsJson = o.optJSONArray("highlights")
        val highlightsFromMeta = buildList {
            if (highlightsJson != null) {
                for (i in 0 until highlightsJson.length()) {
                    // Blank items are dropped after trimming; for example, ["  ", " Fast "] yields
                    // ["Fast"].
                    val h = highlightsJson.optString(i, "").trim()
                    if (h.isNotEmpty()) add(h)
                }
            }
        }
        // Highlights from meta win whenever at least one survives; otherwise they are extracted
        // from non-blank skill markdown, and otherwise the list is empty.
        val highlights = when {
            highlightsFromMeta.isNotEmpty() -> highlightsFromMeta
            skillMarkdown.isNotBlank() -> HighlightsExtractor.fromSkill(skillMarkdown)
            else -> emptyList()
        }
        return AgentMeta(
            id = o.getString(""),
            displayName = o.getString("displayName"),
            tagline = o.getString("tagline"),
            avatar = o.getString("avatar"),
            distilledAt = OffsetDateTime.parse(o.getString("distilled_at")).toInstant(),
            version = o.getInt("version"),
            skillPath = o.optString("skill_path", "SKILL.md"),
            presets = presets,
            highlights = highlights
        )
    }

    }
}
