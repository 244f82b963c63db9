package io.cyvavio.android.ui.code

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import io.cyvavio.android.api.ChangeSummary

import kotlin.jvm.functions.Function4

private class HistoryItemContent(private val items: List<ChangeSummary>, private val onOpenChange: (ChangeSummary) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(it: LazyItemScope, i: Int, c: Composer, `$changed`: Int) {
        sourceInformation(c, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var `$changed` = `$changed`
        if ((`$changed` and 6) == 0) {
            `$changed` = `$changed` or if (c.changed(it)) 4 else 2
        }
        if ((`$changed` and 0x30) == 0) {
            `$changed` = `$changed` or if (c.changed(i)) 32 else 16
        }
        if (c.shouldExecute((`$changed` and 0x93) != 146, `$changed` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, `$changed`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val change = items[i]
            c.startReplaceGroup(-1942026904)
            sourceInformation(c, "CN(c)*118@5633L19,118@5620L32:CodeScreens.kt#d9krtl")
            sourceInformationMarkerStart(c, 214449038, "CC(remember):CodeScreens.kt#9igjgp")
            val invalid = c.changed(onOpenChange) or c.changed(change)
            var remembered = c.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered = { onOpenChange(change) }
                c.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(c)
            val row: @Composable () -> Unit = {
                ChangeRow(change, onClick)
            }
            // The Compose compiler turns a composable lambda into a (Composer, Int) function.
            @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
            val rowContent = row as (Composer, Int) -> Unit
            rowContent(c, 0)
            c.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            c.skipToGroupEnd()
        }
    }
}
