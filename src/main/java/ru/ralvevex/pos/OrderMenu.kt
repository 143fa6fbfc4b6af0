/*
 * Composable order-taking screen built around a caller-supplied `OrderDraft` and the session
 * state. `OrderMenu` keeps only view state: the category filter, the search query, the id of the
 * dish open in the picker and, on phones, whether the draft fills the screen. It lays out a
 * header, status banners and a body. The body is either a table chooser, or the catalog grid
 * (`productItems`) beside or instead of the draft panel (`DraftPanel` / `draftItems`). Tapping a
 * dish either adds it to the draft directly or sets the dish id that opens `DishPicker`, which
 * builds its rows with `variantItems`. Sending goes through `model.attemptOrder()`. The back
 * action unwinds the picker first, then the draft view, then closes the screen.
 */
package ru.ralvevex.pos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import coil.ImageLoader
import java.math.BigDecimal
import ru.ralvevex.pos.WorkShiftScreenSingletons.backIcon as menuBackIcon

/**
 * `selectTable` receives a table label from either the header dropdown or the full-screen table
 * grid. `openCreatedOrder` is reachable only from the created-order banner.
 */
@Composable
fun OrderMenu(session: AuthState, draft: OrderDraft, close: () -> Unit, refresh: () -> Unit, model: AuthModel, selectTable: (String) -> Unit, openCreatedOrder: () -> Unit) {
    // Kept as a `MutableState` rather than a delegate so `CategoryRow` can write it directly. A
    // null value means no category filter.
    val category = rememberSaveable { mutableStateOf<Long?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    // Only the id is saved, so it survives state restoration. It is resolved against the current
    // catalog further down, so a product that disappears after a refresh simply makes the picker
    // vanish.
    var dishId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Matters only on narrow screens. There it swaps the catalog for a full-screen `DraftPanel`,
    // and the back action clears it before closing.
    var draftOpen by rememberSaveable { mutableStateOf(false) }
    val appContext = LocalContext.current.applicationContext
    // One loader per application context, built on the shared `http` client. The
    // `DisposableEffect` shuts it down when the screen leaves composition or a new loader replaces
    // it.
    val images = remember(appContext) { ImageLoader.Builder(appContext).okHttpClient(http).build() }
    DisposableEffect(images) { onDispose { images.shutdown() } }
    val catalog = session.catalog
    val localTable = session.atTable(draft)
    val canRefresh = !session.busy
    // Tables can be chosen only for a new order at a site known not to be a counter. A null site
    // therefore also disables table choice, as does a pending order.
    val allowTable = session.appendTo == null && session.site?.counter == false && !session.pendingOrder
    val canPick = !session.pendingOrder && !session.busy
    val existing = session.appendOrder
    // Guest numbering continues from the order being appended to. Otherwise it starts at 0.
    val lastGuest = (existing?.lastGuest ?: 0)
    val visibleCategories = (catalog?.categories ?: emptyList()).filter { it.active }
    // Counts per variant id for the active guest only. For example, two lines of variant 7 with
    // quantities 1 and 2 give {7=3}. When the active guest is null, only lines with a null guest
    // are counted.
    val draftCounts = draft.lines.asSequence()
        .filter { it.key.guest == draft.activeGuest }
        .groupBy { it.key.variant }
        .mapValues { it.value.sumOf { line -> line.quantity } }
    // A saved category that is no longer visible resolves to null, so the grid falls back to
    // showing every category instead of an empty list.
    val activeCategory = visibleCategories.firstOrNull { it.id == category.value }?.id
    // The match is case-insensitive on the trimmed query. A blank query matches every name because
    // `contains("")` is true.
    val dishes = (catalog?.products ?: emptyList()).filter { activeCategory == null || it.category == activeCategory }.filter { it.name.contains(query.trim(), true) }
    val byCategory = dishes.groupBy { it.category }
    // Order matters: the open picker closes first, then the phone draft view. The screen itself
    // closes only when no request is running.
    val back = {
        if (dishId != null) { dishId = null }
        else if (draftOpen) draftOpen = false
        else if (!session.busy) close()
    }
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().background(ink).imePadding()) {
        Row(
            Modifier.fillMaxWidth().background(ink).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While busy, the button stays usable only to leave the draft view. Otherwise a busy
            // state would trap a phone user inside the full-screen draft.
            IconButton(onClick = back, enabled = !session.busy || draftOpen) { menuBackIcon() }
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(if (session.appendTo == null) "Новый заказ" else "Добавление позиций", color = paper, fontFamily = display, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
                // Subtitle fallback chain: the existing order's title, then the append order
                // number, then the table of a pending order if it is non-blank, then the site
                // name, then the host.
                Text(existing?.title ?: session.appendTo?.let { "Заказ №$it" } ?: session.draftTable.takeIf { session.pendingOrder && it.isNotBlank() }?.let { "Стол $it" } ?: session.site?.name ?: session.host, color = muted, fontSize = 13.sp)
            }
            // The compact dropdown appears only once a table is set. Before that the body shows
            // the full table grid instead.
            if (allowTable && localTable) {
                Box(Modifier.widthIn(max = 170.dp).padding(horizontal = 8.dp)) {
                    val selected = if (localTable) draft.table else null
                    ChoiceMenu("", selected?.let { "Стол $it" } ?: "Выбрать стол", session.choices?.tables.orEmpty(), canPick, choose = selectTable)
                }
            }
            IconButton(onClick = refresh, enabled = canRefresh) { Icon(Icons.Default.Refresh, "Обновить") }
        }
        if (session.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Appending takes precedence over the `"unpaid"` status. A new unpaid order shows the
        // payment message, and any other status shows the number, falling back to the id when the
        // number is null.
        session.createdOrder?.let { created ->
            val status = when {
                session.appendTo != null -> "Позиции добавлены"
                created.status == "unpaid" -> "Заказ принят · ждёт оплаты"
                else -> "Заказ №${created.number ?: created.id} создан"
            }
            Row(Modifier.fillMaxWidth().background(successBackground).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("$status · ${rubles(BigDecimal(created.payable))}", color = success, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = openCreatedOrder, enabled = !session.busy && !session.pendingOrder) { Text("Открыть") }
            }
        }
        session.notice?.let { Text(it, color = orange, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // At least 820dp gives the side-by-side layout. The panel is 396dp wide from 1150dp
            // and 350dp below that, so a 1000dp width yields a tablet layout with a 350dp panel.
            val tablet = maxWidth >= 820.dp
            val draftWidth = if (maxWidth >= 1150.dp) 396.dp else 350.dp
            // When a table is required but not yet chosen, the catalog is not shown at all. The
            // hint text tells apart choices that were never loaded (null) from a loaded but empty
            // table list.
            if (allowTable && !localTable) {
                val tables = session.choices?.tables.orEmpty()
                Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("Выберите стол", fontSize = 23.sp, fontWeight = FontWeight.Bold)
                    if (!session.busy && tables.isEmpty()) {
                        Text(
                            text = if (session.choices == null) "Обновите меню, чтобы загрузить столы." else "Нет действующих столов.",
                            color = muted,
                        )
                    }
                    TablesGrid(tables, selectTable, Modifier.weight(1f), canPick)
                }
            } else if (tablet || !draftOpen) Row(Modifier.fillMaxSize()) {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Guests exist only in table orders, so counter orders get no guest row.
                if (localTable) GuestPicker(draft, lastGuest, canPick)
                TabletSearch(query, "Поиск по меню", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) { query = it }
                CategoryRow(visibleCategories, activeCategory, category, Modifier.padding(start = 16.dp))
                // Columns adapt to fit as many 295dp-minimum cells as the width allows.
                LazyVerticalGrid(GridCells.Adaptive(295.dp), Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    productItems(visibleCategories, byCategory, catalog, query, images, canPick, draftCounts, draft, localTable) { dishId = it }
                }
                // The phone summary totals quantities across all guests, unlike `draftCounts`,
                // which covers the active guest only.
                if (!tablet) Button(onClick = { draftOpen = true }, modifier = Modifier.fillMaxWidth().padding(12.dp).heightIn(min = 52.dp), shape = RoundedCornerShape(12.dp)) { Text("Заказ · ${draft.lines.sumOf { it.quantity }} шт. · ${rubles(draft.total)}") }
            }
            if (tablet) {
                VerticalDivider(color = divider)
                DraftPanel(session, draft, Modifier.width(draftWidth).fillMaxHeight(), model)
            }
        }
            else DraftPanel(session, draft, Modifier.fillMaxSize(), model)
        }
    }
    // `dishId` is not cleared when these conditions fail. The dialog therefore reappears once
    // editing is allowed again, for example when a busy request ends.
    val dish = catalog?.products?.firstOrNull { it.id == dishId }
    if (dish != null && canPick && (!allowTable || localTable)) DishPicker(dish, { dishId = null }) { variant, modifiers ->
        draft.add(dish, variant, modifiers, localTable)
        // Clearing the id after adding is what closes the picker.
        dishId = null
    }
}

@Composable
private fun GuestPicker(draft: OrderDraft, lastGuest: Int, editing: Boolean) {
    // Lines without a guest are counted under the null key, which `GuestChip` maps to chip 0.
    val counts = draft.lines.groupBy { it.key.guest }.mapValues { it.value.sumOf { line -> line.quantity } }
    val listState = rememberLazyListState()
    // A null active guest maps to chip 0. Chip indexes equal guest numbers, so this value is also
    // the list index to scroll to.
    val selected = draft.activeGuest ?: 0
    // Keyed on the selected guest, so the check reruns on every guest change.
    LaunchedEffect(selected) {
        val layout = listState.layoutInfo
        // Scroll only when the active guest is not fully in view.
        val shown = layout.visibleItemsInfo.any {
            it.index == selected && it.offset >= layout.viewportStartOffset && it.offset + it.size <= layout.viewportEndOffset
        }
        if (!shown) listState.scrollToItem(selected)
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        LazyRow(Modifier.weight(1f), state = listState, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The extra 1 is the shared chip 0. With `guestCount` 3 and `lastGuest` 5, chips 0 to
            // 5 are shown, so guests of the existing order stay selectable.
            items(maxOf(draft.guestCount, lastGuest) + 1) { GuestChip(it, counts, draft, editing) }
        }
        // `lastGuest` is passed so a new guest can be numbered after the existing order's guests.
        TextButton(onClick = { draft.addGuest(lastGuest) }, enabled = editing) { Text("+ Гость") }
    }
}

@Composable
internal fun DishRow(dish: Product, images: ImageLoader, enabled: Boolean, count: Int, add: () -> Unit) {
    // Only variants not on stop count. When every variant is stopped this is null, and the row
    // shows the stop-list label even if the dish is marked available.
    val cheapest = dish.variants.filter { !it.stopped }.minOfOrNull { it.price }
    // The row is highlighted while the active guest has any quantity of this dish.
    Surface(Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(12.dp), color = if (count > 0) selected else raised) {
        // The whole row acts as the add button, but only for an available dish while editing is
        // allowed.
        Row(Modifier.fillMaxWidth().heightIn(min = 84.dp).clickable(enabled = dish.available && enabled, onClick = add).padding(start = 12.dp, top = 7.dp, end = 8.dp, bottom = 7.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            (dish.thumbnail ?: dish.photo)?.let { ProductPhoto(it, images, Modifier.size(52.dp)) }
            Column(Modifier.weight(1f)) {
                Text(dish.name, fontWeight = FontWeight.Bold, color = paper, fontSize = 17.sp)
                when {
                    count > 0 -> Text("В заказе · $count", color = boardInProgress, fontSize = 14.sp)
                    dish.description.isNotBlank() -> Text(dish.description, color = muted, fontSize = 13.sp, maxLines = 1)
                }
            }
            if (dish.available && cheapest != null) {
                // The "from" prefix appears only when more than one orderable variant exists,
                // since `cheapest` is then a lower bound.
                Text((if (dish.variants.count { !it.stopped } > 1) "от " else "") + rubles(cheapest), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                FilledTonalIconButton(onClick = add, enabled = enabled, modifier = Modifier.size(48.dp)) { Icon(Icons.Default.Add, "Добавить ${dish.name}") }
            } else Text("Стоп-лист", color = stop, fontSize = 13.sp)
        }
    }
}

@Composable
private fun DraftPanel(session: AuthState, draft: OrderDraft, modifier: Modifier, model: AuthModel) {
    val choices = session.choices
    // Lines can be edited only when no send is pending and nothing is loading.
    val open = !session.pendingOrder && !session.busy
    // `&&` binds tighter than `||`. A pending order can always be retried when not busy, while a
    // fresh send needs at least one line and `session.canSend`.
    val canSend = !session.busy && (session.pendingOrder || draft.lines.isNotEmpty() && session.canSend(draft))
    val atTable = session.atTable(draft)
    // Outside a table everything falls under a single null key. `groupBy` keeps first-seen order,
    // so guest sections follow the order of the lines rather than guest numbers.
    val linesByGuest = draft.lines.groupBy { if (atTable) it.key.guest else null }
    CompositionLocalProvider(LocalContentColor provides paper) {
        Column(modifier.background(raised).padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text((if (session.appendTo == null) "Заказ" else "Новые позиции") + (if (draft.lines.isEmpty()) "" else " · ${draft.lines.sumOf { it.quantity }} шт."), fontFamily = display, fontSize = 23.sp, fontWeight = FontWeight.ExtraBold)
            HorizontalDivider(Modifier.padding(top = 14.dp), color = divider)
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                draftItems(session, choices, draft, linesByGuest, open, atTable)
            }
            HorizontalDivider(color = divider)
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(if (session.appendTo == null) "Итого" else "Сумма добавления", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text(rubles(draft.total), color = orange, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            }
            session.site?.let { site ->
                if (site.counter && site.loyalty && session.appendTo == null && draft.lines.isNotEmpty() && !session.pendingOrder) {
                    // Plain `remember` inside the condition: the dialog flag is dropped whenever
                    // this block leaves composition, for example when the draft empties.
                    val bonus = remember { mutableStateOf(false) }
                    GuestButton(null, canSend, Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        model.openBonus()
                        bonus.value = true
                    }
                    if (bonus.value) BonusDialog(null, session, model, canSend, draft.total) { bonus.value = false }
                }
            }
            // The same call serves the first send and the retry of a pending order. Only the label
            // differs.
            Button(
                onClick = { model.attemptOrder() },
                enabled = canSend,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp).heightIn(min = 56.dp),
            ) { Text(if (session.pendingOrder) "Повторить отправку" else "Отправить") }
        }
    }
}

@Composable
internal fun <T> ChoiceMenu(title: String, selected: String, entries: List<T>, enabled: Boolean, labelOf: (T) -> String = { it.toString() }, choose: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column(Modifier.padding(top = if (title.isBlank()) 0.dp else 10.dp)) {
        if (title.isNotBlank()) Text(title, color = muted, fontSize = 13.sp)
        Box {
            // With no entries the menu cannot open, so `choose` is never called with an empty
            // list.
            OutlinedButton(onClick = { open = true }, enabled = enabled && entries.isNotEmpty(), modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp), shape = RoundedCornerShape(10.dp)) {
                Text(selected, modifier = Modifier.weight(1f))
                Text("▾")
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // The selection is delivered before the menu closes. Dismissing outside calls
                // nothing.
                for (entry in entries) DropdownMenuItem(text = { Text(labelOf(entry)) }, onClick = { choose(entry); open = false })
            }
        }
    }
}

@Composable
private fun DishPicker(dish: Product, close: () -> Unit, add: (Variant, Set<Long>) -> Unit) {
    // Keyed on the dish id, so opening another dish resets the choice. It defaults to the first
    // variant not on stop, or null when all are stopped, which leaves the confirm button disabled.
    val variant = rememberSaveable(dish.id) { mutableStateOf(dish.variants.firstOrNull { !it.stopped }?.id) }
    // A `LongArray` is used because it can be saved across restoration. Every toggle replaces the
    // whole array, which triggers recomposition.
    val chosen = rememberSaveable(dish.id) { mutableStateOf(longArrayOf()) }
    val modifiers = chosen.value.toSet()
    val stored = dish.variants.firstOrNull { it.id == variant.value }
    // `canAdd` decides whether the current option choice is acceptable for the chosen variant.
    // Without a stored variant nothing can be added.
    val ready = stored != null && canAdd(dish, stored, modifiers)
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            Button(onClick = { stored?.let { add(it, modifiers) } }, enabled = ready) { DishPickerButtonText(stored, dish, modifiers)(this) }
        },
        dismissButton = { TextButton(onClick = close) { Text("Закрыть") } },
        title = { Text(dish.name, fontFamily = display, fontWeight = FontWeight.ExtraBold) },
        text = {
            LazyColumn(Modifier.heightIn(max = 410.dp)) {
                variantItems(dish, variant, chosen)
            }
        },
    )
}

@Composable
internal fun PickerRow(label: String, price: String, selected: Boolean, enabled: Boolean, stopped: Boolean, radio: Boolean, pick: () -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(enabled = enabled, onClick = pick), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The controls take no click handler of their own, so the row's `clickable` is the single
        // touch target and toggles exactly once.
        if (radio) RadioButton(selected, onClick = null, enabled = enabled)
        else Checkbox(selected, onCheckedChange = null, enabled = enabled)
        Text(label, modifier = Modifier.weight(1f), color = if (enabled) paper else muted, fontSize = 16.sp)
        // A stopped item shows the stop-list label in place of its price.
        Text(if (stopped) "Стоп-лист" else price, color = if (stopped) stop else muted)
    }
}

// One chip per guest; guest 0 is the shared part of the order (no guest).
@Composable
private fun GuestChip(guest: Int, counts: Map<Int?, Int>, draft: OrderDraft, editing: Boolean) {
    // Chip 0 reads the null key, so it shows the count of lines without a guest.
    val count = counts[guest.takeIf { it > 0 }] ?: 0
    FilterChip((draft.activeGuest ?: 0) == guest, { draft.selectGuest(guest.takeIf { it > 0 }) }, { Text(GuestLabelFormatter(guest) + if (count > 0) " · $count" else "") }, enabled = editing)
}

// Dishes under their category names, in the order of the visible categories.
private fun LazyGridScope.productItems(categories: List<Category>, byCategory: Map<Long, List<Product>>, catalog: Catalog?, query: String, images: ImageLoader, enabled: Boolean, counts: Map<Long, Int>, draft: OrderDraft, atTable: Boolean, open: (Long) -> Unit) {
    // Shown only when no dish passes the category and search filters. It spans the full row so it
    // is not squeezed into one grid cell.
    if (byCategory.isEmpty()) item(span = FullLineSpan) { EmptyCatalogMessage(catalog, query) }
    // Categories come in visible-list order and only those with matching dishes get a heading.
    // Dishes whose category is not among the visible ones are not listed.
    categories.filter { it.id in byCategory }.forEach { category ->
        item(span = FullLineSpan) { Text(category.name, color = muted, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp)) }
        // The badge count sums the active guest's quantities over all of this dish's variants.
        items(byCategory.getValue(category.id), key = ProductKey) { dish -> DishRow(dish, images, enabled, dish.variants.sumOf { counts[it.id] ?: 0 }) {
            // A dish with one variant and no options goes straight into the draft; others open the picker.
            dish.variants.singleOrNull()?.takeIf { dish.groups.isEmpty() }?.let { draft.add(dish, it, emptySet(), atTable) } ?: open(dish.id)
        } }
    }
}

// Draft lines (under guest headings at a table), the performer at a counter, and the comment.
private fun LazyListScope.draftItems(session: AuthState, choices: OrderChoices?, draft: OrderDraft, lines: Map<Int?, List<DraftLine>>, open: Boolean, atTable: Boolean) {
    lines.forEach { (guest, rows) ->
        if (atTable) item { Text(guestLabel(guest), color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp)) }
        // Keys come from the line key's string form. Lines must therefore have distinct keys, or
        // the list fails on duplicate keys.
        items(rows, key = { it.key.toString() }) { line ->
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(line.name, fontWeight = FontWeight.Bold)
                    if (line.caption.isNotBlank()) Text(line.caption, color = muted, fontSize = 13.sp)
                    Text(rubles(line.price), color = muted, fontSize = 13.sp)
                }
                // Both quantity buttons follow `open`, so lines freeze while a send is pending or
                // loading.
                IconButton(onClick = DecrementLineAction(draft, line), enabled = open) { LineQuantityGlyph(line) }
                Text("${line.quantity}", fontWeight = FontWeight.Bold)
                IconButton(onClick = IncrementLineAction(draft, line), enabled = open) { Text("+", fontSize = 24.sp) }
            }
        }
    }
    val performers = choices?.performers.orEmpty()
    // A performer choice is shown only at counter sites that have performers loaded.
    if (session.site?.counter == true && performers.isNotEmpty()) item {
        // An unset or unknown performer id shows the "not chosen" label instead of failing.
        ChoiceMenu("Исполнитель", performers.firstOrNull { it.id == draft.performer }?.name ?: "Не выбран", performers, open, { it.name }) { draft.performer = it.id }
    }
    item { DraftCommentField(draft, open) }
}

// Variant rows, then each option group's header and option rows.
private fun LazyListScope.variantItems(dish: Product, variant: MutableState<Long?>, chosen: MutableState<LongArray>) {
    // One snapshot of the chosen ids is used for every row, so group counts and toggle actions all
    // see the same selection.
    val selected = chosen.value.toSet()
    items(dish.variants.size, key = { VariantKey(dish.variants[it]) }) { DishPickerItemContent(dish.variants, variant)(this, it) }
    dish.groups.forEach { group ->
        val count = group.options.count { it.id in selected }
        val groupIds = group.options.map { it.id }.toSet()
        item(key = "group-${group.id}") { OptionGroupHeader(group, count)(this) }
        items(group.options, key = OptionKey) { option ->
            val active = option.id in selected
            // `signum` is used instead of `equals` because `BigDecimal` equality depends on scale,
            // so 0.00 would not equal zero. A zero delta shows no price.
            val price = if (option.delta.signum() == 0) "" else "+" + rubles(option.delta)
            // An option is enabled when it is not stopped and is either already chosen (so it can
            // be unchecked), in a single-choice group, or below the group limit. With `max` 2 and
            // two chosen, only those two stay enabled. Groups with `max` 1 render as radio
            // buttons.
            PickerRow(option.name, price, active, !option.stopped && (active || group.max == 1 || count < group.max), option.stopped, group.max == 1, OptionToggleAction(active, selected, option, group, groupIds, chosen))
        }
    }
}
