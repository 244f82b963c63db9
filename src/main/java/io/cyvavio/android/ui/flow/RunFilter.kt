package io.cyvavio.android.ui.flow

/** Run filter with its display label. */
enum class RunFilter(val label: String) { All("All"), Live("Live"), Failed("Failed") }
