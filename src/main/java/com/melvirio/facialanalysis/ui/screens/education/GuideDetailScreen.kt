/*
 * Shows one guide's text. A LaunchedEffect asks GCPService for the guide's content and downloads
 * the markdown from the returned URL on the IO dispatcher. It then stores the text in remembered
 * state, and the body shows a spinner, an error line or the parsed blocks. The parser only splits
 * on blank lines and treats leading '#' characters as a heading marker, so all other markdown
 * syntax is shown as literal text.
 */
package com.melvirio.facialanalysis.ui.screens.education

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvirio.facialanalysis.data.gcp.GCPService
import com.melvirio.facialanalysis.data.gcp.GCPServiceError
import com.melvirio.facialanalysis.data.gcp.Guide
import com.melvirio.facialanalysis.ui.theme.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One guide: its title, then its markdown fetched from the content URL, shown as plain headings
 * and paragraphs.
 */
@Composable
fun GuideDetailScreen(guide: Guide, onBack: () -> Unit) {
    var markdown by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(true) }
    var hasError by remember { mutableStateOf(false) }

    // Keyed on the guide id, so a different guide restarts the load, while the same guide keeps
    // its loaded text across recompositions.
    LaunchedEffect(guide.id) {
        try {
            val content = GCPService.getGuideContent(guide.id)
            // execute() blocks the calling thread, so the download runs on the IO dispatcher; use
            // closes the response whichever way the block ends.
            markdown = withContext(Dispatchers.IO) {
                OkHttpClient().newCall(Request.Builder().url(content.markdownUrl).get().build()).execute().use { response ->
                    if (!response.isSuccessful) throw GCPServiceError.RequestFailed("HTTP ${response.code}")
                    // A non-2xx status or a missing body throws, and both land in the catch below,
                    // as does any failure of getGuideContent.
                    response.body?.string() ?: throw GCPServiceError.InvalidData
                }
            }
        } catch (e: Exception) {
            hasError = true
        }
        // Runs after a success and after a caught failure, so the spinner is cleared in both cases
        // and hasError then picks the view.
        isLoading = false
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        IconButton(onClick = onBack) {
            Icon(Icons.Default.ArrowBack, "Back", tint = ascensionTextPrimary)
        }
        Text(guide.title,
            color = goldMid,
            style = MaterialTheme.typography.displaySmall.copy(
                fontSize = 30.sp, fontStyle = FontStyle.Italic, fontFamily = instrumentSerif
            ),
            modifier = Modifier.padding(horizontal = 20.dp))
        Spacer(Modifier.height(12.dp))

        when {
            // Spinner first, then error, then text, so a failed load shows the message instead of
            // an empty body.
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = goldMid)
            }
            hasError -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Couldn't load this guide", color = ascensionTextPrimary, style = MaterialTheme.typography.titleMedium)
            }
            else -> Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Blocks are separated by blank lines; a block starting with '#' is a heading.
                markdown.split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotEmpty() }.forEach { block ->
                    if (block.startsWith("#")) {
                        // All leading '#' are stripped: "# Title" shows as "Title" in
                        // headlineSmall, "## Sub" as "Sub" in titleMedium, and "### Deeper" also
                        // uses titleMedium.
                        Text(block.trimStart('#').trim(),
                            color = ascensionTextPrimary,
                            style = if (block.startsWith("##")) MaterialTheme.typography.titleMedium
                                    else MaterialTheme.typography.headlineSmall)
                    } else {
                        // Line breaks inside a block are kept as they are, since only blank lines
                        // split blocks.
                        Text(block, color = ascensionTextSecondary, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Leaves extra space after the last block at the end of the scroll.
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}
