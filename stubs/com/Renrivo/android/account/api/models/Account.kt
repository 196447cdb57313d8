// Stand-in for the maker's account library (com.Renrivo.android.account, not available): a user account as its api answers it.
package com.Renrivo.android.account.api.models

/** An account, known by its [personId]. */
class Account(val personId: String?)
