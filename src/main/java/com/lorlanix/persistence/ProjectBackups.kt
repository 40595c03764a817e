package com.lorlanix.persistence

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Atomic project saving plus the "Backups" history folder.
 *
 *  - Bytes are written via temp-file + atomic move, so a crash mid-save
 *    can never corrupt the project's one working file, and
 *  - a timestamped immutable copy is recorded in a per-project backup folder
 *    (skipped when byte-identical to the newest backup, capped at
 *    [MAX_BACKUPS_PER_PROJECT] per project).
 *
 * Backup roots are OS-aware:
 *  - macOS:   ~/Library/Application Support/LorlaNix/Backups
 *  - Windows: %APPDATA%/LorlaNix/Backups
 *  - Linux:   ~/.lorlanix/backups
 */
object ProjectBackups {
    const val MAX_BACKUPS_PER_PROJECT = 20

    private val stamp: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")

    /**
     * Writes [bytes] to [file] durably and atomically: the content is written to a
     * temp file in the same directory (and flushed to disk) and then moved over the
     * target, so a crash or power loss mid-save leaves either the previous file or
     * the complete new one — never a truncated/corrupt project.
     */
    fun writeAtomically(
        file: File,
        bytes: ByteArray,
    ) {
        val target = file.absoluteFile
        val dir = target.parentFile ?: File(".")
        if (!dir.exists()) dir.mkdirs()
        // The temp file lives in the target's directory so the move stays on one filesystem, where
        // an atomic rename is possible.
        val tmp = File.createTempFile(target.name + ".", TEMP_SUFFIX, dir)
        try {
            tmp.outputStream().use { out ->
                out.write(bytes)
                // Forces the bytes to disk before the rename, so a power loss cannot leave the new
                // name pointing at unflushed content.
                out.fd.sync()
            }
            try {
                Files.move(
                    tmp.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Without atomic move support the replace can be observed half-done, but the temp
                // content is already complete and synced.
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (t: Throwable) {
            // Drops the partial temp file on any failure, then rethrows so callers still see the
            // error.
            runCatching { tmp.delete() }
            throw t
        }
    }

    /** Root folder for all project backups on this machine. */
    fun backupsRoot(): File {
        val os = System.getProperty("os.name").orEmpty()
        val home = System.getProperty("user.home")
        val root =
            when {
                os.startsWith("Mac", ignoreCase = true) ->
                    File(home, "Library/Application Support/LorlaNix/Backups")

                os.startsWith("Win", ignoreCase = true) -> {
                    // Falls back to the usual roaming profile path when the variable is absent.
                    val appData = System.getenv("APPDATA") ?: "$home/AppData/Roaming"
                    File(appData, "LorlaNix/Backups")
                }

                else ->
                    File(home, ".lorlanix/backups")
            }
        root.mkdirs()
        return root
    }

    /**
     * Stable backup folder for a project file: `<root>/<name>-<pathHash>`.
     * Keyed by the parent directory's absolute path so two projects that share
     * a name in different directories never mingle their histories.
     */
    fun folderFor(
        projectFile: File,
        root: File = backupsRoot(),
    ): File {
        val base =
            projectFile.name
                .removeSuffix(".ledproject")
                .ifBlank { "Untitled" }
        // Six hex digits of the parent path's hash tell same-named projects in different
        // directories apart; collisions are possible, so this is a folder key and not an identity.
        val key =
            projectFile.absoluteFile.parent
                .orEmpty()
                .hashCode()
                .toUInt()
                .toString(16)
                .padStart(8, '0')
                .takeLast(6)
        return File(root, "${sanitize(base)}-$key")
    }

    /**
     * Records an immutable timestamped backup copy of [bytes] in the project's
     * backup folder. Returns the backup file, or null when identical to the
     * newest existing backup.
     */
    fun recordBackup(
        projectFile: File,
        bytes: ByteArray,
        root: File = backupsRoot(),
    ): File? {
        val folder = folderFor(projectFile, root)
        if (!folder.exists()) folder.mkdirs()
        val existing = existingBackups(folder)
        val newest = existing.lastOrNull()
        // An unreadable newest backup counts as different, so a read failure records a new copy
        // rather than skipping it.
        if (newest != null && runCatching { newest.readBytes().contentEquals(bytes) }.getOrDefault(false)) {
            return null
        }
        // Records the project's absolute path in the backup folder.
        runCatching { File(folder, "location.txt").writeText(projectFile.absolutePath + "\n") }
        // Millisecond stamps make same-second saves distinct by themselves; the loop
        // only guards the case where the clock hasn't advanced between two saves.
        var candidate = File(folder, "${LocalDateTime.now().format(stamp)}.ledproject")
        // Stamps sort lexically in time order, which existingBackups and prune rely on; a name
        // clash waits a millisecond and restamps until it is unique.
        while (candidate.exists()) {
            Thread.sleep(1)
            candidate = File(folder, "${LocalDateTime.now().format(stamp)}.ledproject")
        }
        // Backups go through the same atomic path, so a crash never leaves a truncated newest
        // backup that later deduplication would compare against.
        writeAtomically(candidate, bytes)
        prune(folder)
        return candidate
    }

    /** Existing backups for a project, oldest first. */
    fun existingBackups(folder: File): List<File> {
        val files = folder.listFiles { f -> f.isFile && f.name.endsWith(".ledproject") }
        return files?.sortedBy { it.name } ?: emptyList()
    }

    private fun prune(folder: File) {
        val all = existingBackups(folder)
        if (all.size <= MAX_BACKUPS_PER_PROJECT) return
        // Deletes the oldest names first; with 23 backups the first 3 go. Failed deletes are
        // ignored and retried on the next prune.
        all.take(all.size - MAX_BACKUPS_PER_PROJECT).forEach { runCatching { it.delete() } }
    }

    private fun sanitize(name: String): String =
        name.map { c -> if (c.isLetterOrDigit() || c == '-' || c == '_' || c == ' ') c else '_' }
            .joinToString("")
            .trim()
            .ifBlank { "Untitled" }

    private const val TEMP_SUFFIX = ".saving"
}
