package io.cyvavio.android.secondfactor

import android.content.Context

import io.cyvavio.android.api.PendingApproval

/**
 * Answer a demand: sign it with this phone's own key behind a prompt that
 * shows what is being approved.
 *
 * @param context The calling context used by the prompt.
 * @param pendingApproval The pending approval that was chosen to be signed.
 * @param bytes The bytes to sign.
 */
internal suspend fun approvalSign(
    context: Context,
    pendingApproval: PendingApproval,
    bytes: ByteArray,
): ByteArray? = PhoneKey.sign(context, "Approve on CyvaVio", pendingApproval.what, bytes)
