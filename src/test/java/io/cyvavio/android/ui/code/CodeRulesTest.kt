/*
 * Pins down the pure rules behind the code screens: how a folder listing is sorted and which entry
 * is its README, how source is split into highlighted lines, and when a change's files start
 * expanded.
 */
package io.cyvavio.android.ui.code

import dev.snipme.highlights.model.SyntaxLanguage
import io.cyvavio.android.api.DiffLine
import io.cyvavio.android.api.FileChange
import io.cyvavio.android.api.TreeEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CodeRulesTest {
    /**
     * Builds a tree entry under x/, typed dir or file.
     */
    private fun e(name: String, dir: Boolean = false) = TreeEntry(name, "x/$name", if (dir) "dir" else "file")

    @Test
    fun foldersFirstThenNamesIgnoringCaseAndTheReadmeByItsName() {
        val entries = listOf(e("b.kt"), e("Zeta", true), e("A.kt"), e("readme.txt"), e("README", true), e("README.md"), e("alpha", true))
        // Folders come before files, and within each group names compare without case, so README
        // sorts between alpha and Zeta and A.kt before b.kt.
        assertEquals(listOf("alpha", "README", "Zeta", "A.kt", "b.kt", "README.md", "readme.txt"), CodeViewModel.order(entries).map { it.name })
        // README.md wins over readme.txt, a bare README wins over readme.txt, names match without
        // case, and a folder is never taken as the README.
        assertEquals("README.md", CodeViewModel.readmeOf(entries)?.name)
        assertEquals("README", CodeViewModel.readmeOf(listOf(e("readme.txt"), e("README")))?.name)
        assertEquals("ReadMe.rst", CodeViewModel.readmeOf(listOf(e("a"), e("ReadMe.rst")))?.name)
        assertNull(CodeViewModel.readmeOf(listOf(e("README", true))))
    }

    @Test
    fun highlightingKeepsEveryLineWholeAndFallsBackToPlain() {
        // The first line holds a surrogate pair and an accented letter, so line splitting and
        // styling must keep multi-unit characters whole.
        val code = "val s = \"\uD834\uDD1Eé\" // clef\n\nfun x() = 1"
        val lines = highlightLines(code, "a.kt", dark = false)
        assertEquals(code.split('\n'), lines.map { it.text })
        // Index 2 is the code after the blank line, so it is the line expected to carry styles.
        assertTrue(lines[2].spanStyles.isNotEmpty())
        assertEquals(SyntaxLanguage.KOTLIN, languageOf("src/Main.KT"))
        assertEquals(SyntaxLanguage.SHELL, languageOf("ops/Makefile"))
        assertTrue(highlightLines(code, "notes.txt", false).all { it.spanStyles.isEmpty() })
        // Each repeated line is ten characters, so MAX_HIGHLIGHT / 10 + 1 lines run past the limit
        // and the whole text stays plain.
        assertTrue(highlightLines("val x = 1\n".repeat(MAX_HIGHLIGHT / 10 + 1), "a.kt", false).all { it.spanStyles.isEmpty() })
    }

    @Test
    fun smallChangesOpenEveryFileAndLargeOnesNone() {
        fun f(i: Int, lines: Int = 1) = FileChange("f$i", lines = List(lines) { DiffLine() })
        // Up to five files open by default; a sixth file, or one file with 401 diff lines, opens
        // none.
        assertEquals(setOf("f0", "f1", "f2", "f3", "f4"), openByDefault(List(5) { f(it) }))
        assertEquals(emptySet<String>(), openByDefault(List(6) { f(it) }))
        assertEquals(emptySet<String>(), openByDefault(listOf(f(0, 401))))
    }
}
