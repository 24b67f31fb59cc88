/*
 * Checks that mimeType prefers an explicit extension argument, otherwise reads the path's
 * extension while ignoring query, fragment and case, and returns null for an extension it does not
 * map, such as .ts.
 */
package com.belletia.tmv

import org.junit.Assert.assertEquals
import org.junit.Test

class NativePlaybackPolicyTest {
    @Test
    fun theMimeTypeFollowsTheGivenExtensionThenThePath() {
        assertEquals("application/x-mpegURL", NativePlaybackPolicy.mimeType("https://cdn/a/b.m3u8?x=1.mp4"))
        assertEquals("application/x-mpegURL", NativePlaybackPolicy.mimeType("https://cdn/play.mp4", "M3U8"))
        assertEquals("video/mp4", NativePlaybackPolicy.mimeType("https://cdn/v.MP4#t"))
        assertEquals(null, NativePlaybackPolicy.mimeType("https://cdn/live/42.ts"))
    }
}
