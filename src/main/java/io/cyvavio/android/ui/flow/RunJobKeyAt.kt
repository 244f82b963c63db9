/*
 * Adapts a per-job key function into a lookup by list position, applying it to the job at that
 * index.
 */
package io.cyvavio.android.ui.flow

import io.cyvavio.android.api.FlowJob

private class RunJobKeyAt(
    private val key: (FlowJob) -> Any?,
    private val items: List<FlowJob>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
