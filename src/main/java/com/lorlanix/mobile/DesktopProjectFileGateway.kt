/*
 * Backs the project file operations with desktop dialogs and plain files. File dialogs run on the
 * Swing dispatcher and reads and writes on Dispatchers.IO, and failures turn into null or false
 * through runCatching rather than thrown exceptions. Every ref's token is an absolute path, so
 * opening a recent file, rereading and saving simply rebuild a File from the token. Recents are
 * kept as a JSON list of refs in AppPreferences, newest first, one entry per token, at most
 * MAX_RECENTS. Project saves write atomically through ProjectBackups and then record a backup.
 */
package com.lorlanix.mobile

import com.lorlanix.persistence.ProjectBackups
import com.lorlanix.platform.AppPreferences
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Desktop [ProjectFileGateway]: file dialogs to pick, plain files to read and write. A ref's token
 * is the file's absolute path and its display name the file name; recents live in [AppPreferences].
 */
class DesktopProjectFileGateway : ProjectFileGateway {
    /**
     * With ignoreUnknownKeys, stored recents that carry fields ProjectRef lacks still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val recentsSer = ListSerializer(ProjectRef.serializer())

    /**
     * "[]" is the default before anything has been stored; if the stored text cannot be decoded,
     * the result is an empty list rather than an exception.
     */
    override fun loadRecents(): List<ProjectRef> =
        runCatching { json.decodeFromString(recentsSer, AppPreferences.getString(KEY_RECENTS, "[]")) }.getOrDefault(emptyList())

    override fun addRecent(ref: ProjectRef) {
        // The ref moves to the front and any older entry with the same token is dropped: recents
        // [B, A, C] plus A gives [A, B, C], and the result is cut to MAX_RECENTS.
        val list = (listOf(ref) + loadRecents().filter { it.token != ref.token }).take(MAX_RECENTS)
        AppPreferences.putString(KEY_RECENTS, json.encodeToString(recentsSer, list))
    }

    override suspend fun openProject(): OpenedProjectFile? {
        // The dialog runs on the Swing thread; a cancelled dialog gives null and nothing is read.
        val file = withContext(Dispatchers.Swing) { pickFile("Open project", FileDialog.LOAD, null) } ?: return null
        return read(file)
    }

    /**
     * No dialog is shown; a file that is missing or cannot be read gives null through read.
     */
    override suspend fun openRecent(ref: ProjectRef): OpenedProjectFile? = read(File(ref.token))

    override suspend fun createProject(suggestedName: String, bytes: ByteArray): ProjectRef? {
        val picked = withContext(Dispatchers.Swing) { pickFile("Save project", FileDialog.SAVE, "$suggestedName$EXT") } ?: return null
        // The extension is appended when the chosen name lacks it: "show" becomes
        // "show.ledproject", while "show.ledproject" is kept as it is.
        val file = if (picked.name.endsWith(EXT)) picked else File(picked.path + EXT)
        // A ref is returned only when the first save succeeded; a failed write gives null, so
        // callers never get a ref to a file that was not written.
        return refOf(file).takeIf { saveProject(it, bytes) }
    }

    override suspend fun saveProject(ref: ProjectRef, bytes: ByteArray): Boolean =
        withContext(Dispatchers.IO) {
            val file = File(ref.token)
            // The result reports only the atomic write. The backup is attempted only after a
            // successful write, and a failed backup is swallowed without changing the result.
            runCatching { ProjectBackups.writeAtomically(file, bytes) }.isSuccess
                .also { if (it) runCatching { ProjectBackups.recordBackup(file, bytes) } }
        }

    /**
     * Reads the current bytes at the ref's path again; null when they cannot be read.
     */
    override suspend fun reread(ref: ProjectRef): ByteArray? =
        withContext(Dispatchers.IO) { runCatching { File(ref.token).readBytes() }.getOrNull() }

    /**
     * Each PDF gets its own save dialog, queued one after another on the Swing event thread.
     */
    override fun sharePdfs(files: List<Pair<String, ByteArray>>) = files.forEach { (name, bytes) -> saveAs(name, bytes) }

    override fun shareFile(fileName: String, bytes: ByteArray, mimeType: String) = saveAs(fileName, bytes)

    override suspend fun pickFolder(): ProjectRef? {
        val folder = withContext(Dispatchers.Swing) {
            val chooser = JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
            // The selected directory, or null when the chooser is cancelled or closed.
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
        }
        return folder?.let { refOf(it) }
    }

    override suspend fun readFolderFiles(ref: ProjectRef): Map<String, String>? = withContext(Dispatchers.IO) {
        // Takes only regular files directly in the folder, keyed by file name, with subfolders
        // skipped; null when listFiles gives null, for example when the path is not a directory.
        File(ref.token).listFiles()?.filter { it.isFile }?.associate { it.name to it.readText() }
    }

    /** Asks where to save [bytes]; the dialog opens from its own event, as callers may be mid-frame. */
    private fun saveAs(name: String, bytes: ByteArray) = SwingUtilities.invokeLater {
        // Cancelling the dialog writes nothing.
        val file = pickFile("Save", FileDialog.SAVE, name) ?: return@invokeLater
        // A failed write is reported in an error dialog instead of being passed back to the
        // caller.
        runCatching { file.writeBytes(bytes) }.onFailure {
            JOptionPane.showMessageDialog(null, "Could not save ${file.name}: ${it.message}", "Save failed", JOptionPane.ERROR_MESSAGE)
        }
    }

    private suspend fun read(file: File): OpenedProjectFile? = withContext(Dispatchers.IO) {
        // Pairs the file's ref with its bytes; any read failure gives null.
        runCatching { OpenedProjectFile(refOf(file), file.readBytes()) }.getOrNull()
    }

    /**
     * The absolute path is the token, so the ref stays valid whatever the working directory is
     * when it is used later.
     */
    private fun refOf(file: File) = ProjectRef(token = file.absolutePath, displayName = file.name)

    /** Shows the system file dialog; null when cancelled. */
    private fun pickFile(title: String, mode: Int, suggested: String?): File? {
        // The dialog has no owner frame; making it visible blocks until the user closes it,
        // because AWT file dialogs are modal.
        val dialog = FileDialog(null as Frame?, title, mode)
        if (suggested != null) dialog.file = suggested
        dialog.isVisible = true
        // The dialog's file name is null when the user cancels.
        val name = dialog.file ?: return null
        return File(dialog.directory, name)
    }

    /**
     * Preference key for recents, the project file extension and the recents cap.
     */
    private companion object {
        const val KEY_RECENTS = "mobile.recents"
        const val EXT = ".ledproject"
        const val MAX_RECENTS = 10
    }
}
