/*
 * Checks the TV info flow from the use case against the local backend. Cached preference values
 * are emitted first, followed by the server's answer, which is written back into the cache. A
 * generated TV id is stored and reused on later calls. A failed request leaves only the cached
 * emission.
 */
package com.fenrovik.meettv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.fenrovik.meettv.data.repository.TvInfoRepositoryImpl
import com.fenrovik.meettv.domain.usecase.GetTvInfoUseCase
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvInfoRepositoryTest {
    private val backend = TestBackend()
    private val prefs = ApplicationProvider.getApplicationContext<Application>()
        .getSharedPreferences("meet_tv_prefs", 0)
    private val getTvInfo = GetTvInfoUseCase(TvInfoRepositoryImpl(ApplicationProvider.getApplicationContext()))

    /**
     * Runs before each test, because JUnit creates a new instance for every test method.
     */
    init {
        prefs.edit().putString("api_base_url", "${backend.url}/api/tv/config")
            .putString("room_name", "Cached Room").commit()
    }

    @After
    fun stop() = backend.close()

    @Test
    fun cachedValuesComeFirstThenTheServersWhichAreCachedAndTheIdIsKept() {
        backend.answer("/api/tv/config", 200, """{"roomName":"Board Room 2","isCastEnabled":false}""")
        // toList collects until the flow completes, so this also requires the flow to finish after
        // the server reply.
        val first = runBlocking { getTvInfo().toList() }
        assertEquals(listOf("Cached Room", "Board Room 2"), first.map { it?.roomName })
        assertEquals(false, first[1]?.isCastEnabled)
        assertEquals("Board Room 2", prefs.getString("room_name", null))
        assertEquals(false, prefs.getBoolean("is_cast_enabled", true))

        val id = prefs.getString("tv_id", null)!!
        // The generated id is expected as three groups of four uppercase letters or digits, for
        // example AB12-CD34-EF56.
        assertTrue(id, id.matches(Regex("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}")))
        val second = runBlocking { getTvInfo().toList() }
        assertEquals(listOf(id, id), second.map { it?.id })
        // Every request must carry the stored id and an ip query parameter.
        assertTrue(backend.requests.all { it.startsWith("GET /api/tv/config?id=$id&ip=") })
    }

    @Test
    fun aNon200AnswerGivesOnlyTheCachedValues() {
        backend.answer("/api/tv/config", 500, "{}")
        val infos = runBlocking { getTvInfo().toList() }
        assertEquals(listOf("Cached Room"), infos.map { it?.roomName })
        // The failed answer must not be retried within the same collection.
        assertEquals(1, backend.requests.size)
    }
}
