package ru.ralvevex.pos

import androidx.compose.ui.test.onAllNodesWithText
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import stubs.VenueServer

/**
 * The Evotor register on the LAN. The stand-in (stubs/EvotorRegister.kt) runs in the network
 * namespace that stubs/evotor-netns.sh makes (10.231.7.2:8765; needs root), brought up here.
 */
class EvotorLanJobsTest : JobTest() {
    companion object {
        private fun netns(vararg args: String) {
            val java = System.getProperty("java.home") + "/bin/java"
            val process = ProcessBuilder("bash", "stubs/evotor-netns.sh", *args).inheritIO()
                .apply { environment()["JAVA"] = java; environment()["JAVA_OPTS"] = "-Devotor.step.ms=300 -Devotor.pay.ms=3000" }
                .start()
            assertEquals("evotor-netns.sh ${args[0]}", 0, process.waitFor())
        }

        @JvmStatic @BeforeClass fun up() =
            netns("up", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"))

        @JvmStatic @AfterClass fun down() = netns("down")
    }

    @Test fun evotorOnTheLan() {
        VenueServer.site(VenueServer.COUNTER).flags.apply { put("evotor_cloud", false); put("evotor_lan_payment", true) }
        signIn(VenueServer.COUNTER, "admin")
        tap("Стойка")
        see("№3")
        tap("Эвотор")
        type("Адрес кассы Падачи", "10.231.7.2")
        type("Код подключения", "123456")
        tap("Сохранить")
        see("Сохранена касса 10.231.7.2", substring = true)
        tap("Проверить")
        see("Эвотор ответил по Wi-Fi")
        tap("Отключить")
        see("Привязка удалена с планшета")
        type("Код подключения", "123456")
        tap("Сохранить")
        see("Эвотор подключён")
        tap("Отмена")
        // Printed and paid at the register: the send follows the command until the receipt opens.
        tap("Передать на Эвотор")
        see("Ответ Эвотора сохранён")
        // The guest pays; the board's next sync finds the command paid and reports it.
        app.waitUntil(20_000) {
            app.mainClock.advanceTimeBy(10_000)
            app.onAllNodesWithText("Чек оплачен на Эвоторе", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        see("Оплачено")
    }

    @Test fun commandsArePolledUntilTheyChange() {
        VenueServer.site(VenueServer.COUNTER).flags["evotor_lan_payment"] = true
        val api = PosApi(VenueServer.COUNTER).apply { login("admin", "admin123") }
        val lan = EvotorLan(app.activity, api).apply { pair("http://10.231.7.2:8765/", "123456", "") }
        val link = lan.link()!!
        // A command the register never received (404) is passed over.
        api.lanTransfer(101, JSONObject().put("device_id", link.device).put("", ""))
        assertNull(lan.sync(link))
        // Sent: followed until the receipt opens; an unchanged open receipt is not reported again.
        assertEquals("Ответ Эвотора сохранён", lan.send(102, link))
        assertNull(lan.sync(link))
        var synced: String? = null
        app.waitUntil(20_000) { synced = lan.sync(link); synced != null }
        assertEquals("102Чек оплачен на Эвоторе", synced)
        // Sent again: the stored result comes back, no second receipt.
        assertEquals("Чек оплачен на Эвоторе", lan.send(102, link))
        assertNull(lan.sync(link))
    }
}
