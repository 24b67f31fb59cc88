package com.belletia.tmv

/**
 * The account as the portal describes it; daysRemaining is kept as text, blank when unknown.
 */
data class AccountInfo(
    val username: String,
    val status: String,
    val plan: String,
    val expiresAt: String,
    val daysRemaining: String,
    val subscriptionActive: Boolean,
    val subscriptionStatus: String,
)
