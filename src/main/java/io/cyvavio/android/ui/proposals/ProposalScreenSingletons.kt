/*
 * Holds the proposal screen's fixed icons and labels as composable lambdas in one object, so each
 * lambda is created once and callers pass the same instance on every use. Labels with a RowScope
 * receiver fit button content slots, and the others fit plain slots such as icons or standalone
 * text.
 */
package io.cyvavio.android.ui.proposals

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.cyvavio.android.ui.theme.LocalStatusColors
import io.cyvavio.android.ui.theme.Tones

object ProposalScreenSingletons {

    /**
     * Unlike the check and pending icons, this icon has a content description that accessibility
     * services can read.
     */
    val openOnHubIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = "Open on the hub")
    }

    /**
     * Shows the same text as signInAgainButtonLabel but is a separate lambda instance.
     */
    val signInAgainOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Sign in again") }

    val signInAgainButtonLabel: @Composable RowScope.() -> Unit = { Text("Sign in again") }

    val okTextButtonLabel: @Composable RowScope.() -> Unit = { Text("OK") }

    val landTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Land") }

    val cancelTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * Reads its tint from LocalStatusColors during composition, so it follows the status colors of
     * the nearest provider; the null description marks it decorative.
     */
    val checkCircleIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = LocalStatusColors.current.ok)
    }

    /**
     * No tint is passed, so Icon's default tint applies.
     */
    val sealedIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Lock, contentDescription = "Sealed")
    }

    /**
     * Takes its tint from the fixed Tones.pending value rather than a composition local, so
     * providers do not change it.
     */
    val pendingIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Schedule, contentDescription = null, tint = Tones.pending)
    }

    val askedToReviewText: @Composable () -> Unit = { Text("asked to review") }

    val reviewTextLabel: @Composable () -> Unit = { Text("Review") }

    val askForChangesText: @Composable () -> Unit = { Text("What you think; needed to ask for changes") }

    val approveButtonLabel: @Composable RowScope.() -> Unit = { Text("Approve") }

    val requestChangesOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Request changes") }

    val commentTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Comment") }

    val filesChangedText: @Composable () -> Unit = { Text("Files changed") }

    val eachFileWithDiffText: @Composable () -> Unit = { Text("Each file with its diff") }

    /**
     * Comes from the AutoMirrored set, so it flips in right-to-left layouts.
     */
    val keyboardArrowRightIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null)
    }
}
