package com.Renrivo.android.slitte.events

import com.Renrivo.android.account.api.models.Account

/**
 * Posted when an NFC card was read: its [rfid] and, when the card belongs to a known person,
 * the [account].
 */
class OnProCardEvent @JvmOverloads constructor(val rfid: String?, val account: Account? = null)
