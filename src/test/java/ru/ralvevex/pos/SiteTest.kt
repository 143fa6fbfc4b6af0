/*
 * Checks Site's derived answers (which screens are enabled, whether a hall register exists) and
 * lanIp's filtering of addresses, on plain values without Robolectric.
 */
package ru.ralvevex.pos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SiteTest {
    @Test fun enabledScreens() {
        val counter = Site("C", counter = true, features = setOf("stations"))
        // A counter site with stations enables orders but not kitchen.
        assertEquals(listOf(true, false), listOf("orders", "kitchen").map(counter::enabled))
        val hall = Site("H", counter = false, features = setOf("stations"), workplaces = setOf("orders", "bar"))
        // A hall site enables exactly the workplaces it lists.
        assertEquals(listOf(true, true, false), listOf("orders", "bar", "kitchen").map(hall::enabled))
        val noStations = Site("H", counter = false, features = emptySet())
        // Without the stations feature only orders is enabled.
        assertEquals(listOf(true, false), listOf("orders", "kitchen").map(noStations::enabled))
    }

    @Test fun hallRegisterNeedsHallAndAPaymentRoute() {
        // Only a hall site with at least one payment route has a hall register; a counter site has
        // none even with all three.
        assertEquals(
            listOf(false, true, true, true, false),
            listOf(
                Site("H", false, emptySet()),
                Site("H", false, emptySet(), kassaPayment = true),
                Site("H", false, emptySet(), evotorCloud = true),
                Site("H", false, emptySet(), lanPayment = true),
                Site("C", true, emptySet(), kassaPayment = true, evotorCloud = true, lanPayment = true),
            ).map { it.hallRegister },
        )
    }

    @Test fun lanIpAcceptsOnlyPrivateIpv4() {
        assertEquals("192.168.1.20", lanIp(" http://192.168.1.20:8765/ "))
        assertEquals("10.0.0.5", lanIp("10.0.0.5"))
        assertEquals("172.16.0.1", lanIp("172.16.0.1"))
        assertEquals("172.31.255.254", lanIp("172.31.255.254:8765"))
        // Refused: a public address, 172.32, 192.169, a leading zero, an octet of 256, three
        // octets, port 80, https and a host name.
        listOf(
            "8.8.8.8", "172.32.0.1", "192.169.0.1", "010.0.0.1", "10.0.0.256", "10.0.0", "10.0.0.1:80",
            "https://10.0.0.1", "evotor.local",
        ).forEach { assertNull(it, lanIp(it)) }
    }
}
