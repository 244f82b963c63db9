/*
 * Adapts a per-job content-type function into a lookup by list position, applying it to the job at
 * that index.
 */
package io.cyvavio.android.ui.flow

import io.cyvavio.android.api.FlowJob

private class RunJobTypeAt(
    private val contentType: (FlowJob) -> Any?,
    private val items: List<FlowJob>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
