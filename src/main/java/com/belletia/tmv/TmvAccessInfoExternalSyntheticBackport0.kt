/*
 * Declares an empty final class with no members or behavior.
 */
package com.belletia.tmv

public final class TmvAccessInfoExternalSyntheticBackport0 {
}
