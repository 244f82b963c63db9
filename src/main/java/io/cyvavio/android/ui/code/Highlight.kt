package io.cyvavio.android.ui.code

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import dev.snipme.highlights.Highlights
import dev.snipme.highlights.model.BoldHighlight
import dev.snipme.highlights.model.ColorHighlight
import dev.snipme.highlights.model.SyntaxLanguage
import dev.snipme.highlights.model.SyntaxThemes

/** Highlighting degrades to plain text above this size. */
const val MAX_HIGHLIGHT = 200_000

/**
 * Maps a path's extension (or, for makefiles and dockerfiles, its file name) to a
 * Highlights language.
 */
fun languageOf(path: String): SyntaxLanguage =
    when (path.substringAfterLast('/').lowercase().substringAfterLast('.', "")) {
        "kt", "kts" -> SyntaxLanguage.KOTLIN
        "rs" -> SyntaxLanguage.RUST
        "py" -> SyntaxLanguage.PYTHON
        "js", "mjs", "cjs", "jsx" -> SyntaxLanguage.JAVASCRIPT
        "ts", "tsx" -> SyntaxLanguage.TYPESCRIPT
        "go" -> SyntaxLanguage.GO
        "c", "h" -> SyntaxLanguage.C
        "cpp", "cc", "cxx", "hpp", "hh" -> SyntaxLanguage.CPP
        "java" -> SyntaxLanguage.JAVA
        "swift" -> SyntaxLanguage.SWIFT
        "cs" -> SyntaxLanguage.CSHARP
        "rb" -> SyntaxLanguage.RUBY
        "php" -> SyntaxLanguage.PHP
        "sh", "bash", "zsh" -> SyntaxLanguage.SHELL
        "dart" -> SyntaxLanguage.DART
        "pl", "pm" -> SyntaxLanguage.PERL
        else -> when (path.substringAfterLast('/').lowercase()) {
            "makefile", "dockerfile" -> SyntaxLanguage.SHELL
            else -> SyntaxLanguage.DEFAULT
        }
    }

/**
 * Tokenizes [code] into per-line [AnnotatedString]s with theme colors applied. Plain
 * text for unknown languages and for oversized files.
 */
fun highlightLines(code: String, path: String, dark: Boolean): List<AnnotatedString> {
    // A trailing newline yields a final empty line. A "\r" from CRLF text stays at the end of each
    // line.
    val parts = code.split('\n')
    val language = languageOf(path)
    // The split happens first, so plain and highlighted output always have the same number of
    // lines.
    if (language == SyntaxLanguage.DEFAULT || code.length > MAX_HIGHLIGHT) {
        return parts.map { AnnotatedString(it) }
    }
    val annotated = buildAnnotatedString {
        append(code)
        // If the tokenizer throws, the file is still shown, just without styling.
        val highlights = runCatching {
            Highlights.Builder()
                .code(code)
                .language(language)
                .theme(SyntaxThemes.default(darkMode = dark))
                .build()
                .getHighlights()
        }.getOrDefault(emptyList())
        for (highlight in highlights) {
            val start = highlight.location.start
            val end = highlight.location.end
            // Spans that are empty or fall outside `code` are skipped rather than applied.
            if (start < 0 || end > code.length || start >= end) continue
            // Highlight kinds other than color and bold are ignored.
            when (highlight) {
                is ColorHighlight -> addStyle(
                    SpanStyle(color = Color(highlight.rgb or 0xFF000000.toInt())),
                    start,
                    end,
                )
                is BoldHighlight -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
            }
        }
    }
    // Span offsets are UTF-16 indexes into `code`, so each line's slice is measured
    // in the same units.
    var offset = 0
    return parts.map { line ->
        val slice = annotated.subSequence(offset, offset + line.length)
        // For "ab\ncd", the first slice is 0..2, then offset becomes 3 and the second slice is
        // 3..5.
        offset += line.length + 1 // +1 for the newline separator
        slice
    }
}
