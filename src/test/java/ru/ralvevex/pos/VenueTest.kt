/*
 * Checks how Venue.host turns typed input into a venue host name or null, and that Venue.allowed
 * accepts a URL only when it uses https on exactly the given host.
 */
package ru.ralvevex.pos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VenueTest {
    @Test fun hostNormalisesOnlyVenueAddresses() {
        assertEquals("cafe.tills.example", Venue.host(" https://Cafe.tills.example/ "))
        assertEquals("cafe.tills.example", Venue.host("cafe"))
        assertEquals("venue-one.example", Venue.host("venue-one.example"))
        assertEquals(Venue.DEMO, Venue.host(Venue.DEMO))
        // 63 characters is the longest accepted label; the 64-character one below gives null.
        assertEquals("x".repeat(63) + ".tills.example", Venue.host("x".repeat(63)))
        listOf("www", "api.tills.example", "hub", "a.b", "-cafe", "x".repeat(64), "cafe.example.com", "").forEach {
            assertNull(it, Venue.host(it))
        }
    }

    @Test fun allowedOnlyHttpsUrlsOfThisHost() {
        val host = "cafe.tills.example"
        assertTrue(Venue.allowed(host, "https://cafe.tills.example/media/a.jpg"))
        // An explicit port 443 passes, while 8443, user info, another host or a longer host ending
        // are refused below.
        assertTrue(Venue.allowed(host, "https://cafe.tills.example:443/a"))
        listOf(
            "http://cafe.tills.example/a", "https://other.tills.example/a", "https://u@cafe.tills.example/a",
            "https://cafe.tills.example:8443/a", "https://cafe.tills.example.evil.example/a", "https://cafe tills",
        ).forEach { assertFalse(it, Venue.allowed(host, it)) }
    }
}
