package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.math.BigDecimal

@Composable
/** Builds rendered-output labels for Orders board content. */ fun RowScope.DetailsText(details: BoardOrder) =
    Text("Только №${details.id} · ${rubles(BigDecimal(details.payable))}")
