/*
 * Drives the real activity under Robolectric on a landscape TV-sized screen, with the config URL
 * pointing at a local backend that names the room. Each test waits on view-model state through
 * idleUntil before it checks the on-screen text, so that network and coroutine work have time to
 * finish. The tests cover the room and clock display, the input scan with its theme button, and
 * the billing alert.
 */
package com.fenrovik.meettv

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenrovik.meettv.presentation.BackgroundType
import com.fenrovik.meettv.presentation.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = TestBackend()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: MainViewModel

    @Before
    fun start() {
        backend.answer(
            "/api/tv/config", 200,
            """{"roomName":"Board Room 2","backgroundType":"GRADIENT","mediaUrl":"${backend.url}/bg.jpg"}"""
        )
        // Written before launch, so that the view model the activity creates reads the test
        // backend's URL from the start.
        ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("meet_tv_prefs", 0).edit()
            .putString("api_base_url", "${backend.url}/api/tv/config").commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Gets the same instance the activity uses, because both ask the activity's own
        // ViewModelProvider.
        scenario.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
    }

    @After
    fun stop() {
        scenario.close()
        backend.close()
    }

    @Test
    fun showsBackendRoomAndClock() {
        idleUntil { viewModel.tvInfo.value?.roomName == "Board Room 2" }
        compose.onNodeWithText("Board Room 2").assertExists()
        val time = viewModel.currentTime.value
        // The clock is expected to show the time in two texts: for "14:05:09", substring(0, 5)
        // gives "14:05" and ":" plus substring(6) gives ":09".
        compose.onNodeWithText(time.substring(0, 5)).assertExists()
        compose.onNodeWithText(":" + time.substring(6)).assertExists()
        compose.onNodeWithText(viewModel.currentDate.value.uppercase()).assertExists()
    }

    @Test
    fun scannedInputsEndWithChangeThemeWhichMovesBackgroundOn() {
        compose.onNodeWithText("Scanning...").assertExists()
        // Waiting for GRADIENT as well makes sure the backend config has been applied, so the
        // click below starts from a known type.
        idleUntil { viewModel.tvInputs.value.isNotEmpty() && viewModel.backgroundType.value == BackgroundType.GRADIENT }
        compose.onNodeWithText("Scanning...").assertDoesNotExist()
        compose.onNodeWithText("HDMI 1 (Apple TV)").assertExists()
        compose.onNodeWithText("Change Theme").performScrollTo().performClick()
        assertEquals(BackgroundType.IMAGE, viewModel.backgroundType.value)
    }

    @Test
    fun goPremiumEndsInBillingAlertThatOkClears() {
        // In this environment the purchase chain is expected to end in a billing error, which the
        // alert then shows.
        compose.onNodeWithText("Go Premium").performClick()
        idleUntil { viewModel.billingErrorFlow.value != null }
        compose.onNodeWithText("OK").performClick()
        assertEquals(null, viewModel.billingErrorFlow.value)
    }
}
