package io.cyvavio.android.api

/** A flow run joined with the repository it came from. */
data class UserFlowRun(
    val repository: String,
    val run: FlowRun,
) {
    /**
     * Splits at the first slash; any later slashes stay in name.
     */
    val owner: String get() = repository.substringBefore('/')
    /**
     * With no slash, both owner and name equal the whole repository.
     */
    val name: String get() = repository.substringAfter('/')
}
