/*
 * Checks ProjectBackups in a fresh temporary directory that the after-test hook deletes.
 * writeAtomically replaces a file's bytes and leaves no temporary file behind. recordBackup keeps
 * a per-project folder of distinct backups capped at MAX_BACKUPS_PER_PROJECT.
 */
package com.lorlanix.persistence

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ProjectBackupsTest {
    private val dir: File = createTempDirectory("backups").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun atomicWriteReplacesTheFileAndLeavesNoTempFile() {
        val file = File(dir, "projects/Show.ledproject")
        ProjectBackups.writeAtomically(file, "old".encodeToByteArray())
        ProjectBackups.writeAtomically(file, "new".encodeToByteArray())
        assertEquals("new", file.readText())
        // The projects folder did not exist before the first write, and afterwards it holds only
        // the target file, so no temporary file remains.
        assertEquals(listOf("Show.ledproject"), file.parentFile.list()!!.toList())
    }

    @Test
    fun backupsSkipRepeatsAndKeepTheNewestTwenty() {
        val root = File(dir, "root")
        val project = File(dir, "Show.ledproject")
        for (i in 1..23) assertNotNull(ProjectBackups.recordBackup(project, "v$i".encodeToByteArray(), root))
        // The same bytes as the newest backup record nothing.
        assertNull(ProjectBackups.recordBackup(project, "v23".encodeToByteArray(), root))

        val folder = ProjectBackups.folderFor(project, root)
        val kept = ProjectBackups.existingBackups(folder)
        // Twenty-three distinct recordings less the three oldest leave twenty backups.
        assertEquals(ProjectBackups.MAX_BACKUPS_PER_PROJECT, kept.size)
        // The three oldest were pruned; the rest stay oldest first.
        assertEquals((4..23).map { "v$it" }, kept.map { it.readText() })
        // The backup folder records the absolute path of the project it belongs to in
        // location.txt.
        assertEquals(project.absolutePath, File(folder, "location.txt").readText().trim())
    }
}
