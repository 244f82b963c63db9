package io.cyvavio.android.api

/** Proposal state filter, each with its query value. */
enum class ProposalState(val query: String) {
    /**
     * Query values are separate from constant names, so renaming a constant keeps its query.
     */
    Open("open"),
    Landed("landed"),
    Closed("closed"),
    All("all"),
}
