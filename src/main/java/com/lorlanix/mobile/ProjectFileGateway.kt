package com.lorlanix.mobile

/**
 * Platform file gateway for `.ledproject` state files and workspace folders. The
 * **content** stays opaque bytes ([openProject] / [saveProject] take and return
 * bytes); this only moves it in and out of the filesystem.
 *
 * `null` from [openProject] / [createProject] means the user cancelled the picker.
 */
interface ProjectFileGateway {
    /** Recently-used `.ledproject` refs. */
    fun loadRecents(): List<ProjectRef>

    /** Record [ref] as a recent project. */
    fun addRecent(ref: ProjectRef)

    /** Open an *existing* `.ledproject` via the platform document picker. `null` = cancelled. */
    suspend fun openProject(): OpenedProjectFile?

    /** Re-open a [ref] chosen from the recents menu without forcing the picker. `null` = can't read it. */
    suspend fun openRecent(ref: ProjectRef): OpenedProjectFile?

    /**
     * Create a brand-new `.ledproject` via the platform "save-as" / create-document
     * dialog, suggesting [suggestedName], and write [bytes] to the chosen
     * destination. `null` = cancelled.
     */
    suspend fun createProject(suggestedName: String, bytes: ByteArray): ProjectRef?

    /** Re-save the current state into the file at [ref]. */
    suspend fun saveProject(ref: ProjectRef, bytes: ByteArray): Boolean

    /**
     * Re-read the bytes of the `.ledproject` tied to [ref] **without** any picker.
     * The default implementation returns `null`.
     */
    suspend fun reread(ref: ProjectRef): ByteArray? = null

    /** Export current project state using the platform share sheet. */
    fun shareProject(name: String, bytes: ByteArray) = Unit

    /** Export generated PDF bytes using the platform share sheet. */
    fun sharePdfs(files: List<Pair<String, ByteArray>>) = Unit

    /** Export one generated file using the platform share sheet. */
    fun shareFile(fileName: String, bytes: ByteArray, mimeType: String) = Unit

    /** Choose one local file and return its bytes, or `null` if cancelled. */
    suspend fun pickFileBytes(): ByteArray? = openProject()?.bytes

    /** Pick a folder and return a [ProjectRef] pointing at it. */
    suspend fun pickFolder(): ProjectRef? = null

    /**
     * List the readable workspace files in the folder behind [ref] — a map of
     * display-name → text contents. `null` = the ref isn't a readable folder.
     */
    suspend fun readFolderFiles(ref: ProjectRef): Map<String, String>? = null
}
