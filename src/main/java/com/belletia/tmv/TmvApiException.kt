/*
 * Carries an HTTP status, API error code, message, and optional access status.
 */
package com.belletia.tmv

class TmvApiException(
    val httpCode: Int,
    val apiCode: String,
    override val message: String,
    val access: TmvAccessInfo? = null,
) : Exception(message)
