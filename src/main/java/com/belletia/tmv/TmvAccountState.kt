/*
 * Pairs account details with access status, which may be absent.
 */
package com.belletia.tmv

data class TmvAccountState(
    val account: AccountInfo,
    val access: TmvAccessInfo? = null,
)
