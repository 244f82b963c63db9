package io.cyvavio.android.ui.code

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlin.jvm.functions.Function4

private class CodeViewItemContent(private val items: List<AnnotatedString>, private val numbers: Int) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(it: LazyItemScope, i: Int, c: Composer, `$changed`: Int) {
        sourceInformation(c, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var `$changed` = `$changed`
        if ((`$changed` and 6) == 0) {
            `$changed` = `$changed` or if (c.changed(it)) 4 else 2
        }
        if ((`$changed` and 0x30) == 0) {
            `$changed` = `$changed` or if (c.changed(i)) 32 else 16
        }
        if (c.shouldExecute((`$changed` and 0x93) != 146, `$changed` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, `$changed`, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val line = items[i]
            c.startReplaceGroup(497838291)
            sourceInformation(c, "CN(i,line)*95@4479L582:CodeScreens.kt#d9krtl")
            val row: @Composable () -> Unit = {
                Row(
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = (i + 1).toString(),
                        color = MaterialTheme.colorScheme.outline,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.End,
                        modifier = Modifier
                            .width((numbers * 9 + 16).dp)
                            .padding(end = 8.dp),
                    )
                    Text(
                        text = line,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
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
