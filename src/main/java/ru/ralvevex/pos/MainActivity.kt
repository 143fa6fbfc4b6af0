/*
 * Shows one full-screen Compose UI whose screen is chosen from the auth model's `ui` state and the
 * workspace model's `workspace` host. A non-null workspace host shows the web workspace instead of
 * every native screen. Otherwise the checks run in order: a blank venue host gives venue entry,
 * then no employee gives sign-in, then station, work shift, catalog, simulator, payment queue and
 * board, with sign-in as the fallback. The venue string is kept in activity preferences under
 * "venue", and stopping the activity outside a configuration change calls `auth.lock()`.
 */
package ru.ralvevex.pos

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

class MainActivity : EquipmentActivity() {
  private val auth: AuthModel by viewModels()

  override fun onStop() {
    // The activity is recreated on rotation while the view model survives, so only a real stop
    // locks.
    if (!isChangingConfigurations) auth.lock()
    super.onStop()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.statusBarColor = ink.toArgb()
    window.navigationBarColor = ink.toArgb()
    val prefs = getPreferences(Context.MODE_PRIVATE)
    // If nothing is stored or `Venue.host` yields null, `Venue.DEMO` is used.
    val savedVenue = prefs.getString("venue", null)?.let(Venue::host) ?: Venue.DEMO
    setContent {
      val workspace: WorkspaceModel = viewModel()
      val ui by auth.ui.collectAsStateWithLifecycle()
      val host by workspace.workspace.collectAsStateWithLifecycle()
      val states = rememberSaveableStateHolder()
      val employeeId = ui.employee?.id
      // Poll workplaces while signed in and no station is open
      LaunchedEffect(employeeId, ui.stationOpen) {
        // Keyed on employee id and `stationOpen`, so a change to either cancels and restarts the
        // loop. The first refresh comes only after 15 seconds.
        if (ui.employee == null || ui.stationOpen) return@LaunchedEffect
        while (true) {
          delay(15_000L)
          auth.refreshWorkplaces()
        }
      }
      MaterialTheme(colorScheme = ralvevexColors) {
        Surface(Modifier.fillMaxSize(), color = ralvevexColors.background) {
          val web = host
          if (web != null) {
            // Returning here skips the whole native screen chain below.
            WebWorkspace(web, ::devices, workspace::leave)
            return@Surface
          }
          val boundVenue = ui.host.isNotEmpty()
          if (!boundVenue) {
            // Shows the raw stored text rather than its `Venue.host` form, and falls back to
            // `savedVenue` only when nothing is stored.
            val draft = prefs.getString("venue", savedVenue) ?: savedVenue
            // The value is written to preferences before `auth.select`, so a restart reopens with
            // the same venue.
            VenueScreen(draft, ::devices, workspace::open) { value ->
              prefs.edit().putString("venue", value).apply()
              auth.select(value)
            }
          } else if (ui.employee == null) {
            AuthScreen(ui, auth, ::devices)
          } else if (ui.stationOpen && ui.station != null) {
            StationScreen(
              ui,
              auth::closeStation,
              auth::refreshStation,
              auth::changeStationItem,
              auth::stationReady,
            )
          } else if (ui.workShiftOpen && ui.employee != null) {
            val account = checkNotNull(ui.employee)
            // A key such as "cafe:42:shift" keeps saved screen state separate per venue and
            // employee. The close callback drops it so the next opening starts fresh.
            val shiftKey = "${ui.host}:${account.id}:shift"
            states.SaveableStateProvider(shiftKey) {
              // The shift-order callback is passed only for the "admin" and "waiter" roles; other
              // roles get null.
              WorkShiftScreen(
                ui,
                {
                  auth.closeWorkShiftScreen()
                  states.removeState(shiftKey)
                },
                auth::refreshWorkShift,
                auth::changeWorkShift,
                if (account.role in setOf("admin", "waiter")) auth::openShiftOrder else null,
              )
            }
          } else if (ui.catalogOpen && ui.employee != null) {
            // The same catalog flag leads to either the order menu with its draft or the plain
            // catalog.
            if (ui.orderMenu) {
              OrderMenu(ui, auth.draftFor(ui), auth::closeCatalog, auth::syncCatalog, auth, auth::selectDraftTable, auth::showCreatedOrder)
            } else {
              CatalogScreen(ui, auth::closeCatalog, auth::syncCatalog)
            }
          } else if (ui.simulatorOrderId != null && ui.employee != null) {
            SimulatorPaymentScreen(
              ui,
              auth::closeSimulator,
              auth::refreshSimulator,
              auth::startSimulator,
              auth::reconcileSimulator,
              auth::issueBoardOrder,
            )
          } else if (ui.paymentQueueOpen && ui.employee != null) {
            PaymentQueueScreen(ui, auth::closePaymentQueue, auth::refreshPaymentQueue, auth::openSimulatorOrder)
          } else if (ui.boardOpen && ui.employee != null) {
            val account = checkNotNull(ui.employee)
            val boardKey = "${ui.host}:${account.id}:board"
            states.SaveableStateProvider(boardKey) {
              // Follows the same saved-state pattern as the shift screen under a ":board" key,
              // cleared on close.
              OrdersBoard(ui, { auth.closeBoard(); states.removeState(boardKey) }, auth::syncBoard, auth::openOrderMenu, auth::openTable, auth::openAddition, auth::showOrderDetails, auth::showIssued, auth::moveBoardOrder, auth::issueBoardOrder, auth::prepayBoardOrder, auth::removeBoardItem, auth::openSimulator, auth::openPaymentQueue, auth)
            }
          } else {
            // Reached when an employee is signed in but no section flag is set.
            AuthScreen(ui, auth, ::devices)
          }
        }
      }
    }
  }
}
