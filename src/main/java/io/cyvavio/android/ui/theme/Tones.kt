package io.cyvavio.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's named tones, resolved from the active theme.
 *
 * Most entries read a slot of the Material colour scheme; [restricted] and parts of [of] read
 * [LocalStatusColors].
 *
 * @see LocalStatusColors
 */
object Tones {

    /** Tone for a repository. */
    val repository: Color @Composable get() = MaterialTheme.colorScheme.primary

    /** Tone for a folder. */
    val folder: Color @Composable get() = MaterialTheme.colorScheme.primary

    /** Tone for supporting information. */
    val info: Color @Composable get() = MaterialTheme.colorScheme.primary

    /** Tone for a release. */
    val release: Color @Composable get() = MaterialTheme.colorScheme.tertiary

    /** Tone for a project. */
    val project: Color @Composable get() = MaterialTheme.colorScheme.tertiary

    /** Tone for a pending operation. Same slot as release. */
    val pending: Color @Composable get() = MaterialTheme.colorScheme.tertiary

    /** Tone for a restricted item: the status warn colour. */
    val restricted: Color @Composable get() = LocalStatusColors.current.warn

    /** Tone for ordinary running text. */
    val plain: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    /**
     * The tone for a notification / feed event kind.
     *
     * The rules, in order:
     * - `flow.failed` and `backup` take the status bad colour.
     * - `flow.fixed` and `backup.recovered` take the status ok colour.
     * - Kinds starting with `proposal.review` take tertiary.
     * - Kinds ending in `.comment`, and `mention`, take primary.
     * - Other kinds starting with `proposal` or `issue` take the status ok colour.
     * - Everything else takes primary.
     */
    @Composable
    fun of(kind: String): Color {
        val status = LocalStatusColors.current
        // An empty or unrecognised kind falls through to primary.
        return when {
            // Order matters: exact matches come first, then prefixes, so "proposal.review.comment"
            // takes tertiary, not primary, and "issue.comment" takes primary, not ok.
            kind == "flow.failed" || kind == "backup" -> status.bad
            kind == "flow.fixed" || kind == "backup.recovered" -> status.ok
            kind.startsWith("proposal.review") -> MaterialTheme.colorScheme.tertiary
            kind.endsWith(".comment") || kind == "mention" -> MaterialTheme.colorScheme.primary
            // These prefixes have no dot, so bare "proposal" and "issue", and any kind merely
            // starting with those letters, take ok.
            kind.startsWith("proposal") || kind.startsWith("issue") -> status.ok
            else -> MaterialTheme.colorScheme.primary
        }
    }
}
