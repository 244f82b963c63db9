package io.cyvavio.android.api

/**
 * An owner: a personal account or an organisation.
 */
sealed interface Owner {
    /** Username for a person, organisation name for an org. */
    val name: String

    /** Name to show in the UI. */
    val shownName: String

    /**
     * Both names are read through to the wrapped User on each access.
     */
    data class Person(val user: User) : Owner {
        override val name get() = user.username
        override val shownName get() = user.shownName
    }

    data class Org(val org: Organisation) : Owner {
        /**
         * Raw organisation name, even when a display name is set.
         */
        override val name get() = org.name

        // Falls back to the organisation name when no display name is set
        override val shownName get() = if (org.displayName.isBlank()) org.name else org.displayName
    }
}
