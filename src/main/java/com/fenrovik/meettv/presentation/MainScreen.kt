/*
 * Draws the room screen from view-model state flows and sends the user's actions back to the view
 * model. MainScreen collects every flow at its top, so a change to any of them recomposes the
 * layout. Background chooses between a gradient, a remote image and a looping video according to
 * the type, while UpdateDialog reads the update flows itself. The billing alert and the update
 * dialog come after the main box inside the theme, so they appear over it. Input buttons either
 * cycle the background type or open a physical input's passthrough channel in the system viewer.
 */
package com.fenrovik.meettv.presentation

import android.content.Intent
import android.graphics.BitmapFactory
import android.media.tv.TvContract
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.fenrovik.meettv.presentation.components.ClockView
import com.fenrovik.meettv.presentation.theme.AccentTeal
import com.fenrovik.meettv.presentation.theme.TextPrimary
import com.fenrovik.meettv.presentation.theme.TextSecondary
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The room screen: background, room and TV details, clock, NSD state, inputs and the actions,
 * with the billing alert and the update dialog on top.
 */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    // Read during composition, since composition locals can't be read inside onClick; the click
    // lambdas below capture it.
    val context = LocalContext.current
    val info by viewModel.tvInfo.collectAsState()
    val backgroundType by viewModel.backgroundType.collectAsState()
    val mediaUrl by viewModel.mediaUrl.collectAsState()
    val time by viewModel.currentTime.collectAsState()
    val date by viewModel.currentDate.collectAsState()
    val inputs by viewModel.tvInputs.collectAsState()
    val isScanning by viewModel.isScanning.collectAsState()
    val isAirPlayActive by viewModel.isAirPlayActive.collectAsState()
    val isCastActive by viewModel.isCastActive.collectAsState()
    val nsdLogs by viewModel.nsdLogs.collectAsState()
    // A non-null value opens the alert further down, and setting it back to null closes it.
    val billingError by viewModel.billingErrorFlow.collectAsState()
    val isUpdateAvailable by viewModel.isUpdateAvailable.collectAsState()

    MaterialTheme(colorScheme = darkColorScheme(primary = AccentTeal)) {
        // This dark fill is all that shows while an image background is loading or has failed,
        // because Background draws nothing in those cases.
        Box(Modifier.fillMaxSize().background(Color(0xFF101418))) {
            Background(backgroundType, mediaUrl)
            Column(Modifier.fillMaxSize().padding(48.dp)) {
                Row {
                    Column(Modifier.weight(1f)) {
                        // Until tvInfo arrives, info is null and these texts render as empty
                        // strings.
                        Text(info?.roomName.orEmpty(), color = TextPrimary, fontSize = 56.sp)
                        Text(info?.businessName.orEmpty(), color = AccentTeal, fontSize = 24.sp)
                        Text(info?.motivationalQuote.orEmpty(), color = TextSecondary, fontSize = 20.sp)
                    }
                    ClockView(time, date)
                }
                // Takes up all free height, which pushes the status lines and buttons to the
                // bottom edge.
                Spacer(Modifier.weight(1f))
                Text(
                    "TV ID: ${info?.id.orEmpty()}   IP: ${info?.ipAddress.orEmpty()}" +
                        if (info?.isPremium == true) "   Premium" else "",
                    color = TextPrimary
                )
                Text(
                    "AirPlay: ${if (isAirPlayActive) "active" else "off"}   " +
                        "Cast: ${if (isCastActive) "active" else "off"}",
                    color = TextPrimary
                )
                // Shows only the last three entries of the log list.
                nsdLogs.takeLast(3).forEach { Text(it, color = TextSecondary, fontSize = 12.sp) }
                if (isScanning) Text("Scanning...", color = AccentTeal)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    inputs.forEach { input ->
                        Button(onClick = {
                            if (input.type == "THEME") {
                                // Cycles through the enum in declaration order and wraps at the
                                // end: with n types, the last ordinal n-1 becomes (n-1+1)%n = 0,
                                // the first type. The activity test expects GRADIENT to be
                                // followed by IMAGE.
                                val types = BackgroundType.values()
                                viewModel.setBackgroundType(types[(backgroundType.ordinal + 1) % types.size])
                            } else if (input.isPhysical) {
                                // The channel URI is built from the input id, and ACTION_VIEW asks
                                // the system to tune to that input.
                                val uri = TvContract.buildChannelUriForPassthroughInput(input.id)
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            }
                        }) { Text(input.name) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The context passed here is the one LocalContext supplied inside setContent,
                    // the activity.
                    Button(onClick = { viewModel.scanTvInputs(context) }) { Text("Scan inputs") }
                    Button(onClick = viewModel::cleanMemory) { Text("Clean memory") }
                    // Also shown while info is still null, because only a confirmed premium flag
                    // hides it.
                    if (info?.isPremium != true) {
                        Button(onClick = viewModel::purchasePremium) { Text("Go Premium") }
                    }
                }
            }
        }

        // Dismissing and OK both only clear the error; the purchase is not retried.
        billingError?.let { error ->
            AlertDialog(
                onDismissRequest = { viewModel.setBillingError(null) },
                confirmButton = { TextButton(onClick = { viewModel.setBillingError(null) }) { Text("OK") } },
                title = { Text("Purchase") },
                text = { Text(error) }
            )
        }
        // Dismissing goes through dismissUpdateDialog, and the dialog stays as long as the view
        // model keeps the flag set.
        if (isUpdateAvailable) UpdateDialog(viewModel)
    }
}

/**
 * Shows the offered version and changelog; Update starts the download and Later or an outside tap
 * calls dismissUpdateDialog.
 */
@Composable
private fun UpdateDialog(viewModel: MainViewModel) {
    val versionName by viewModel.updateVersionName.collectAsState()
    val changelog by viewModel.updateChangelog.collectAsState()
    val progress by viewModel.updateDownloadProgress.collectAsState()
    val error by viewModel.updateError.collectAsState()
    AlertDialog(
        onDismissRequest = viewModel::dismissUpdateDialog,
        confirmButton = { TextButton(onClick = viewModel::startUpdateDownload) { Text("Update") } },
        dismissButton = { TextButton(onClick = viewModel::dismissUpdateDialog) { Text("Later") } },
        title = { Text("Update $versionName") },
        text = {
            Column {
                Text(changelog)
                // A negative value hides the bar; the tests expect -1 after a rejected or
                // impossible download and 1 after a finished one.
                if (progress >= 0) LinearProgressIndicator(progress = { progress })
                error?.let { Text(it, color = Color(0xFFFF8A80)) }
            }
        }
    )
}

/**
 * Fills the screen behind the content according to the type; a null media URL falls back to the
 * default image or video URL.
 */
@Composable
private fun Background(type: BackgroundType, mediaUrl: String?) {
    when (type) {
        BackgroundType.GRADIENT -> Box(
            Modifier.fillMaxSize().background(
                Brush.linearGradient(listOf(Color(0xFF0F2027), Color(0xFF203A43), Color(0xFF2C5364)))
            )
        )
        BackgroundType.IMAGE -> {
            val url = mediaUrl ?: DEFAULT_IMAGE_URL
            // produceState restarts the load whenever the URL changes and starts from null, so
            // nothing is drawn until decoding has finished.
            val image by produceState<ImageBitmap?>(null, url) {
                value = withContext(Dispatchers.IO) {
                    // A failed connection, a read error and a stream BitmapFactory can't decode
                    // all end up as null, which leaves the dark fill.
                    runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }
                        .getOrNull()
                }
            }
            image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        BackgroundType.VIDEO -> {
            val url = mediaUrl ?: DEFAULT_VIDEO_URL
            // A cached local path plays as a file, anything else streams.
            key(url) {
                AndroidView({ ctx ->
                    VideoView(ctx).apply {
                        // Playback starts only after preparation and then loops until the view is
                        // removed.
                        setOnPreparedListener { player -> player.isLooping = true; start() }
                        setVideoPath(url)
                    }
                }, Modifier.fillMaxSize())
            }
        }
    }
}
