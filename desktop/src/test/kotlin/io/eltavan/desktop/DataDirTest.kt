package io.eltavan.desktop

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class DataDirTest {
    @Test
    fun preparesAMissingDataDirAndReportsItCreated() {
        val dir = Files.createTempDirectory("dd").resolve("nested/data").toFile()
        assertIs<DataDirSetup.Created>(prepareDataDir(dir))
        assertEquals(DataDirSetup.Ready, prepareDataDir(dir))
    }
}
