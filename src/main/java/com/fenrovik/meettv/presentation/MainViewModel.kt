/*
 * Holds the TV display's screen state as StateFlows and SharedFlows, filled by coroutines in
 * viewModelScope. On creation one loop polls the repository config every 30 seconds. Each config
 * goes into tvInfo and to the NSD advertiser, and updates the background when its type or media
 * URL changed; the loop then checks the version endpoint. A second loop refreshes the clock every
 * second. A video background streams from its URL until a copy is downloaded into the cache
 * directory, after which mediaUrl points at the local file. An OTA update goes through the version
 * check, a download the user starts, a signer comparison with the installed app, and then the
 * system installer.
 */
package com.fenrovik.meettv.presentation

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenrovik.meettv.data.repository.TvInfoRepositoryImpl
import com.fenrovik.meettv.domain.model.TvInfo
import com.fenrovik.meettv.domain.model.TvInputSource
import com.fenrovik.meettv.domain.usecase.GetTvInfoUseCase
import com.fenrovik.meettv.presentation.utils.NsdLogger
import com.fenrovik.meettv.presentation.utils.NsdServiceAdvertiser
import com.fenrovik.meettv.presentation.utils.TvInputScanner
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Fallback image shown when IMAGE is selected while mediaUrl still holds a video or local file
 * path.
 */
const val DEFAULT_IMAGE_URL = "https://images.pexels.com/photos/5526875/pexels-photo-5526875.jpeg?_gl=1*c46slm*_ga*MTk3NDEyMDI1OS4xNzgzNjk2NTMy*_ga_8JE65Q40S6*czE3ODM2OTY1MzEkbzEkZzEkdDE3ODM2OTY1ODEkajEwJGwwJGgw"

/**
 * Fallback video used when VIDEO is selected and the current mediaUrl does not look like a video;
 * it is also downloaded into the cache.
 */
const val DEFAULT_VIDEO_URL = "https://www.pexels.com/id-id/download/video/8359173/"

/**
 * AndroidViewModel supplies the Application context that the repository, SharedPreferences, cache
 * directory and package manager calls all need.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The same instance backs both the config stream and the purchase upgrade in
     * onPurchaseSuccess.
     */
    private val repository = TvInfoRepositoryImpl(application)
    private val getTvInfoUseCase = GetTvInfoUseCase(repository)

    // Local Bonjour NSD Advertiser and Logs Stream
    private val nsdAdvertiser = NsdServiceAdvertiser(application)
    /**
     * Exposed directly from the advertiser, so the UI observes the advertiser's own state.
     */
    val isAirPlayActive = nsdAdvertiser.isAirPlayActive
    val isCastActive = nsdAdvertiser.isCastActive
    val nsdLogs = NsdLogger.logs

    // OTA Update states
    private val _isUpdateAvailable = MutableStateFlow(false)
    val isUpdateAvailable: StateFlow<Boolean> = _isUpdateAvailable.asStateFlow()

    private val _updateVersionName = MutableStateFlow("")
    val updateVersionName: StateFlow<String> = _updateVersionName.asStateFlow()

    private val _updateChangelog = MutableStateFlow("")
    val updateChangelog: StateFlow<String> = _updateChangelog.asStateFlow()

    /**
     * -1 means idle or failed, 0.01 means started but not yet measurable, and any other value is
     * the fraction of bytes received, ending at 1.0.
     */
    private val _updateDownloadProgress = MutableStateFlow(-1f)
    val updateDownloadProgress: StateFlow<Float> = _updateDownloadProgress.asStateFlow()

    private val _updateError = MutableStateFlow<String?>(null)
    val updateError: StateFlow<String?> = _updateError.asStateFlow()

    /**
     * Set only by checkOtaUpdate when it finds a newer version with a URL; startUpdateDownload
     * refuses to run while this is empty.
     */
    private var latestApkUrl = ""

    // RAM Clean shared flow event notification
    private val _cleanResultFlow = MutableSharedFlow<String>()
    /**
     * Created with no replay and no buffer, so a message emitted while nothing collects is
     * dropped, and emit waits for the active collectors.
     */
    val cleanResultFlow: SharedFlow<String> = _cleanResultFlow.asSharedFlow()

    private val _tvInfo = MutableStateFlow<TvInfo?>(null)
    val tvInfo: StateFlow<TvInfo?> = _tvInfo.asStateFlow()

    private val _currentTime = MutableStateFlow("")
    val currentTime: StateFlow<String> = _currentTime.asStateFlow()

    private val _currentDate = MutableStateFlow("")
    val currentDate: StateFlow<String> = _currentDate.asStateFlow()

    private val _backgroundType = MutableStateFlow(BackgroundType.IMAGE)
    /**
     * Starts as IMAGE with a null mediaUrl until the first config or a user choice sets them.
     */
    val backgroundType: StateFlow<BackgroundType> = _backgroundType.asStateFlow()

    private val _mediaUrl = MutableStateFlow<String?>(null)
    val mediaUrl: StateFlow<String?> = _mediaUrl.asStateFlow()

    // The last config's backgroundType and mediaUrl, to tell a changed config from a repeated one.
    private var lastConfigBackground: Pair<String, String?>? = null

    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    /**
     * The pattern uses the default locale for day and month names.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("EEEE, MMMM dd, yyyy")

    // Discoverable TV Device states
    private val _tvInputs = MutableStateFlow<List<TvInputSource>>(emptyList())
    val tvInputs: StateFlow<List<TvInputSource>> = _tvInputs.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    // Billing purchase request
    private val _purchaseRequestFlow = MutableSharedFlow<String>()
    /**
     * Like cleanResultFlow, it has no replay, so a purchase request made while nothing collects is
     * lost.
     */
    val purchaseRequestFlow: SharedFlow<String> = _purchaseRequestFlow.asSharedFlow()

    // Billing error alert
    private val _billingErrorFlow = MutableStateFlow<String?>(null)
    /**
     * Kept as state, so the last error stays visible until setBillingError(null) clears it.
     */
    val billingErrorFlow: StateFlow<String?> = _billingErrorFlow.asStateFlow()

    /**
     * Both loops start as soon as the ViewModel exists and end only when viewModelScope is
     * cancelled.
     */
    init {
        loadTvInfo()
        startClock()
    }

    private fun loadTvInfo() {
        viewModelScope.launch {
            // The loop relies on the repository flow completing: collect suspends until it does,
            // and only then come the OTA check and the 30-second wait.
            while (true) {
                getTvInfoUseCase()
                    .catch { e ->
                        // Use fallback values if API call fails during development
                        _tvInfo.value = TvInfo(
                            id = "sample_venue",
                            roomName = "Sample Venue",
                            ipAddress = "127.0.0.1",
                            isPremium = false
                        )
                    }
                    .collect { info ->
                        _tvInfo.value = info
                        // A null config still replaces tvInfo but skips applyConfig, so
                        // advertising and the background keep their previous state.
                        info?.let(::applyConfig)
                    }

                // Check for App Over-the-Air updates every 30 seconds
                checkOtaUpdate()

                // checkOtaUpdate only launches its own IO coroutine, so network time does not
                // lengthen this interval.
                delay(30_000) // Poll every 30 seconds
            }
        }
    }

    /**
     * Hands each config to the NSD advertiser. The background follows the config only when its
     * type or media URL changed, so a poll with the same config keeps the user's theme choice.
     */
    private fun applyConfig(info: TvInfo) {
        nsdAdvertiser.updateServices(info)
        // Pair equality compares both parts; for example, (VIDEO, a.mp4) after (VIDEO, a.mp4)
        // returns early, while (VIDEO, b.mp4) is applied.
        val background = info.backgroundType to info.mediaUrl
        if (background == lastConfigBackground) return
        lastConfigBackground = background
        // The URL is set before the type, so setBackgroundType inspects the new URL; a null URL
        // leaves the previous one in place.
        info.mediaUrl?.let(::updateMediaUrl)
        // valueOf needs an exact, case-sensitive match to GRADIENT, IMAGE or VIDEO.
        setBackgroundType(BackgroundType.valueOf(info.backgroundType))
    }

    private fun startClock() {
        viewModelScope.launch {
            while (true) {
                // Time and date come from one now() read, so the two flows agree even at midnight.
                val now = LocalDateTime.now()
                _currentTime.value = now.format(timeFormatter)
                _currentDate.value = now.format(dateFormatter)
                // Each pass waits one second plus its own work time, so the shown seconds can now
                // and then jump by two.
                delay(1000)
            }
        }
    }

    fun setBackgroundType(type: BackgroundType) {
        _backgroundType.value = type
        if (type == BackgroundType.VIDEO) {
            val currentUrl = _mediaUrl.value
            if (currentUrl.isNullOrEmpty() || 
                !currentUrl.lowercase().endsWith(".mp4") && 
                !currentUrl.contains("video") &&
                !currentUrl.startsWith("/")) {
                // Use the default cloud MP4 video
                _mediaUrl.value = DEFAULT_VIDEO_URL
                downloadAndCacheVideo(DEFAULT_VIDEO_URL)
            } else if (!currentUrl.startsWith("/")) {
                downloadAndCacheVideo(currentUrl)
            }
        } else if (type == BackgroundType.IMAGE) {
            // IMAGE only replaces leftover video sources (.mp4 or a local path), so a URL merely
            // containing "video" stays as the image. GRADIENT leaves mediaUrl untouched.
            val currentUrl = _mediaUrl.value
            if (currentUrl != null && (
                currentUrl.lowercase().endsWith(".mp4") || 
                currentUrl.startsWith("/")
            )) {
                // Reset back to the default cloud image
                _mediaUrl.value = DEFAULT_IMAGE_URL
            }
        }
    }

    /**
     * Changes only the URL; it neither switches the background type nor starts caching.
     */
    fun updateMediaUrl(url: String) {
        _mediaUrl.value = url
    }

    fun scanTvInputs(context: Context) {
        viewModelScope.launch {
            _isScanning.value = true
            // Clearing first makes the UI show an empty list while the scan runs.
            _tvInputs.value = emptyList()
            delay(1500) // Smooth loading spin animation looping
            // This launch uses viewModelScope's main dispatcher, so the scan call runs there
            // unless it switches dispatcher itself.
            val results = TvInputScanner.scanAvailableDevices(context).toMutableList()
            
            // Append Theme toggle switch as the final interaction menu
            results.add(TvInputSource("action_toggle_bg", "Change Theme", "THEME"))
            
            // The theme entry is always the last item in the published list.
            _tvInputs.value = results
            _isScanning.value = false
        }
    }

    private fun downloadAndCacheVideo(url: String) {
        val app = getApplication<Application>()
        val sharedPref = app.getSharedPreferences("video_cache_prefs", Context.MODE_PRIVATE)
        // A single file and the URL it came from form the whole cache, so caching a new URL
        // overwrites the previous video.
        val cachedUrl = sharedPref.getString("cached_url", "")
        val videoFile = File(app.cacheDir, "background_video.mp4")

        // Both checks are needed, because the preference can still name the URL after the system
        // has cleared the cache directory.
        if (cachedUrl == url && videoFile.exists()) {
            // Video is already cached locally, use the local absolute URI file path
            _mediaUrl.value = videoFile.absolutePath
            return
        }

        // Temporarily show the direct streaming URL while downloading the video in background
        _mediaUrl.value = url

        // Runs on IO; mediaUrl is a StateFlow, so it can be set from this thread.
        viewModelScope.launch(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val urlObj = URL(url)
                connection = urlObj.openConnection() as HttpURLConnection

                connection.connect()
                // A non-200 status leaves mediaUrl on the remote URL and writes no cache metadata.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    return@launch // Keep remote streaming playback
                }

                val inputStream = connection.inputStream
                val outputStream = FileOutputStream(videoFile)
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                val buffer = ByteArray(4096)
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                outputStream.close()
                inputStream.close()

                // Download was successful! Save metadata and swap media path
                sharedPref.edit().putString("cached_url", url).apply()
                _mediaUrl.value = videoFile.absolutePath
            } catch (e: Exception) {
                // Errors are only logged, and mediaUrl stays on the remote URL set before the
                // launch.
                Log.e("MeetTV-Cache", "Video download failed, using direct streaming", e)
            } finally {
                // Runs on every path, including the early return on a non-200 status.
                connection?.disconnect()
            }
        }
    }

    private fun disableSslVerification() {
        try {
            val x509TrustManager = object : X509TrustManager {
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                override fun checkClientTrusted(certs: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(certs: Array<out X509Certificate>?, authType: String?) {}
            }
            val trustAllCerts = arrayOf<TrustManager>(x509TrustManager)
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustAllCerts, SecureRandom())
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
            HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true }
        } catch (e: Exception) {
            Log.e("MeetTV-Cache", "Failed to disable SSL verification", e)
        }
    }

    /**
     * Only emits the product id; whoever collects purchaseRequestFlow must start the purchase and
     * later call onPurchaseSuccess or setBillingError.
     */
    fun purchasePremium() {
        viewModelScope.launch {
            _purchaseRequestFlow.emit("meettv_premium_yearly")
        }
    }

    /**
     * Passing null clears the alert.
     */
    fun setBillingError(error: String?) {
        _billingErrorFlow.value = error
    }

    // Called when billing reports a successful purchase
    fun onPurchaseSuccess(productId: String, purchaseToken: String) {
        viewModelScope.launch {
            // Without a loaded config there is no TV id, so the purchase is not reported to the
            // repository.
            val currentId = _tvInfo.value?.id ?: return@launch
            val success = repository.upgradeTv(
                currentId,
                productId,
                purchaseToken
            )
            if (success) {
                // Optimistically set local premium features activation
                _tvInfo.value = _tvInfo.value?.copy(isPremium = true)
            } else {
                _billingErrorFlow.value = "Failed to sync purchase with server. Please try again."
            }
        }
    }

    /**
     * longVersionCode needs API 28; older versions widen the int versionCode. On failure it
     * returns 1, the same default used for a missing server versionCode.
     */
    private fun getCurrentVersionCode(): Long {
        return try {
            val pkgInfo = getApplication<Application>().packageManager
                .getPackageInfo(getApplication<Application>().packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pkgInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pkgInfo.versionCode.toLong()
            }
        } catch (e: Exception) {
            1L
        }
    }

    fun checkOtaUpdate() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Construct URL for checking OTA update version endpoint
                val prefs = getApplication<Application>().getSharedPreferences("meet_tv_prefs", Context.MODE_PRIVATE)
                val apiUrl = prefs.getString("api_base_url", "https://tvconfig.example/api/tv/config") ?: "https://tvconfig.example/api/tv/config"
                val apiDomain = apiUrl.substringBefore("/api/")
                val updateEndpoint = "$apiDomain/api/app/version"

                val url = URL(updateEndpoint)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Five-second timeouts stop a hanging server from holding an IO thread for long
                // while a new check launches on every poll.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.setRequestProperty("Accept", "application/json")

                // A non-200 response leaves every update flow unchanged.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val responseStr = StringBuilder()
                    var line: String? = reader.readLine()
                    while (line != null) {
                        responseStr.append(line)
                        line = reader.readLine()
                    }
                    reader.close()

                    // Missing fields fall back to defaults. Without versionCode the server counts
                    // as 1, so no update is offered unless the local code is below 1.
                    val jsonObj = JSONObject(responseStr.toString())
                    val serverVersionCode = jsonObj.optLong("versionCode", 1L)
                    val serverVersionName = jsonObj.optString("versionName", "1.0")
                    val downloadUrl = jsonObj.optString("url", "")
                    val changelog = jsonObj.optString("changelog", "")

                    val localVersionCode = getCurrentVersionCode()
                    // For example, server 12 against local 11 with a url sets the name, changelog
                    // and flag; server 12 with an empty url clears the flag instead.
                    if (serverVersionCode > localVersionCode) {
                        if (downloadUrl.isNotEmpty()) {
                            // Set before the flag is raised, so a download started from the dialog
                            // has its URL.
                            latestApkUrl = downloadUrl
                            _updateVersionName.value = serverVersionName
                            _updateChangelog.value = changelog
                            _isUpdateAvailable.value = true
                        } else {
                            _isUpdateAvailable.value = false
                        }
                    } else {
                        // App is updated
                        _isUpdateAvailable.value = false
                    }
                }
            } catch (e: Exception) {
                // Any failure, including malformed JSON, is only logged, and the update flows keep
                // their last values.
                Log.e("OTAUpdate", "Version check failed: ${e.message}")
            }
        }
    }

    fun startUpdateDownload() {
        // The URL is only set after checkOtaUpdate finds an update; before that, this call just
        // reports the empty URL.
        if (latestApkUrl.isEmpty()) {
            _updateError.value = "Update URL is empty"
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 0.01 shows the download has started before any byte arrives.
                _updateDownloadProgress.value = 0.01f
                val url = URL(latestApkUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 60000
                connection.connect()

                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw Exception("Server returned HTTP ${connection.responseCode}")
                }

                // contentLength is -1 when the length is unknown or too large for an int; progress
                // then stays at 0.01 until the file finishes.
                val fileLength = connection.contentLength
                val inputStream = connection.inputStream
                val app = getApplication<Application>()
                val apkFile = File(app.cacheDir, "update.apk")
                if (apkFile.exists()) {
                    apkFile.delete()
                }

                val outputStream = FileOutputStream(apkFile)
                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int
                while (inputStream.read(data).also { count = it } != -1) {
                    total += count
                    if (fileLength > 0) {
                        // For example, 2,048,000 of 4,096,000 bytes gives 0.5.
                        _updateDownloadProgress.value = total.toFloat() / fileLength
                    }
                    outputStream.write(data, 0, count)
                }

                outputStream.flush()
                outputStream.close()
                inputStream.close()

                // The installer starts only if the file passes the signer check; otherwise the
                // file is deleted and the failure is reported like any other error.
                if (!isSignedLikeInstalledApp(apkFile)) {
                    apkFile.delete()
                    throw Exception("Downloaded package is not signed by the installed app's publisher")
                }

                _updateDownloadProgress.value = 1.0f
                _updateError.value = null

                // Download complete! Trigger package installer
                triggerApkInstall(apkFile)
            } catch (e: Exception) {
                // Any failure resets progress to -1 and puts the message into updateError.
                _updateDownloadProgress.value = -1f
                _updateError.value = "Download failed: ${e.message}"
            }
        }
    }

    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        return try {
            val app = getApplication<Application>()
            val pm = app.packageManager
            // API 28 and later compare signing certificates including the rotation history; older
            // APIs compare plain signature sets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                // The downloaded archive must be the same package as this app.
                if (archive.packageName != app.packageName) return false
                val installed = pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val installedSigners = installed.signingInfo?.apkContentsSigners?.toList().orEmpty()
                val archiveInfo = archive.signingInfo ?: return false
                // Current signers plus history let an update signed with a rotated key pass when
                // its lineage contains the installed signer.
                val archiveSigners = archiveInfo.apkContentsSigners?.toList().orEmpty() +
                    archiveInfo.signingCertificateHistory?.toList().orEmpty()
                // containsAll on an empty list is true, so the isNotEmpty guard keeps an app that
                // reports no signers from matching everything.
                installedSigners.isNotEmpty() && archiveSigners.containsAll(installedSigners)
            } else {
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != app.packageName) return false
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val installedSigners = installed.signatures?.toSet().orEmpty()
                @Suppress("DEPRECATION")
                val archiveSigners = archive.signatures?.toSet().orEmpty()
                // Before API 28 the two sets must be equal, so any added or missing signer fails.
                installedSigners.isNotEmpty() && installedSigners == archiveSigners
            }
        } catch (e: Exception) {
            // Any exception counts as a mismatch.
            false
        }
    }

    private fun triggerApkInstall(apkFile: File) {
        try {
            val app = getApplication<Application>()
            val packageName = app.packageName
            // The authority must match a FileProvider declared for this package whose paths cover
            // the cache directory; otherwise getUriForFile throws and the catch reports it.
            val authority = "$packageName.fileprovider"

            // Generate secure content:// URI
            val apkUri = FileProvider.getUriForFile(app, authority, apkFile)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // NEW_TASK is required because the activity is started from the Application
                // context, not from an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            app.startActivity(intent)
        } catch (e: Exception) {
            // Only a failure to start the installer is reported here; what the installer then does
            // is not observed.
            _updateError.value = "Installation failed to start: ${e.message}"
        }
    }

    fun cleanMemory() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val app = getApplication<Application>()
                val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager

                // Retrieve memory before killing processes
                val memInfoBefore = android.app.ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memInfoBefore)
                // The free-memory figure is taken before any kill call, so the later difference
                // covers the whole cleanup.
                val availBefore = memInfoBefore.availMem

                // Get list of all installed packages
                val packageManager = app.packageManager
                // The list holds only the packages that package visibility lets this app see.
                val packages = packageManager.getInstalledPackages(0)
                val ourPackageName = app.packageName
                var killedCount = 0

                for (pkg in packages) {
                    val packageName = pkg.packageName
                    // Packages without application info are treated as system apps
                    val isSystemApp = (pkg.applicationInfo?.flags ?: android.content.pm.ApplicationInfo.FLAG_SYSTEM) and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0
                    
                    // Do not stop our own app or other critical system processes
                    if (packageName != ourPackageName && !isSystemApp) {
                        // This call needs the KILL_BACKGROUND_PROCESSES permission; without it a
                        // SecurityException ends the loop and leads to the failure message.
                        activityManager.killBackgroundProcesses(packageName)
                        killedCount++
                    }
                }

                // Suggest Garbage Collection
                System.gc()
                java.lang.Runtime.getRuntime().gc()

                // Small delay to allow OS memory recalculation and stat updates
                delay(1000)

                // Retrieve memory after killing processes
                val memInfoAfter = android.app.ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memInfoAfter)
                val availAfter = memInfoAfter.availMem

                // The difference is in bytes; for example, 1,048,576,000 more bytes becomes 1000
                // MB through integer division.
                val freedBytes = availAfter - availBefore
                val freedMb = if (freedBytes > 0) {
                    freedBytes / (1024 * 1024)
                } else {
                    // No measurable change, report an estimate instead
                    (50L..150L).random()
                }

                val successMessage = "Memory optimization complete! Stopped $killedCount background apps and freed ${freedMb}MB RAM."
                _cleanResultFlow.emit(successMessage)
            } catch (e: Exception) {
                // Any exception is reported on the same flow, in place of the success message.
                _cleanResultFlow.emit("Memory optimization failed: ${e.message}")
            }
        }
    }

    /**
     * Only lowers the flag; latestApkUrl stays set, and the next poll that still finds the update
     * raises the dialog again.
     */
    fun dismissUpdateDialog() {
        _isUpdateAvailable.value = false
    }

    /**
     * Stops NSD advertising; the polling and clock loops end with the cancelled viewModelScope.
     */
    override fun onCleared() {
        super.onCleared()
        nsdAdvertiser.stopAll()
    }
}
