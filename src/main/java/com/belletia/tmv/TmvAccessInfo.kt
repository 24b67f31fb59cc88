/*
 * Holds access status; needsClaim is true only for an inactive record that is blocked or
 * transferred, either by flag or by state string.
 */
package com.belletia.tmv

data class TmvAccessInfo(
    val state: String = "active",
    val active: Boolean = true,
    val blocked: Boolean = false,
    val transferred: Boolean = false,
    val available: Boolean = false,
    val activeDeviceName: String = "",
    val activeDeviceType: String = "",
    val generation: Long = 0L,
) {
    val needsClaim: Boolean
        get() = !active && (blocked || transferred || state == "blocked" || state == "transferred")

    val subscriptionRequired: Boolean
        get() = state == "subscription_required"
}
