/*
 * Describes a site's mode, features and payment channels; the derived properties and enabled()
 * turn these flags into register and screen decisions.
 */
package ru.ralvevex.pos

data class Site(
    val name: String,
    val counter: Boolean,
    val features: Set<String>,
    val register: Boolean = false,
    val paymentSimulator: Boolean = false,
    val kassaPayment: Boolean = false,
    val evotorCloud: Boolean = false,
    val loyalty: Boolean = false,
    val redeem: Boolean = false,
    val lan: Boolean = false,
    val lanPayment: Boolean = false,
    val workplaces: Set<String> = setOf("orders", "kitchen", "bar"),
) {
    /**
     * Only non-counter sites with at least one of kassa, cloud or LAN payment use a hall register.
     */
    val hallRegister: Boolean get() = !counter && (kassaPayment || evotorCloud || lanPayment)
    val hallAqsi: Boolean get() = hallRegister && kassaPayment && !evotorCloud && !lanPayment

    /**
     * Counter sites show only orders; other sites need the screen in workplaces, and any screen
     * but orders also needs the stations feature.
     */
    fun enabled(screen: String) =
        if (counter) screen == "orders"
        else workplaces.contains(screen) && (screen == "orders" || features.contains("stations"))
}
