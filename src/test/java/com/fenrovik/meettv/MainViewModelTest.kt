/*
 * Tests the view model against the local backend, with Robolectric shadows standing in for NSD,
 * the package manager, the activity manager and activity starts. Each test writes the backend URL
 * and a fixed TV id into preferences, builds the view model through a shared ViewModelStore and
 * waits for its first tvInfo. Clearing the store after each test cancels the view model's work
 * before the backend closes. Backend answers are set per test and replaced mid-test to drive
 * config polling, purchase sync, update checks and downloads. New requests reaching the backend
 * show that a poll has run.
 */
package com.fenrovik.meettv

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.fenrovik.meettv.presentation.BackgroundType
import com.fenrovik.meettv.presentation.DEFAULT_IMAGE_URL
import com.fenrovik.meettv.presentation.MainViewModel
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val backend = TestBackend()
    private val store = ViewModelStore()

    /** A MainViewModel as the activity gets it, talking to [backend] as TV MEET-ROOM-0001. */
    private fun viewModel(): MainViewModel {
        app.getSharedPreferences("meet_tv_prefs", 0).edit()
            .putString("api_base_url", "${backend.url}/api/tv/config")
            .putString("tv_id", "MEET-ROOM-0001").commit()
        // Going through the store returns the same instance until the store is cleared, and
        // AndroidViewModelFactory hands the view model the application.
        val viewModel = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java]
        // The first tvInfo may still hold cached values, so tests wait again for server values
        // when they need them.
        idleUntil { viewModel.tvInfo.value != null }
        return viewModel
    }

    @After
    fun stop() {
        store.clear()
        backend.close()
    }

    /**
     * Only these three fields are served, so every other config field takes whatever default the
     * parser applies.
     */
    private fun config(castEnabled: Boolean, room: String = "Board Room 2") = backend.answer(
        "/api/tv/config", 200,
        """{"roomName":"$room","isAirPlayEnabled":true,"isCastEnabled":$castEnabled}"""
    )

    @Test
    fun configRegistersAirPlayRaopAndCastAndDisablingCastStopsIt() {
        config(castEnabled = true)
        val viewModel = viewModel()
        // Waiting for both the served room name and Cast makes sure the registrations reflect the
        // server's config and not the cached one.
        idleUntil { viewModel.tvInfo.value?.roomName == "Board Room 2" && viewModel.isCastActive.value }
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // The NSD shadow finds a listener by service name and type, so null means that service was
        // never registered or has been removed.
        fun listener(name: String, type: String) = nsd.getRegistrationListener(
            NsdServiceInfo().apply { serviceName = name; serviceType = type }
        )
        fun registered(name: String, type: String) = listener(name, type) != null
        assertTrue(viewModel.isAirPlayActive.value)
        // The expected names follow from the room and id: "Board Room 2" with MEET-ROOM-0001 gives
        // MTV-BoardR-0001, and later "Lobby" gives MTV-Lobby-0001.
        assertTrue(registered("MTV-BoardR-0001", "_airplay._tcp."))
        // RAOP is expected under the same name with a fixed prefix and "@" in front.
        assertTrue(registered("EE000140D32D@MTV-BoardR-0001", "_raop._tcp."))
        assertTrue(registered("MTV-BoardR-0001", "_googlecast._tcp."))
        assertFalse("the cached room's name is dropped", registered("MTV-Creati-0001", "_airplay._tcp."))

        // A rename re-registers; the old listeners' late unregister callbacks must leave the new ones.
        val types = listOf("_airplay._tcp.", "_raop._tcp.", "_googlecast._tcp.")
        // RAOP listeners are looked up under the prefixed name, the other types under the plain
        // one.
        fun listeners(name: String) = types.map { listener(if (it == "_raop._tcp.") "EE000140D32D@$name" else name, it) }
        val old = listeners("MTV-BoardR-0001")
        config(castEnabled = true, room = "Lobby")
        // A one-second step moves the looper clock far enough on each pass to reach the next
        // config poll quickly.
        idleUntil(Duration.ofSeconds(1)) { viewModel.tvInfo.value?.roomName == "Lobby" && viewModel.isCastActive.value }
        val renamed = listeners("MTV-Lobby-0001")
        // Delivers the old registrations' unregister callbacks after the new ones exist; the view
        // model must not clear its active flags or drop the new listeners because of them.
        old.forEach { it!!.onServiceUnregistered(NsdServiceInfo()) }
        assertTrue(viewModel.isAirPlayActive.value && viewModel.isCastActive.value)
        val polls = backend.requests.size
        // Waiting for one more poll gives a stray re-registration the chance to happen before the
        // listeners are compared for equality.
        idleUntil(Duration.ofSeconds(1)) { backend.requests.size > polls }
        assertEquals(renamed, listeners("MTV-Lobby-0001"))

        config(castEnabled = false, room = "Lobby")
        // Turning Cast off must unregister only the Cast service, while AirPlay stays registered.
        idleUntil(Duration.ofSeconds(1)) { !viewModel.isCastActive.value }
        assertFalse(registered("MTV-Lobby-0001", "_googlecast._tcp."))
        assertTrue(registered("MTV-Lobby-0001", "_airplay._tcp."))
    }

    @Test
    fun purchaseSyncMakesTvPremiumOrShowsTheSyncError() {
        val viewModel = viewModel()
        backend.answer("/api/tv/upgrade", 200, "{}")
        // Every backend answer now blocks until the latch is counted down on the test thread.
        backend.hold = CountDownLatch(1)
        viewModel.onPurchaseSuccess("meettv_premium_yearly", "token-1")
        backend.hold!!.countDown() // reached only if the sync left the main thread free
        idleUntil { viewModel.tvInfo.value?.isPremium == true }
        // The premium flag is also expected to be persisted in preferences.
        assertTrue(app.getSharedPreferences("meet_tv_prefs", 0).getBoolean("is_premium", false))
        // The recorded request line must carry the id from preferences and the purchase token in
        // its body.
        assertTrue(backend.requests.any {
            it.startsWith("POST /api/tv/upgrade ") && it.contains("\"id\":\"MEET-ROOM-0001\"") && it.contains("token-1")
        })

        // A non-200 answer must reach the billing error flow instead of setting premium.
        backend.answer("/api/tv/upgrade", 402, "{}")
        viewModel.onPurchaseSuccess("meettv_premium_yearly", "token-2")
        idleUntil { viewModel.billingErrorFlow.value != null }
        assertTrue(viewModel.billingErrorFlow.value!!.startsWith("Failed to sync purchase"))
    }

    private fun version(code: Int, url: String) = backend.answer(
        "/api/app/version", 200,
        """{"versionCode":$code,"versionName":"$code.0","url":"$url","changelog":"Faster clock"}"""
    )

    @Test
    fun updateIsOfferedOnlyWhenNewerWithUrl() {
        // An update is offered only for a newer version with a non-empty URL: here 2 with a URL is
        // offered, 2 without one is withdrawn, 3 is offered again and 1 is withdrawn.
        version(2, "${backend.url}/app.apk")
        val viewModel = viewModel()
        idleUntil { viewModel.isUpdateAvailable.value }
        assertEquals("2.0", viewModel.updateVersionName.value)
        assertEquals("Faster clock", viewModel.updateChangelog.value)

        version(2, "")
        // A repeated check has to clear an update it offered before, not only set one.
        viewModel.checkOtaUpdate()
        idleUntil { !viewModel.isUpdateAvailable.value }
        version(3, "${backend.url}/app.apk")
        viewModel.checkOtaUpdate()
        idleUntil { viewModel.isUpdateAvailable.value }
        version(1, "${backend.url}/app.apk")
        viewModel.checkOtaUpdate()
        idleUntil { !viewModel.isUpdateAvailable.value }
    }

    @Test
    fun updateDownloadRejectsAnApkNotSignedLikeTheApp() {
        // No version answer is set, so the backend returns 404, no update URL is known and the
        // download fails without any request.
        val empty = viewModel()
        empty.startUpdateDownload()
        assertEquals("Update URL is empty", empty.updateError.value)
        assertEquals(-1f, empty.updateDownloadProgress.value)
        // Clearing drops this instance, so the next viewModel() call builds a fresh one that runs
        // the version check again.
        store.clear()

        version(2, "${backend.url}/app.apk")
        // Plain bytes that form no signed package, so no signer can match the app's.
        backend.answer("/app.apk", 200, ByteArray(10_000) { it.toByte() })
        val viewModel = viewModel()
        idleUntil { viewModel.isUpdateAvailable.value }
        viewModel.startUpdateDownload()
        idleUntil { viewModel.updateError.value != null }
        assertTrue(viewModel.updateError.value!!.contains("not signed"))
        assertEquals(-1f, viewModel.updateDownloadProgress.value)
        // A rejected download must also be deleted from the cache.
        assertFalse(File(app.cacheDir, "update.apk").exists())
    }

    @Test
    fun updateSignedLikeTheAppGoesToTheInstaller() {
        // Signature(String) parses its argument as hex-encoded certificate bytes.
        fun signedBy(vararg signers: String) =
            SigningInfo().also { shadowOf(it).setSignatures(signers.map(::Signature).toTypedArray()) }
        val packageManager = shadowOf(app.packageManager)
        // The app is signed by one certificate and the archive by that one plus another, and the
        // test expects this to pass, so the check accepts an archive whose signers include the
        // app's.
        packageManager.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("0a0b0c")
        packageManager.setPackageArchiveInfo(
            File(app.cacheDir, "update.apk").absolutePath,
            PackageInfo().apply { packageName = app.packageName; signingInfo = signedBy("0a0b0c", "0d0e") }
        )
        version(2, "${backend.url}/app.apk")
        // The bytes don't matter here, because the shadow package manager answers for the
        // archive's path.
        backend.answer("/app.apk", 200, ByteArray(10_000))
        val viewModel = viewModel()
        idleUntil { viewModel.isUpdateAvailable.value }
        viewModel.startUpdateDownload()
        // Waits for either outcome, so a failure shows up as a non-null error and not as a
        // timeout.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null || viewModel.updateError.value != null }
        assertNull(viewModel.updateError.value)
        assertEquals(1f, viewModel.updateDownloadProgress.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets a content URI from the app's FileProvider and not a file path.
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.fenrovik.meettv.fileprovider", intent.data!!.authority)
    }

    @Test
    fun cleanMemoryCountsOtherUserAppsOnly() {
        val packageManager = shadowOf(app.packageManager)
        // Installs two user apps and one system app; only the two non-system apps should be
        // counted.
        listOf("com.example.notes" to 0, "com.example.chat" to 0, "com.android.settings" to ApplicationInfo.FLAG_SYSTEM)
            .forEach { (name, flags) ->
                packageManager.installPackage(PackageInfo().apply {
                    packageName = name
                    applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags }
                })
            }
        // An empty MemoryInfo gives the memory query a defined answer under the shadow.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo())
        val viewModel = viewModel()
        var message: String? = null
        // Subscribing before cleanMemory makes sure the result is caught even if the flow keeps no
        // earlier values.
        CoroutineScope(Dispatchers.Unconfined).launch { message = viewModel.cleanResultFlow.first() }
        viewModel.cleanMemory()
        idleUntil { message != null }
        // The message doubles as the assertion text, so a mismatch shows what was actually
        // reported.
        assertTrue(message!!, message!!.contains("Stopped 2 background apps"))
    }

    @Test
    fun videoIsCachedThenReusedAndImageReturnsToTheDefault() {
        val video = ByteArray(50_000) { (it % 7).toByte() }
        backend.answer("/bg.mp4", 200, video)
        val viewModel = viewModel()
        val cached = File(app.cacheDir, "background_video.mp4")
        // Setting the remote URL and then choosing VIDEO downloads the file once and replaces
        // mediaUrl with the local cached path.
        viewModel.updateMediaUrl("${backend.url}/bg.mp4")
        viewModel.setBackgroundType(BackgroundType.VIDEO)
        idleUntil { viewModel.mediaUrl.value == cached.absolutePath }
        assertTrue(cached.readBytes().contentEquals(video))

        // Choosing the same URL again resolves to the cached file at once, with no second GET.
        viewModel.updateMediaUrl("${backend.url}/bg.mp4")
        viewModel.setBackgroundType(BackgroundType.VIDEO)
        assertEquals(cached.absolutePath, viewModel.mediaUrl.value)
        assertEquals(1, backend.requests.count { it.startsWith("GET /bg.mp4") })

        // Switching to IMAGE drops the video path and restores the default image URL.
        viewModel.setBackgroundType(BackgroundType.IMAGE)
        assertEquals(DEFAULT_IMAGE_URL, viewModel.mediaUrl.value)
    }
}
