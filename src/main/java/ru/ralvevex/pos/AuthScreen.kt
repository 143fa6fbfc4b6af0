/*
 * Compose screens for signing staff in at a venue and for their home screen once they are signed
 * in. AuthScreen reads AuthState and sends every user action to AuthModel. When an employee is set
 * it shows StaffHome; otherwise it shows a login or PIN-unlock form, or only a retry button while
 * site data is missing. StaffHome lays out action tiles according to the available width and opens
 * a profile dialog. That dialog hosts Profile for PIN, lock and logout, and TabletSettings for
 * admins. Most controls are disabled while s.busy is true, so a second model call is not started
 * while one is running.
 */
package ru.ralvevex.pos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleStartEffect

/**
 * Full-width bold button at least 54dp tall, used for the main action on the login form and in the
 * tablet-binding settings.
 */
@Composable
private fun Action(label: String, enabled: Boolean, click: () -> Unit) =
    Button(click, Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(min = 54.dp), enabled, shape = RoundedCornerShape(14.dp)) {
        Text(label, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }

/**
 * Masked single-line field. In PIN mode an edit that is longer than six characters or contains a
 * non-digit is rejected as a whole, and the field keeps its previous value. For example, pasting
 * "12a4" or typing a seventh digit leaves the text unchanged.
 */
@Composable
private fun Secret(value: String, label: String, pin: Boolean, change: (String) -> Unit) =
    OutlinedTextField(
        value,
        // PIN: не длиннее 6 символов и только цифры
        { if (!pin || it.length <= 6 && it.all { ch -> ch in '0'..'9' }) change(it) },
        Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = if (pin) KeyboardType.NumberPassword else KeyboardType.Password),
        singleLine = true,
    )

@Composable
fun AuthScreen(s: AuthState, model: AuthModel, devices: () -> Unit) {
    // StaffHome is wrapped in key(me.id), so state it remembers starts fresh when a different
    // employee signs in. The return skips the login page completely.
    s.employee?.let { me -> key(me.id) { StaffHome(s, model, devices) }; return }
    // During login, back calls model.back(), but it is ignored while a request is busy.
    BackHandler { if (!s.busy) model.back() }
    BrandedPage {
        // Uses the site name as the title and falls back to the host when the site or its name is
        // missing or blank.
        Text(s.site?.name.orEmpty().ifBlank { s.host }, fontFamily = display, fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, lineHeight = 32.sp)
        // The counter flag of the site decides whether the host is labelled as the counter or the
        // hall.
        s.site?.let { site -> Text(s.host + if (site.counter) "  ·  Стойка" else "  ·  Зал", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Spacer(Modifier.height(16.dp))
        if (s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        s.notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A null site means the venue has not been loaded, so only Retry is offered, and it is
        // hidden while busy.
        if (s.site == null) {
            if (!s.busy) Action("Повторить", true, model::retry)
        } else key(s.pin) {
            var login by remember { mutableStateOf("") }
            var secret by remember { mutableStateOf("") }
            // Clears the secret when the lifecycle stops or this block leaves composition, so a
            // typed password or PIN does not survive going to the background. The login is not
            // cleared.
            LifecycleStartEffect(Unit) { onStopOrDispose { secret = "" } }
            if (!s.pin) OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
            Secret(secret, if (s.pin) "PIN · 6 цифр" else "Пароль", s.pin) { secret = it }
            // PIN mode needs exactly six characters, which Secret guarantees are digits. Password
            // mode needs a non-blank login and a non-empty secret. In PIN mode the login field is
            // not shown, so model.login receives an empty login.
            Action(if (s.pin) "Разблокировать" else "Войти", !s.busy && if (s.pin) secret.length == 6 else login.isNotBlank() && secret.isNotEmpty()) { model.login(login, secret) }
            // Leaves PIN mode through the model so that a different employee can sign in with a
            // password.
            if (s.pin) TextButton({ model.cancelPin() }, enabled = !s.busy) { Text("Сменить сотрудника") }
        }
        TextButton({ model.back() }, enabled = !s.busy) { Text("← Назад") }
    }
}

@Composable
private fun StaffHome(s: AuthState, model: AuthModel, devices: () -> Unit) {
    // StaffHome is reached only from AuthScreen with employee set. checkNotNull would throw if
    // that ever did not hold.
    val me = checkNotNull(s.employee)
    // Saveable, so the open profile dialog survives a configuration change, unlike the PIN setup
    // flag in Profile.
    var profile by rememberSaveable { mutableStateOf(false) }
    // Counter mode only when a site is loaded and flagged as a counter. A null site falls back to
    // the hall wording.
    val counter = s.site?.counter == true
    val title = if (counter) "Стойка" else "Открытые заказы"
    val hint = if (counter) "Приготовление, оплата и выдача" else "Столы, готовность и выдача"
    // Back toggles the profile flag unless busy: it opens the dialog from the home screen and
    // closes it when it is open.
    BackHandler { if (!s.busy) profile = !profile }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    BoxWithConstraints(Modifier.widthIn(max = 1020.dp).fillMaxWidth()
        .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 28.dp)) {
        // At 630dp and wider, the title is larger and the two order tiles sit side by side. At
        // 500dp, for example, the tiles stack full width.
        val wide = maxWidth >= 630.dp
        Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(s.site?.name.orEmpty().ifBlank { s.host }, fontFamily = display, fontWeight = FontWeight.Bold, fontSize = if (wide) 32.sp else 23.sp)
                // The role label comes from roles, and an unknown role gives an empty label before
                // the separator.
                Text((roles[me.role] ?: "") + " · " + me.username, color = muted)
            }
            OutlinedButton({ profile = true }, Modifier.heightIn(min = 52.dp), enabled = !s.busy) { Text("Профиль") }
        }
        if (s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The notice is hidden here while the profile dialog is open, because the dialog shows it
        // itself.
        if (!profile) s.notice?.let { Text(it, color = stop) }
        // Both order tiles appear only when s.orderWorkplace is true. The second tile's title and
        // hint follow counter mode.
        if (s.orderWorkplace) if (wide) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            HomeAction("Новый заказ", "Меню и состав заказа", Icons.Default.Add, true, !s.busy, model::newOrder, Modifier.weight(1f))
            HomeAction(title, hint, Icons.AutoMirrored.Filled.List, false, !s.busy, model::orders, Modifier.weight(1f))
        } else {
            HomeAction("Новый заказ", "Меню и состав заказа", Icons.Default.Add, true, !s.busy, model::newOrder, Modifier.fillMaxWidth())
            HomeAction(title, hint, Icons.AutoMirrored.Filled.List, false, !s.busy, model::orders, Modifier.fillMaxWidth())
        }
        // A station value of "kitchen" shows the kitchen tile, and any other non-null value shows
        // the bar tile.
        s.station?.let { HomeAction(if (it == "kitchen") "Кухня" else "Бар", "Заказы и готовность позиций", Icons.AutoMirrored.Filled.List, true, !s.busy, model::openStation, Modifier.fillMaxWidth()) }
        // The disabled-workplace message is shown only to cook, bar and waiter roles, and only
        // when neither an order workplace nor a station is available.
        if (!s.orderWorkplace && s.station == null && me.role in setOf("cook", "bar", "waiter")) {
            Text("Рабочее место выключено. Обратитесь к владельцу заведения.", color = muted)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // The Shifts button appears only when the site features include "shifts". Without it,
            // the Staff button takes the whole row through its weight.
            if ("shifts" in s.site?.features.orEmpty()) OutlinedButton(model::openShifts, Modifier.weight(1f).heightIn(min = 60.dp), enabled = !s.busy, shape = RoundedCornerShape(14.dp)) { Text("Смены") }
            OutlinedButton(OpenCatalogAction(model), Modifier.weight(1f).heightIn(min = 60.dp), enabled = !s.busy, shape = RoundedCornerShape(14.dp)) { Text("Сотрудники") }
        }
        }
    }
    }
    // The profile dialog cannot be dismissed from outside while busy. The Close button is also
    // disabled while busy.
    if (profile) AlertDialog(
        { if (!s.busy) profile = false },
        confirmButton = { TextButton({ profile = false }, enabled = !s.busy) { Text("Закрыть") } },
        title = { Text("Профиль") },
        text = {
            Column(Modifier.widthIn(min = 360.dp).heightIn(max = 480.dp)
                .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(me.username, color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text((roles[me.role] ?: ""), color = muted)
                Text(s.host, color = muted)
                s.notice?.let { Text(it, color = stop) }
                Spacer(Modifier.height(12.dp))
                Profile(s, model, devices)
                TextButton(OpenCatalogAction(model), enabled = !s.busy) { Text("Сотрудники") }
            }
        },
    )
}

/**
 * Clickable tile card. Primary tiles use the orange and ink colours, and secondary tiles use
 * raised and paper. The icon has no content description, so the title and hint text carry its
 * meaning. Disabling only stops clicks; the colours stay the same.
 */
@Composable
private fun HomeAction(
    title: String,
    hint: String,
    icon: ImageVector,
    primary: Boolean,
    enabled: Boolean,
    action: () -> Unit,
    modifier: Modifier,
) = Surface(
    modifier,
    shape = RoundedCornerShape(18.dp),
    color = if (primary) orange else raised,
    contentColor = if (primary) ink else paper,
) {
    Column(
        Modifier.fillMaxWidth().heightIn(min = 142.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = action)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Icon(icon, null, Modifier.size(26.dp))
        Text(title, fontWeight = FontWeight.Bold, fontSize = 21.sp)
        Text(hint, color = if (primary) ink else muted, fontSize = 14.sp)
    }
}

@Composable
private fun Profile(s: AuthState, model: AuthModel, devices: () -> Unit) {
    // Plain remember, so the PIN dialog closes after a configuration change. pin and pinAgain are
    // remembered inside the if, so every opening starts with empty fields.
    var setup by remember { mutableStateOf(false) }
    // Saveable, so the expanded hardware section stays open across configuration changes.
    var advanced by rememberSaveable { mutableStateOf(false) }
    // The hardware and tablet-binding settings are offered only to the admin role.
    if (s.employee?.role == "admin") {
        TextButton({ advanced = !advanced }, enabled = !s.busy) { Text(if (advanced) "Скрыть настройки планшета" else "Кассовое оборудование") }
        if (advanced) TabletSettings(s, model, devices)
    }
    // With a PIN already set, Lock is offered. Otherwise the PIN setup dialog can be opened.
    if (s.pin) TextButton(model::lock, enabled = !s.busy) { Text("Заблокировать") }
    else TextButton({ setup = true }, enabled = !s.busy) { Text("Включить PIN") }
    TextButton(model::logout, enabled = !s.busy) { Text("Выйти") }
    // The buttons in this dialog are not tied to s.busy, unlike the rest of the profile.
    if (setup) {
        var pin by remember { mutableStateOf("") }
        var pinAgain by remember { mutableStateOf("") }
        // Confirm is enabled only when the first PIN has six digits and the repeat matches it. It
        // calls setPin and then closes the dialog.
        AlertDialog(
            { setup = false },
            confirmButton = { TextButton({ model.setPin(pin); setup = false }, enabled = pin.length == 6 && pin == pinAgain) { Text("Включить") } },
            dismissButton = { TextButton({ setup = false }) { Text("Отмена") } },
            title = { Text("Новый PIN") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("После пяти ошибок потребуется пароль.")
                    Secret(pin, "PIN · 6 цифр", true) { pin = it }
                    Secret(pinAgain, "Повторите PIN", true) { pinAgain = it }
                    // The mismatch error appears only once the repeat reaches six digits, so no
                    // error shows while it is still being typed.
                    if (pinAgain.length == 6 && pinAgain != pin) Text("PIN не совпадают", color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
}

@Composable
private fun TabletSettings(s: AuthState, model: AuthModel, devices: () -> Unit) {
    // For the demo host only the hardware check is offered, and the return skips all binding
    // controls.
    if (s.host == Venue.DEMO) {
        Text("В публичном демо назначение планшета отключено.")
        TextButton(devices, enabled = !s.busy) { Text("Проверить оборудование") }
        return
    }
    Text("Главный планшет отправляет команды кассовому оборудованию.")
    val binding = s.binding
    // Holds the pending binding action as "bind", "revoke" or "replace". An empty string means no
    // confirmation dialog is shown.
    var confirm by remember { mutableStateOf("") }
    // A null binding or any unrecognised state shows the unconfirmed message.
    Text(when (binding?.state) { "free" -> "Главный планшет не назначен"; "mine" -> "Это главный планшет"; "other" -> "Назначен другой планшет"; else -> "Привязка не подтверждена" }, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    // The key fingerprint and its generation are shown only when the fingerprint is not blank.
    if (binding != null && binding.fingerprint.isNotBlank()) Text("Ключ ${binding.fingerprint} · версия ${binding.generation}", fontFamily = body)
    if (binding?.demo == true) Text("В публичном демо назначение планшета отключено.")
    // Binding actions exist only for a loaded binding that is not a demo. A state outside free,
    // mine or other offers no action.
    if (binding != null && !binding.demo) {
        when (binding.state) {
            "free" -> Action("Назначить главным", !s.busy) { confirm = "bind" }
            "mine" -> TextButton({ confirm = "revoke" }, enabled = !s.busy) { Text("Отозвать привязку") }
            "other" -> Action("Заменить главный планшет", !s.busy) { confirm = "replace" }
        }
        // Confirming passes the pending action string to updateThisTabletRole and then clears it.
        // The title's else branch covers "revoke", and every action except "bind" shows the
        // warning about unfinished operations.
        if (confirm.isNotEmpty()) AlertDialog(
            { confirm = "" },
            confirmButton = { TextButton({ model.updateThisTabletRole(confirm); confirm = "" }) { Text("Подтвердить") } },
            dismissButton = { TextButton({ confirm = "" }) { Text("Отмена") } },
            title = { Text(when (confirm) { "bind" -> "Назначить этот планшет главным?"; "replace" -> "Заменить планшет ${binding.fingerprint}?"; else -> "Отозвать привязку?" }) },
            text = { Text(s.host + if (confirm == "bind") "\nУ заведения будет один главный планшет." else "\nПроверьте незавершённые операции. Прежний ключ потеряет права главного устройства.") },
        )
    }
    // Shown for any binding state, including a null binding, and disabled only while busy.
    TextButton({ model.update() }, enabled = !s.busy) { Text("Проверить сертификаты и заводские данные") }
    TextButton(devices, enabled = !s.busy) { Text("Проверить оборудование") }
}
