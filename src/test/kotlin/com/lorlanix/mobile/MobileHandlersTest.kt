/*
 * Tests the mobile open, save, snapshot-library and inventory-link handlers. It drives them
 * through FakeGateway, an in-memory ProjectFileGateway, and Session, which holds the same mutable
 * states the mobile root passes to each action. The tests open a file and check the store, current
 * ref, loaded hash and recents, or the error text. Save writes in place when the file name matches
 * the project name and otherwise creates a new file. MobileSnapshotStore and
 * DesktopProjectFileGateway use real AppPreferences and files, so each of those tests saves the
 * preference it touches and restores it in `finally`.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.mutableStateOf
import com.lorlanix.gear.rules.EmbeddedInventory
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.persistence.ProjectBackups
import com.lorlanix.persistence.ScreenSnapshot
import com.lorlanix.persistence.encodeProject
import com.lorlanix.persistence.snapshotProjectData
import com.lorlanix.platform.AppPreferences
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** In-memory gateway: recents newest first; records what was saved and created. */
private class FakeGateway : ProjectFileGateway {
    /**
     * Newest recent first, as addRecent keeps it.
     */
    val recents = mutableListOf<ProjectRef>()
    /**
     * Refs written in place by saveProject.
     */
    val saved = mutableListOf<ProjectRef>()
    /**
     * Suggested names passed to createProject, one per save-as.
     */
    val created = mutableListOf<String>()
    /**
     * Returned by both open calls; null acts as a cancelled pick or a missing recent.
     */
    var opened: OpenedProjectFile? = null
    /**
     * Returned by createProject; null acts as a cancelled save-as.
     */
    var createdRef: ProjectRef? = null
    var folder: ProjectRef? = null
    /**
     * Returned by readFolderFiles; null makes the folder unreadable.
     */
    var folderFiles: Map<String, String>? = null

    override fun loadRecents(): List<ProjectRef> = recents.toList()
    /**
     * Removing first means re-adding a ref moves it to the front instead of listing it twice.
     */
    override fun addRecent(ref: ProjectRef) { recents.remove(ref); recents.add(0, ref) }
    override suspend fun openProject(): OpenedProjectFile? = opened
    override suspend fun openRecent(ref: ProjectRef): OpenedProjectFile? = opened
    override suspend fun createProject(suggestedName: String, bytes: ByteArray): ProjectRef? {
        created += suggestedName
        return createdRef
    }
    /**
     * Every in-place save succeeds.
     */
    override suspend fun saveProject(ref: ProjectRef, bytes: ByteArray): Boolean { saved += ref; return true }
    override suspend fun pickFolder(): ProjectRef? = folder
    override suspend fun readFolderFiles(ref: ProjectRef): Map<String, String>? = folderFiles
}

/** The open/save handlers' states, as the mobile root holds them. */
private class Session(val store: ProjectStore = ProjectStore(), val gateway: FakeGateway = FakeGateway()) {
    val openError = mutableStateOf<String?>(null)
    val catalogExtras = mutableStateOf<List<CatalogProduct>>(emptyList())
    val importCandidates = mutableStateOf<List<CustomProduct>>(emptyList())
    val currentRef = mutableStateOf<ProjectRef?>(null)
    val loadedHash = mutableStateOf<Int?>(null)
    val externalUpdate = mutableStateOf<ByteArray?>(null)
    val inProject = mutableStateOf(false)

    /**
     * Each call builds a fresh action from the session's states and invokes it at once.
     */
    fun open() = runBlocking {
        OpenProjectAction(gateway, openError, store, catalogExtras, importCandidates, currentRef, loadedHash, externalUpdate, inProject)()
    }
    fun openRecent(ref: ProjectRef) = runBlocking {
        OpenRecentProjectAction(gateway, ref, openError, store, catalogExtras, importCandidates, currentRef, loadedHash, externalUpdate, inProject)()
    }
    fun save() = runBlocking { SaveProjectAction(store, gateway, currentRef, loadedHash)() }
}

/**
 * Encodes a fresh project whose only change is its name, so opening it sets that name.
 */
private fun projectBytes(name: String): ByteArray {
    val source = ProjectStore()
    source.setProjectName(name)
    return encodeProject(snapshotProjectData(source))
}

class MobileHandlersTest {
    @Test
    fun openLoadsTheFileAndRecordsItAsCurrentAndRecent() {
        val s = Session()
        val ref = ProjectRef("/shows/Stage.ledproject", "Stage.ledproject")
        val bytes = projectBytes("Stage")
        s.gateway.opened = OpenedProjectFile(ref, bytes)
        s.open()
        assertEquals("Stage", s.store.projectName.value)
        assertEquals(ref, s.currentRef.value)
        // The loaded hash is the content hash of the exact bytes that were opened.
        assertEquals(bytes.contentHashCode(), s.loadedHash.value)
        assertEquals(listOf(ref), s.gateway.loadRecents())
        assertTrue(s.inProject.value)
        assertNull(s.openError.value)
    }

    @Test
    fun unreadableFileNamesTheFileAndLeavesTheProjectClosed() {
        val s = Session()
        s.gateway.opened = OpenedProjectFile(ProjectRef("/x/Broken.ledproject", "Broken.ledproject"), "not json".encodeToByteArray())
        s.open()
        // The error names the file by its display name, and a file that fails to decode is not
        // added to recents.
        assertEquals("Couldn't read Broken.ledproject", s.openError.value)
        assertFalse(s.inProject.value)
        assertTrue(s.gateway.loadRecents().isEmpty())
    }

    @Test
    fun cancelledPickShowsNoError() {
        val s = Session()
        // Starts with an old error, so the check shows that a pick returning null clears it.
        s.openError.value = "old"
        s.open()
        assertNull(s.openError.value)
    }

    @Test
    fun missingRecentReportsCouldNotOpen() {
        val s = Session()
        s.openRecent(ProjectRef("/gone/Old.ledproject", "Old.ledproject"))
        // The gateway returns null here, which gives "Couldn't open" rather than "Couldn't read".
        assertEquals("Couldn't open Old.ledproject", s.openError.value)
    }

    @Test
    fun saveWritesInPlaceWhenTheFileNameMatchesTheProjectName() {
        val s = Session()
        val ref = ProjectRef("/shows/Stage.ledproject", "Stage.ledproject")
        // "Stage" matches the file name Stage.ledproject without its extension, which is what
        // makes this an in-place save.
        s.store.setProjectName("Stage")
        s.currentRef.value = ref
        s.save()
        assertEquals(listOf(ref), s.gateway.saved)
        assertTrue(s.gateway.created.isEmpty())
        assertEquals(listOf(ref), s.gateway.loadRecents())
        assertFalse(s.store.isDirtyState.value)
        // After the save, the hash matches a fresh encoding of the store's current state.
        assertEquals(encodeProject(snapshotProjectData(s.store)).contentHashCode(), s.loadedHash.value)
    }

    @Test
    fun renamedProjectIsSavedAsANewFileUnderItsName() {
        val s = Session()
        val newRef = ProjectRef("/shows/Arena.ledproject", "Arena.ledproject")
        s.store.setProjectName("Arena")
        s.currentRef.value = ProjectRef("/shows/Stage.ledproject", "Stage.ledproject")
        s.gateway.createdRef = newRef
        s.save()
        // The new file is requested under the project name, and the old file is left untouched.
        assertEquals(listOf("Arena"), s.gateway.created)
        assertTrue(s.gateway.saved.isEmpty())
        assertEquals(newRef, s.currentRef.value)
        assertEquals(listOf(newRef), s.gateway.loadRecents())
    }

    @Test
    fun cancelledSaveAsKeepsTheProjectDirty() {
        val s = Session()
        s.store.setProjectName("Arena")
        // With no current ref and createdRef null, the save-as is cancelled: nothing is written
        // and the project stays dirty.
        s.save()
        assertNull(s.currentRef.value)
        assertNull(s.loadedHash.value)
        assertTrue(s.store.isDirtyState.value)
    }

    @Test
    fun snapshotLibrarySavesRenamesAndDeletes() {
        val wall = ScreenWall(name = "Main", widthPanels = 4, heightRows = 2)
        // The nanoTime suffix keeps the id distinct from entries already in the real preferences.
        val snap = ScreenSnapshot("test-snap-${System.nanoTime()}", "Main", listOf(wall.id.toString()), listOf(wall), emptyList(), 1L)
        // Seeded before the library's first use: one readable card and one that no longer decodes.
        val stored = AppPreferences.getString("snapshots_json", "")
        val kept = snap.copy(id = "kept-${snap.id}")
        // The second entry has only an id, so it cannot decode as a ScreenSnapshot.
        AppPreferences.putString("snapshots_json", "[${Json.encodeToString(ScreenSnapshot.serializer(), kept)},{\"id\":\"unreadable\"}]")
        try {
            // Only the readable entry is listed; the one that fails to decode is skipped.
            assertEquals(listOf(kept.id), MobileSnapshotStore.snapshots.value.map { it.id })
            snapshotLibraryCardSteps(snap)
            val written = AppPreferences.getString("snapshots_json", "")
            // After the library writes, the unreadable entry is still in the stored JSON, so a
            // write keeps entries it could not decode.
            assertTrue(kept.id in written && "\"unreadable\"" in written, written)
        } finally {
            AppPreferences.putString("snapshots_json", stored)
        }
    }

    private fun snapshotLibraryCardSteps(snap: ScreenSnapshot) {
        MobileSnapshotStore.save(snap)
        // A newly saved snapshot goes to the front of the list.
        assertEquals(snap.id, MobileSnapshotStore.snapshots.value.first().id)
        MobileSnapshotStore.save(snap.copy(name = "Main v2"))
        // Saving again with the same id replaces the entry instead of adding a second one.
        assertEquals(1, MobileSnapshotStore.snapshots.value.count { it.id == snap.id })
        MobileSnapshotStore.rename(snap.id, "Stage left")
        val renamed = MobileSnapshotStore.snapshots.value.first { it.id == snap.id }
        assertEquals("Stage left", renamed.name)
        assertTrue(renamed.updatedAt > 0)
        MobileSnapshotStore.delete(snap.id)
        assertTrue(MobileSnapshotStore.snapshots.value.none { it.id == snap.id })
    }

    @Test
    fun linkingAFolderReadsEachCsvAsAnInventory() = runBlocking {
        val gateway = FakeGateway()
        gateway.folder = ProjectRef("/inv", "inv")
        // Only the .csv file becomes an inventory, with its id taken from the file name without
        // the extension.
        gateway.folderFiles = mapOf(
            "Shop.csv" to "Name,In Stock\nSafety Cable,40\n",
            "notes.txt" to "ignored",
        )
        val busy = mutableStateOf(false)
        val linked = mutableStateOf<ProjectRef?>(null)
        val status = mutableStateOf<String?>(null)
        val matched = mutableStateOf<List<EmbeddedInventory>>(emptyList())
        val default = mutableStateOf<String?>(null)
        try {
            linkInventoryAction(gateway, busy, linked, status, matched, default)
            assertEquals(gateway.folder, linked.value)
            assertEquals(listOf("Shop"), matched.value.map { it.id })
            assertEquals(40, matched.value.single().toInventory().qty("Safety Cable"))
            // The busy flag is reset once linking finishes.
            assertFalse(busy.value)
            gateway.folderFiles = null
            // A refresh on a folder that can no longer be read reports the error in status.
            refreshInventoryAction(gateway, busy, status, matched, default)
            assertEquals("Couldn't read the inventory folder", status.value)
        } finally {
            // Unlinking clears the link the action recorded.
            MobileInventoryLink.unlink()
        }
    }

    @Test
    fun desktopGatewayKeepsRecentsNewestFirstAndReadsBackWhatItSavedWithABackup() = runBlocking {
        val gateway = DesktopProjectFileGateway()
        // Saved so the test's recents can be removed from the real preferences afterwards.
        val before = AppPreferences.getString("mobile.recents", "[]")
        val home = System.getProperty("user.home")
        val dir = createTempDirectory("gateway").toFile()
        val file = File(dir, "Stage.ledproject")
        // user.home points at the temp directory for the length of the test and is restored in
        // `finally`.
        System.setProperty("user.home", dir.path)
        try {
            val stage = ProjectRef(file.absolutePath, file.name)
            // The nanoTime name makes sure no such file exists.
            val gone = ProjectRef(File(file.parentFile, "missing-${System.nanoTime()}.ledproject").absolutePath, "missing.ledproject")
            gateway.addRecent(stage)
            gateway.addRecent(gone)
            gateway.addRecent(stage)
            // Adding stage again moves it ahead of gone. Only the first two entries are compared,
            // because the real recents may hold older entries.
            assertEquals(listOf(stage, gone), gateway.loadRecents().take(2))
            val bytes = projectBytes("Stage")
            assertTrue(gateway.saveProject(stage, bytes))
            assertEquals(stage, gateway.openRecent(stage)?.ref)
            assertContentEquals(bytes, gateway.reread(stage))
            // A recent whose file is missing opens as null.
            assertNull(gateway.openRecent(gone))
            // A save records a backup copy; the same bytes again record none.
            assertTrue(gateway.saveProject(stage, bytes))
            val backups = ProjectBackups.folderFor(file)
            assertContentEquals(bytes, ProjectBackups.existingBackups(backups).single().readBytes())
            // The backup folder records the project file's absolute path in location.txt.
            assertEquals(file.absolutePath, File(backups, "location.txt").readText().trim())
        } finally {
            System.setProperty("user.home", home)
            dir.deleteRecursively()
            AppPreferences.putString("mobile.recents", before)
        }
    }
}
