package io.cyvavio.android.secondfactor

/**
 * The message a phone signs to approve or refuse a sign-in.
 * Single source of truth for the bytes; nothing here assumes the
 * signer is software.
 */
object ApprovalMessage {
    /**
     * Fields sit one per line in this order; changing any byte changes what the signature covers.
     */
    fun of(id: String, number: Long, approve: Boolean): ByteArray =
        "cyvavio approval v1\n$id\n$number\n${if (approve) "approve" else "deny"}"
            .toByteArray(Charsets.UTF_8)
}
