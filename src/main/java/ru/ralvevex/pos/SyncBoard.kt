/*
 * Refreshes the order board in one pass and returns the merged state. Site settings are read
 * first, and the pass stops early when orders are disabled. It may then link and sync the LAN
 * register. Orders, staff, serving orders, hall, tables and requests are loaded according to
 * counter mode and issuedOnly. The new state passes through syncRefundMessage and refreshEvotor,
 * and a pending payment check is settled from a re-read order. An IOException from the unguarded
 * calls keeps the old data and marks the board stale.
 */
package ru.ralvevex.pos

import java.io.IOException

internal suspend fun AuthModel.syncBoard(state: AuthState, client: PosApi): AuthState {
    // Set inside the bridge block, so the address and tax are kept even when sync fails.
    var lan: LanLink? = null
    return try {
        val site = client.site()
        if (!site.enabled("orders")) return state.withSite(site)
        val lanNotice = if ((site.counter || site.lanPayment) && site.lan && !state.issuedOnly) {
            // LoginExpired is rethrown, and any other failure becomes lanNotice text instead of
            // aborting the refresh.
            try {
                EvotorLan(application, client).let { bridge ->
                    val link = bridge.link()
                    lan = link
                    // Sync runs only with LAN payment enabled, and otherwise only the link is
                    // recorded.
                    if (link != null && site.lanPayment) bridge.sync(link) else null
                }
            } catch (error: LoginExpired) { throw error
            } catch (error: Notice) { error.text
            } catch (_: Exception) { "Не удалось сверить Эвотор. Проверьте подключение." }
        } else {
            null
        }
        val fresh = client.board(site.counter, state.issuedOnly)
        val staff = if (site.counter && !state.issuedOnly) {
            // On a network error the previous staff list is kept, while a Notice clears it.
            try { client.orderChoices(true).performers } catch (_: IOException) { state.boardStaff
            } catch (_: Notice) { emptyList() }
        } else {
            emptyList()
        }
        val serving = if (!site.counter && !state.issuedOnly) client.servingOrders() else null
        // The order under a pending payment check is re-read and paired with its prepay value.
        val paidOrder = state.paymentCheck?.let { payment -> client.order(payment.orderId) to payment.prepay }
        // Hall and tables follow the site just fetched.
        val hall = if (site.counter) {
            emptyList()
        } else {
            try { client.hall() } catch (_: Notice) { emptyList() } catch (_: IOException) { state.hall }
        }
        val tables = if (site.counter || state.issuedOnly) {
            state.tables
        } else {
            try { client.tables() } catch (_: Notice) { state.tables } catch (_: IOException) { state.tables }
        }
        // Requests are fetched only when serving orders were fetched.
        val requests = if (serving == null) null else client.requests()
        // detailsId is dropped if its order left the board, and receiptCheck is kept only while
        // its order has kassaWaiting set and is unpaid.
        refreshEvotor(
            state.copy(
                site = site, orders = fresh, boardStaff = staff, servingOrders = serving,
                requests = requests,
                detailsId = state.detailsId?.takeIf { id -> fresh.any { it.id == id } },
                lanAddress = lan?.ip, lanTax = lan?.tax, lanNotice = lanNotice,
                tables = tables, hall = hall, boardFresh = true, busy = false,
                receiptCheck = state.receiptCheck?.takeIf { id ->
                    fresh.any { order ->
                        order.id == id && order.kassaWaiting && !order.paid
                    }
                },
            ).syncRefundMessage(),
            client,
        ).let { synced ->
            if (paidOrder == null) {
                synced
            } else {
                // The re-read order ends the payment check, so payments are allowed again.
                paymentOutcome(synced.copy(paymentCheck = null), paidOrder.first, paidOrder.second)
            }
        }
    } catch (_: IOException) {
        // The wording depends on whether a payment check was pending, and it warns against
        // repeating the payment.
        state.copy(
            notice = if (state.paymentCheck == null) {
                "Нет связи. Статусы могут быть устаревшими."
            } else {
                "Ответ потерян. Проверяем состояние заказа. Не повторяйте расчёт."
            },
            boardFresh = false,
        )
    }
}
