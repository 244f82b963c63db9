package io.cyvavio.android.ui.nav

import io.cyvavio.android.secondfactor.PhoneKey

// Refreshes the device's phone key.
internal fun refreshPhoneKey() = PhoneKey.refresh()
