package com.ixririo.agentsquare.data

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * On-device store of agent packages. All methods are synchronous. Package version
 * is stored in `<pkgId>/meta.json` (key "version", Int semantics).
 *
 * Layout: `<root>/<pkgId>/{meta.json, SKILL.md, hot_topics.json, ...}`.
 * Paths of the form `agents/<pkgId>/...` map onto this layout, so
 * [openAgentsPath] just strips the `agents/` prefix.
 */
class AgentCache(private val root: File) {

    init {
        root.mkdirs()
    }

    /** Ids of all packages currently cached, sorted. Skips temp (.tmp) and backup (.bak) dirs. */
    fun listIds(): List<String> =
        (root.listFiles() ?: emptyArray())
            .filter {
                it.isDirectory &&
                    !it.name.endsWith(".tmp") &&
                    !it.name.endsWith(".bak") &&
                    File(it, "meta.json").isFile
            }
            .map { it.name }
            .sorted()

    /** Cached version for [id], or null when nothing is installed or meta.json can't be read. */
    fun versionOf(id: String): Int? {
        val meta = File(packageDir(id), "meta.json")
        if (!meta.isFile) return null
        return runCatching {
            JSONObject(meta.readText(Charsets.UTF_8)).getInt("version")
        }.getOrNull()
    }

    /** True when [remoteVersion] is strictly newer than what is cached, or nothing is cached. */
    fun needsDownload(id: String, remoteVersion: Int): Boolean {
        // An unreadable meta.json counts as not installed, forcing a download.
        val local = versionOf(id) ?: return true
        return remoteVersion > local
    }

    fun packageDir(id: String): File = File(root, id)

    /** File inside a package, or null if missing or not located within the package directory. */
    fun openFile(id: String, fileName: String): InputStream? {
        val dir = packageDir(id)
        val f = File(dir, fileName)
        // Canonical paths resolve ".." and symlinks, so an id or file name that leads out of the
        // package returns null.
        if (!isInside(root, dir) || !isInside(dir, f)) return null
        return if (f.isFile) FileInputStream(f) else null
    }

    private fun isInside(base: File, child: File): Boolean {
        val basePath = base.canonicalFile.path
        val childPath = child.canonicalFile.path
        // The trailing separator stops a sibling such as "rootX" from matching "root", and makes a
        // child equal to its base count as outside.
        return childPath.startsWith(basePath + File.separator)
    }

    /**
     * Open by a relative path such as `agents/<pkgId>/hot_topics.json`, reading
     * straight from the per-package cache. Returns null when the path has no package id.
     */
    fun openAgentsPath(agentsRelativePath: String): InputStream? {
        val trimmed = agentsRelativePath.removePrefix("agents/").trimStart('/')
        val slash = trimmed.indexOf('/')
        // A missing slash or an empty id before it yields null, e.g. "agents/abc/hot_topics.json"
        // gives id "abc" and file "hot_topics.json".
        if (slash <= 0) return null
        val id = trimmed.substring(0, slash)
        val file = trimmed.substring(slash + 1)
        return openFile(id, file)
    }

    /**
     * Install a `.zip` whose entries are `<pkgId>/<path>` or bare `<path>`. Uses a temp
     * directory, requires meta.json / SKILL.md / hot_topics.json to be present, then
     * replaces the destination, keeping a backup until the swap succeeds.
     */
    fun installFromZip(id: String, zipBytes: ByteArray) {
        require(id.isNotBlank() && !id.contains('/') && !id.contains('\\') &&
            id != "." && id != "..") { "Illegal package id: $id" }
        val dest = packageDir(id)
        val tmp = File(root, "$id.tmp")
        val backup = File(root, "$id.bak")
        // Clears leftovers from an interrupted install; listIds ignores these suffixes.
        if (tmp.exists()) tmp.deleteRecursively()
        if (backup.exists()) backup.deleteRecursively()
        try {
            tmp.mkdirs()
            ZipInputStream(ByteArrayInputStream(zipBytes)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        var name = entry.name.replace('\\', '/')
                        // Both layouts land at the temp root, e.g. "abc/SKILL.md" and "SKILL.md"
                        // both become SKILL.md for id "abc".
                        if (name.startsWith("$id/")) name = name.removePrefix("$id/")
                        require(!name.contains("..") && !name.startsWith("/")) {
                            "Illegal zip entry: ${entry.name}"
                        }
                        val out = File(tmp, name)
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { zis.copyTo(it) }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
            // Checked before any swap, so an incomplete archive never replaces a working package.
            require(File(tmp, "meta.json").isFile) { "Installed package for $id missing meta.json" }
            require(File(tmp, "SKILL.md").isFile) { "Installed package for $id missing SKILL.md" }
            require(File(tmp, "hot_topics.json").isFile) {
                "Installed package for $id missing hot_topics.json"
            }

            // Replace destination only after the replacement tree is fully extracted.
            if (dest.exists()) {
                // The old tree is moved aside rather than deleted so it can be restored if the
                // next rename fails.
                require(dest.renameTo(backup)) { "Failed to move existing package aside for $id" }
            }
            // On a failed rename the old package is renamed back, so the previous install stays in
            // place.
            if (!tmp.renameTo(dest)) {
                if (backup.exists()) backup.renameTo(dest)
                error("Failed to atomically install package $id")
            }
            if (backup.exists()) backup.deleteRecursively()
        } catch (e: Exception) {
            if (tmp.exists()) tmp.deleteRecursively()
            throw e
        }
    }
}
