/*
 * Shows the saved scan history as a scrollable list of cards, with ways to start a new scan, open
 * one, or delete one. ScansTabScreen opens the database, starts loading scans once into a list
 * state, and shows either an empty-state message or a lazy list built from that state. Row helpers
 * and the delete dialog's buttons receive the same list and delete-target state objects, so they
 * can mark a scan for deletion and refresh the list. ScanHistoryCard draws one scan: its date and
 * time, a colour-coded rating badge, the numeric score, and separate open and delete callbacks.
 */
package com.melvirio.facialanalysis.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ScanHistory
import com.melvirio.facialanalysis.ui.theme.*
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Tab screen for scan history; onNewScan is called from the gold plus button, and onScanClick is
 * handed to the row builder so tapping a card can open that scan.
 */
@Composable
fun ScansTabScreen(
    onNewScan: () -> Unit,
    onScanClick: (ScanHistory) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the database lookup runs only once for as long as this screen stays in
    // composition.
    val db = remember { AppDatabase.getDatabase(context) }
    // The raw MutableState objects are kept, not just delegated values, because helpers such as
    // ScanDeleteButton and ScanItemContent are given them to read and write directly; the
    // by-delegates below are only local shorthand.
    val scansState = remember { mutableStateOf<List<ScanHistory>>(emptyList()) }
    val scans by scansState
    val deleteTargetState = remember { mutableStateOf<ScanHistory?>(null) }
    var deleteTarget by deleteTargetState

    // Keyed on Unit, so the load starts only when the screen enters composition, not on each
    // recomposition; later refreshes go through the delete path, which is given scansState.
    LaunchedEffect(Unit) { scope.launch { loadScans(db, scansState) } }

    // The dialog is shown whenever a target is set. Every way out (confirm, cancel, dismiss)
    // clears it. The confirmed scan is captured here; Delete clears the target once the list is
    // reloaded.
    deleteTarget?.let { scan ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = { ScanDeleteButton(scope, scan, db, scansState, deleteTargetState) },
            dismissButton = { CancelDeleteButton(deleteTargetState) },
            title = { Text("Delete Scan") },
            text  = { Text("This scan will be permanently removed.") },
            containerColor = ascensionSurface,
            titleContentColor = ascensionTextPrimary,
            textContentColor  = ascensionTextSecondary
        )
    }

    // Box wrapper so the screen's modifier applies to the full area.
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {

            // Spacer sized to the status-bar inset keeps the header below the status bar; the
            // fixed 12.dp spacer then adds breathing room.
            Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
            Spacer(Modifier.height(12.dp))

            // Editorial header
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // Two stacked labels; the Row's Bottom alignment lines the large title up with the
                // bottom of the 44.dp button.
                Column {
                    Text("ASCENSION",
                        color = ascensionTextTertiary,
                        style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 4.sp))
                    Text("Scans",
                        color = goldMid,
                        style = MaterialTheme.typography.displaySmall.copy(
                            fontSize = 32.sp, fontStyle = FontStyle.Italic, fontFamily = instrumentSerif
                        ))
                }
                // Modifier order matters: shadow and the gradient background both use CircleShape,
                // and clickable comes last so the whole 44.dp circle is the tap target.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .shadow(8.dp, CircleShape, ambientColor = goldMid.copy(0.4f))
                        .background(Brush.linearGradient(listOf(goldDark, goldLight, goldBright, goldMid)), CircleShape)
                        .clickable(onClick = onNewScan),
                    contentAlignment = Alignment.Center
                ) {
                    // Black tint keeps the plus sign readable on the gold gradient.
                    Icon(Icons.Default.Add, "New Scan", tint = Color.Black, modifier = Modifier.size(22.dp))
                }
            }

            // Small gap before the short 60.dp gold rule, whose gradient fades to transparent on
            // the right.
            Spacer(Modifier.height(6.dp))

            // Gold rule
            Box(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .width(60.dp)
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(listOf(goldDark, goldMid, Color.Transparent))
                    )
            )

            // The count line is shown only when there are scans, with singular or plural wording,
            // for example 1 gives "1 scan recorded" and 3 gives "3 scans recorded".
            if (scans.isNotEmpty()) {
                Text(
                    "${scans.size} ${if (scans.size == 1) "scan" else "scans"} recorded",
                    color = ascensionTextMuted,
                    style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.sp),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)
                )
            }

            Spacer(Modifier.height(8.dp))

            // The list state starts empty, so this message also shows until the state first holds
            // any scans.
            if (scans.isEmpty()) {
                // weight(1f) gives this column the height left under the header, so
                // Arrangement.Center centres the message in that remaining space rather than the
                // whole screen.
                Column(
                    modifier = Modifier.fillMaxSize().weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(Icons.Default.CameraAlt, null, tint = goldMid.copy(0.4f), modifier = Modifier.size(64.dp))
                    Spacer(Modifier.height(20.dp))
                    Text("No Scans Yet", color = ascensionTextPrimary, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(8.dp))
                    Text("Tap + to begin your first analysis",
                        color = ascensionTextMuted, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // Bottom content padding of 120.dp lets the last card scroll clear of the bottom
                // edge.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 120.dp)
                ) {
                    // Items are created by index from scans.size; the key argument is built from a
                    // selector reading each scan's id, so rows can keep their identity when a
                    // deletion shifts indices. ScanItemContent returns a function that is invoked
                    // with the item scope and index.
                    items(scans.size, ScanItemKey({ it.id }, scans), ScanItemContentType(ScanNullContentType, scans)) { ScanItemContent(scans, onScanClick, deleteTargetState)(this, it) }
                }
            }
        }
    }
}

/**
 * Card for one scan; onClick fires for taps on the card body, while the trash IconButton handles
 * its own tap and calls onDelete instead.
 */
@Composable
internal fun ScanHistoryCard(
    scan: ScanHistory,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // Both formatters are created once per card with the default locale at first composition; the
    // date pattern gives an abbreviated month, a day without a leading zero and a four-digit year,
    // and the time pattern gives 12-hour time with an AM/PM marker.
    val dateFormat = remember { SimpleDateFormat("MMM d, yyyy", Locale.getDefault()) }
    val timeFormat = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    // Formatted text is recomputed only when the timestamp changes, not on every recomposition.
    val formattedDate = remember(scan.timestamp) { dateFormat.format(scan.timestamp) }
    val formattedTime = remember(scan.timestamp) { timeFormat.format(scan.timestamp) }
    // Badge colour by rating tier
    val ratingColor = remember(scan.gcpRating) {
        // The match is on the uppercased rating, so "htn" and "HTN" get the same colour; both
        // "SUB5" and "SUB-5" count as the same tier, and any unlisted rating, including an empty
        // one, falls to the else colour.
        when (scan.gcpRating.uppercase()) {
            "CL", "HTN", "CHAD" -> Color(0xFF6BC799)
            "LTN", "SUB5", "SUB-5" -> Color(0xFFDE6666)
            "MTN" -> Color(0xFFEDC967)
            else -> Color(0xFFD2AC47)
        }
    }

    // The shadow is applied after the horizontal padding, so it follows the inset rounded card
    // rather than the full row width.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .shadow(6.dp, RoundedCornerShape(16.dp), ambientColor = goldDark.copy(alpha = 0.15f)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111111))
    ) {
        // Gradient fill and a faint gold border drawn inside the card, using the same 16.dp corner
        // shape so the edges line up with the card's corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(Color(0xFF1A1A1A), Color(0xFF111111))))
                .border(
                    1.dp,
                    Brush.linearGradient(
                        listOf(goldDark.copy(alpha = 0.25f), Color.Transparent, goldDark.copy(alpha = 0.1f))
                    ),
                    RoundedCornerShape(16.dp)
                )
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.CalendarToday, null,
                            tint = goldMid.copy(alpha = 0.7f), modifier = Modifier.size(11.dp))
                        Text(formattedDate, color = ascensionTextPrimary, style = MaterialTheme.typography.labelLarge)
                    }
                    Text(formattedTime, color = ascensionTextMuted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(4.dp))
                    // The badge fill and border reuse ratingColor at low alpha, so each tier tints
                    // its own badge.
                    Box(
                        modifier = Modifier
                            .background(ratingColor.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                            .border(1.dp, ratingColor.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 10.dp, vertical = 3.dp)
                    ) {
                        // The badge shows the uppercased rating, the same form that was used to
                        // pick its colour.
                        Text(scan.gcpRating.uppercase(),
                            color = ratingColor,
                            style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.5.sp))
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("PSL",
                        color = ascensionTextTertiary,
                        style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.sp))
                    // One decimal place using the default locale, so 7.25 shows as "7.3" and 5 as
                    // "5.0", and some locales use a comma as the separator.
                    Text(String.format("%.1f", scan.numericRating),
                        color = goldLight,
                        style = MaterialTheme.typography.displaySmall.copy(
                            fontSize = 28.sp, fontFamily = instrumentSerif
                        ))
                    Spacer(Modifier.height(4.dp))
                    // Kept at 28.dp with a 16.dp icon so the delete control stays small under the
                    // score.
                    IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Default.Delete, "Delete", tint = ascensionTextMuted, modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
    }
}
