/*
 * Coach chat screen: a typed question is shown at once and sent with latestScanJson to GCPService,
 * and the reply is appended and both lines are stored through ChatDao. A conversation gets its
 * ChatConversation row only on its first successful exchange, titled by GCPService or by the first
 * five words of the question. Remembered state holders are shared by the send lambda, the header
 * buttons and the history tasks, and each async step compares currentConvId with the id it
 * captured so a late reply is not shown in another chat. The history list and the chat view swap
 * in one column, switched by showHistory.
 */
package com.melvirio.facialanalysis.ui.screens.coach

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.data.database.AppDatabase
import com.melvirio.facialanalysis.data.database.ChatConversation
import com.melvirio.facialanalysis.data.database.ChatMessage
import com.melvirio.facialanalysis.data.gcp.GCPService
import com.melvirio.facialanalysis.ui.theme.*
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun GandyCoachScreen(
    latestScanJson: String,
    modifier: Modifier = Modifier
) {
    // Used only to reach getDatabase, which keeps the application context.
    val context = LocalContext.current
    // Scope tied to this composition: leaving the screen cancels sends and history tasks still
    // running, including their pending writes.
    val scope = rememberCoroutineScope()
    // Remembered so recomposition does not call getDatabase again; it returns the shared instance
    // in any case.
    val db = remember { AppDatabase.getDatabase(context) }

    // Held as MutableState objects because the conversation tasks write them directly.
    val currentConvId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Whether a ChatConversation row exists for currentConvId; false makes the next successful
    // exchange insert one.
    val isConversationSaved = remember { mutableStateOf(false) }
    // Lines of the open conversation in display order; this function replaces the list on each
    // change instead of mutating it, so Compose sees the write.
    val messages = remember { mutableStateOf<List<UiMessage>>(emptyList()) }
    // True shows the conversation list in place of the messages and the input row.
    val showHistory = remember { mutableStateOf(false) }
    // Handed to the reload and delete tasks as the holder itself, not its current value.
    val conversations = remember { mutableStateOf<List<ChatConversation>>(emptyList()) }

    // Delegated state read and written only by this function's own lambdas.
    var input by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    // Non-null adds a red line after the messages; cleared by a new send, a new chat or selecting
    // a conversation.
    var errorText by remember { mutableStateOf<String?>(null) }

    // Switches to an empty, unsaved conversation with a fresh id; rows stored for the old id stay
    // in the database, and a reply still in flight for it is stored but not shown.
    val startNewChat = {
        currentConvId.value = UUID.randomUUID().toString()
        isConversationSaved.value = false
        messages.value = emptyList()
        errorText = null
    }

    // The label lets the guard return early; the lambda is passed as is to the Send button's
    // onClick.
    val send = send@{
        val text = input.trim()
        // Blank input or a send in progress does nothing, so this screen runs at most one request
        // at a time.
        if (text.isEmpty() || isSending) return@send
        // Cleared before the request, so after a failure the text is gone and must be typed again.
        input = ""
        errorText = null
        // The conversation is captured now, so a reply that arrives after a new chat was started
        // is still stored with the conversation it belongs to.
        val convId = currentConvId.value
        // Captured as well, so a new chat resetting the flag mid-request does not change whether
        // this exchange inserts its own conversation row.
        val wasSaved = isConversationSaved.value
        val userMessage = UiMessage(UUID.randomUUID().toString(), text, isUser = true)
        // Taken now, so the stored user line is older than the reply, whose timestamp defaults to
        // when it is built; getMessages orders by timestamp, so the pair reads back in order.
        val sentAt = System.currentTimeMillis()
        messages.value = messages.value + userMessage
        isSending = true
        scope.launch {
            try {
                // Throws on failure, and the catch below then stores nothing of this exchange,
                // though the user line stays on screen and a later first exchange still creates
                // the row.
                val reply = GCPService.sendCoachMessage(text, latestScanJson)
                val coachMessage = UiMessage(UUID.randomUUID().toString(), reply, isUser = false)
                // Shown only while this conversation is still open, yet stored below either way.
                if (currentConvId.value == convId) messages.value = messages.value + coachMessage
                // The first exchange of a new conversation stores it, titled after its first message.
                if (!wasSaved) {
                    // Title failures are caught here, so a failed title never loses the exchange.
                    val title = try {
                        GCPService.generateChatTitle(text)
                    } catch (e: Exception) {
                        text.split(Regex("\\s+")).take(5).joinToString(" ")
                    }
                    // The conversation row is written before its messages, keyed by the captured
                    // convId.
                    db.chatDao().insertConversation(ChatConversation(id = convId, title = title))
                    // Set only if still open, since a new chat has already reset the flag for its
                    // own id.
                    if (currentConvId.value == convId) isConversationSaved.value = true
                }
                db.chatDao().insertMessage(
                    ChatMessage(userMessage.id, convId, userMessage.content, isUser = true, timestamp = sentAt)
                )
                // The coach line takes its default timestamp, set when this ChatMessage is built,
                // after sentAt.
                db.chatDao().insertMessage(ChatMessage(coachMessage.id, convId, coachMessage.content, isUser = false))
            } catch (e: Exception) {
                // Failures of a conversation no longer open are dropped rather than shown on the
                // current one.
                if (currentConvId.value == convId) errorText = "Couldn't reach Gandy. Please try again."
            } finally {
                // Reset even after a switch to another chat, because isSending is screen-wide, not
                // per conversation.
                isSending = false
            }
        }
    }

    // Hide the tab bar allowance when the keyboard is open, as HomeScreen hides the bar then.
    val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // imePadding lifts the column, and with it the input row, above the keyboard.
    Column(modifier = modifier.fillMaxSize().imePadding()) {
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        Spacer(Modifier.height(12.dp))

        // Editorial header
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            Column {
                Text("ASCENSION",
                    color = ascensionTextTertiary,
                    style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 4.sp))
                Text("Gandy",
                    color = goldMid,
                    style = MaterialTheme.typography.displaySmall.copy(
                        fontSize = 32.sp, fontStyle = FontStyle.Italic, fontFamily = instrumentSerif
                    ))
            }
            Row {
                // Closing only hides the list; opening is left to ReloadConversationsTask, which
                // receives the database, the conversations holder and showHistory.
                IconButton(onClick = {
                    if (showHistory.value) {
                        showHistory.value = false
                    } else {
                        scope.launch { ReloadConversationsTask(db, conversations, showHistory)() }
                    }
                }) {
                    // Icon and description follow the same flag, so the button reads as close
                    // while the list is open.
                    Icon(
                        if (showHistory.value) Icons.Default.Close else Icons.Default.History,
                        if (showHistory.value) "Close History" else "History",
                        tint = goldMid
                    )
                }
                // Also leaves the history view, so the user lands on the empty chat.
                IconButton(onClick = {
                    startNewChat()
                    showHistory.value = false
                }) {
                    Icon(Icons.Default.Add, "New Chat", tint = goldMid)
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        if (showHistory.value) {
            val items = conversations.value
            if (items.isEmpty()) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text("No conversations yet", color = ascensionTextMuted, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // Selecting a card clears the error and runs LoadConversationTask with every chat
                // state holder; deleting runs DeleteConversationTask with the conversations
                // holder.
                val itemContent = ConversationItemContent(
                    items = items,
                    onSelect = { conv ->
                        errorText = null
                        scope.launch { LoadConversationTask(db, conv, currentConvId, isConversationSaved, messages, showHistory)() }
                    },
                    onDelete = { conv ->
                        scope.launch {
                            // Awaited first, so the id check below runs after the delete and
                            // against whichever conversation is open by then.
                            DeleteConversationTask(db, conv, conversations)()
                            // The open conversation is gone, so further messages start a new one.
                            if (conv.id == currentConvId.value) startNewChat()
                        }
                    },
                )
                // The 120 dp bottom padding lets the last card scroll clear of the bottom area.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(bottom = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keys are conversation ids, and ConversationNullContentType yields null for
                    // every item, so all rows share one content type.
                    items(
                        count = items.size,
                        key = ConversationItemKey({ it.id }, items),
                        contentType = ConversationItemContentType(ConversationNullContentType, items),
                    ) { index -> itemContent(this, index) }
                }
            }
        } else {
            val items = messages.value
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The hint row has no key and disappears with the first line.
                if (items.isEmpty()) {
                    item {
                        Text("Ask Gandy about your scan, your metrics or how to improve them.",
                            color = ascensionTextMuted,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(vertical = 24.dp))
                    }
                }
                // Message ids as keys keep each bubble tied to its message as lines are appended;
                // MessageNullContentType gives every bubble the same null content type.
                items(
                    count = items.size,
                    key = MessageItemKey({ it.id }, items),
                    contentType = MessageItemContentType(MessageNullContentType, items),
                ) { index -> MessageBubble(items[index]) }
                // Shown while any send runs, including one for a conversation that is no longer
                // open.
                if (isSending) {
                    item { Text("Gandy is typing…", color = ascensionTextMuted, style = MaterialTheme.typography.bodySmall) }
                }
                // Drawn after the typing line, as the last item.
                errorText?.let { error ->
                    item { Text(error, color = Color(0xFFDE6666), style = MaterialTheme.typography.bodySmall) }
                }
            }

            // Input row
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Past four lines the text scrolls inside the field.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = { Text("Ask Gandy…", color = ascensionTextMuted) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(20.dp),
                    maxLines = 4,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ascensionTextPrimary,
                        unfocusedTextColor = ascensionTextPrimary,
                        focusedBorderColor = goldMid,
                        unfocusedBorderColor = goldDark.copy(alpha = 0.4f),
                        cursorColor = goldMid
                    )
                )
                // isNotBlank agrees with the trimmed emptiness check in send, so whitespace-only
                // input is both disabled here and rejected there.
                IconButton(
                    onClick = send,
                    enabled = input.isNotBlank() && !isSending
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, "Send",
                        tint = if (input.isNotBlank() && !isSending) goldMid else ascensionTextMuted)
                }
            }
        }

        // Room for the tab bar, which HomeScreen draws over the bottom while the keyboard is closed.
        Spacer(Modifier.height(if (imeOpen) 0.dp else 96.dp))
    }
}

/**
 * Right-aligned gold bubble for the user, left-aligned dark bubble for the coach, at most 280 dp
 * wide so long text wraps.
 */
@Composable
private fun MessageBubble(message: UiMessage) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (message.isUser) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // Background comes before padding, so the colour fills the padded area and the text sits
        // 14 by 10 dp inside the bubble.
        Text(
            message.content,
            color = if (message.isUser) Color.Black else ascensionTextPrimary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(
                    if (message.isUser) goldMid else Color(0xFF1A1A1A),
                    RoundedCornerShape(16.dp)
                )
                .padding(horizontal = 14.dp, vertical = 10.dp)
        )
    }
}

/**
 * One history card: tapping the card calls onSelect, and the trash button calls onDelete.
 */
@Composable
internal fun HistoryConversationCard(
    conv: ChatConversation,
    onSelect: () -> Unit,
    onDelete: () -> Unit
) {
    // Built once per card with the locale current at first composition.
    val dateFormat = remember { SimpleDateFormat("MMM d, yyyy", Locale.getDefault()) }
    // Reformatted only when createdAt changes; format takes the Long as epoch milliseconds in the
    // default time zone.
    val formattedDate = remember(conv.createdAt) { dateFormat.format(conv.createdAt) }

    Card(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111111))
    ) {
        // The border is drawn on the inner row, matching the card's 16 dp corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, goldDark.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title the width left over, so long titles wrap within two lines
            // instead of pushing out the delete button.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(conv.title, color = ascensionTextPrimary, style = MaterialTheme.typography.titleSmall, maxLines = 2)
                Text(formattedDate, color = ascensionTextMuted, style = MaterialTheme.typography.bodySmall)
            }
            // The IconButton takes its own taps, so deleting does not also select the card.
            IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Default.Delete, "Delete", tint = ascensionTextMuted, modifier = Modifier.size(16.dp))
            }
        }
    }
}
