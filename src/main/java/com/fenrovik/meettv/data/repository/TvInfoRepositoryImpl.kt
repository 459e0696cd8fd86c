/*
 * Supplies the TV's identity and display settings, first from local SharedPreferences and then
 * from a backend, and reports purchase upgrades to that backend. getTvInfo emits a TvInfo built
 * from cached preferences, then calls fetchRemoteConfig, which queries the stored api_base_url,
 * writes the returned settings back into the same preferences and yields a second TvInfo.
 * upgradeTv derives an upgrade endpoint from that same api_base_url and sets the cached premium
 * flag on success. All three paths share one preference file, so a sync changes what the next
 * local load shows.
 */
package com.fenrovik.meettv.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.fenrovik.meettv.domain.model.TvInfo
import com.fenrovik.meettv.domain.repository.TvInfoRepository
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TvInfoRepositoryImpl(private val context: Context) : TvInfoRepository {

    private val sharedPrefs: SharedPreferences = 
        context.getSharedPreferences("meet_tv_prefs", Context.MODE_PRIVATE)

    /**
     * Emits at most two values: the cached TvInfo straight away, then the server's TvInfo if the
     * fetch succeeds. On any network or parse failure the collector only sees the local one.
     * flowOn runs the preference reads, interface scan and HTTP call on the IO dispatcher.
     */
    override fun getTvInfo(): Flow<TvInfo> = flow {
        // The ID is created once per install and reused afterwards. apply writes to disk
        // asynchronously, but the preferences object holds the new value at once, so a later read
        // in the same process sees it.
        var id = sharedPrefs.getString("tv_id", null)
        if (id == null) {
            id = generateTvId()
            sharedPrefs.edit().putString("tv_id", id).apply()
        }
        
        // Initial local info extraction (quick/no-network blocking load)
        val roomName = sharedPrefs.getString("room_name", "Creative Lounge A") ?: "Creative Lounge A"
        val businessName = sharedPrefs.getString("business_name", "") ?: ""
        val motivationalQuote = sharedPrefs.getString("motivational_quote", "") ?: ""
        val backgroundType = sharedPrefs.getString("background_type", "IMAGE") ?: "IMAGE"
        // A stored empty media_url, which the remote sync writes when the server sends none, is
        // read back as null, so both paths agree on "no media".
        val mediaUrl = sharedPrefs.getString("media_url", null)?.ifEmpty { null }
        val isPremium = sharedPrefs.getBoolean("is_premium", false)
        val isCastEnabled = sharedPrefs.getBoolean("is_cast_enabled", true)
        val isMiracastEnabled = sharedPrefs.getBoolean("is_miracast_enabled", true)
        val isAirPlayEnabled = sharedPrefs.getBoolean("is_airplay_enabled", true)
        val localIp = getLocalIpAddress()

        val localInfo = TvInfo(id, roomName, localIp, businessName, motivationalQuote, backgroundType, mediaUrl, isPremium, isCastEnabled, isMiracastEnabled, isAirPlayEnabled)
        emit(localInfo)

        // Fetch remote configuration dynamically from central server
        val remoteConfig = fetchRemoteConfig(id)
        // Null covers a non-200 status and any exception, and nothing more is emitted in either
        // case.
        if (remoteConfig != null) {
            emit(remoteConfig)
        }
    }.flowOn(Dispatchers.IO)

    private fun fetchRemoteConfig(tvId: String): TvInfo? {
        // Query parameters are appended directly to this value, so here it must be the full config
        // endpoint. upgradeTv reads the same key and rewrites that path.
        val apiUrl = sharedPrefs.getString("api_base_url", "https://tv-backend.example/api/tv/config") ?: "https://tv-backend.example/api/tv/config"
        var connection: HttpURLConnection? = null
        return try {
            val localIp = getLocalIpAddress()
            val deviceDetails = Build.BRAND + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")"
            // Brand, model and release string can contain spaces and parentheses, so this part is
            // URL-encoded before it is joined into the query.
            val encodedDeviceInfo = URLEncoder.encode(deviceDetails, "UTF-8")
            
            val urlString = "$apiUrl?id=$tvId&ip=$localIp&deviceInfo=$encodedDeviceInfo"
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000 // 5 sec timeout
            connection.readTimeout = 5000
            connection.setRequestProperty("Accept", "application/json")

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()

                val json = JSONObject(response.toString())
                // The server may override the ID in the emitted TvInfo, but tv_id in preferences
                // is not updated, so the next local load still uses the generated ID.
                val id = json.optString("id", tvId)
                // Fields absent from the JSON fall back to these defaults, which are then cached.
                // For example, a missing roomName stores "Main Meeting Room", replacing the local
                // default "Creative Lounge A" on later loads.
                val roomName = json.optString("roomName", "Main Meeting Room")
                val businessName = json.optString("businessName", "Sample Company")
                val motivationalQuote = json.optString("motivationalQuote", "")
                val backgroundType = json.optString("backgroundType", "IMAGE")
                val mediaUrl = json.optString("mediaUrl", "")
                val isPremium = json.optBoolean("isPremium", false)
                val isCastEnabled = json.optBoolean("isCastEnabled", true)
                val isMiracastEnabled = json.optBoolean("isMiracastEnabled", true)
                val isAirPlayEnabled = json.optBoolean("isAirPlayEnabled", true)

                // Cache remote settings in local SharedPreferences
                sharedPrefs.edit()
                    .putString("room_name", roomName)
                    .putString("business_name", businessName)
                    .putString("motivational_quote", motivationalQuote)
                    .putString("background_type", backgroundType)
                    .putString("media_url", mediaUrl)
                    .putBoolean("is_premium", isPremium)
                    .putBoolean("is_cast_enabled", isCastEnabled)
                    .putBoolean("is_miracast_enabled", isMiracastEnabled)
                    .putBoolean("is_airplay_enabled", isAirPlayEnabled)
                    .apply()

                // The IP is read again instead of reusing localIp. An empty mediaUrl becomes null,
                // matching the local path.
                return TvInfo(id, roomName, getLocalIpAddress(), businessName, motivationalQuote, backgroundType, mediaUrl.ifEmpty { null }, isPremium, isCastEnabled, isMiracastEnabled, isAirPlayEnabled)
            } else {
                // Any status other than 200, including other 2xx codes, leaves the cache untouched
                // and yields null.
                Log.w("TvInfoRepository", "Server returned response code: $responseCode")
                null
            }
        } catch (e: Exception) {
            Log.e("TvInfoRepository", "Error syncing with backend", e)
            null
        } finally {
            // Runs on success, on a non-200 status and after an exception alike.
            connection?.disconnect()
        }
    }

    private fun generateTvId(): String {
        // There are 31 symbols, and I, L, O, 0 and 1 are absent. Math.random() is below 1, so the
        // index is 0 to 30.
        val chars = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        val result = StringBuilder()
        for (i in 0 until 12) {
            val index = (Math.random() * chars.length).toInt()
            result.append(chars[index])
            // Dashes after the 4th and 8th characters give 12 random characters in three groups of
            // four, 14 characters in total.
            if (i == 3 || i == 7) {
                result.append("-")
            }
        }
        return result.toString() // ex: XG7K-992P-MNRQ
    }

    private fun getLocalIpAddress(): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress ?: continue
                        val isIPv4 = sAddr.indexOf(':') < 0
                        if (isIPv4) return sAddr
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "127.0.0.1"
    }

    override suspend fun upgradeTv(tvId: String, productId: String, purchaseToken: String): Boolean = withContext(Dispatchers.IO) {
        val baseUrl = sharedPrefs.getString("api_base_url", "https://tv-backend.example") ?: "https://tv-backend.example"
        val apiUrl = when {
            baseUrl.endsWith("/api/tv/config") -> baseUrl.replace("/api/tv/config", "/api/tv/upgrade")
            baseUrl.endsWith("/api/tv/config/") -> baseUrl.replace("/api/tv/config/", "/api/tv/upgrade")
            baseUrl.endsWith("/") -> "${baseUrl}api/tv/upgrade"
            else -> "$baseUrl/api/tv/upgrade"
        }

        var connection: HttpURLConnection? = null
        try {
            val url = URL(apiUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")

            val jsonParam = JSONObject().apply {
                put("id", tvId)
                put("productId", productId)
                put("purchaseToken", purchaseToken)
            }

            // use closes the stream after writing. The request body has been sent by the time
            // responseCode is read.
            connection.outputStream.use { os ->
                val input = jsonParam.toString().toByteArray(Charsets.UTF_8)
                os.write(input, 0, input.size)
                os.flush()
            }

            val responseCode = connection.responseCode
            // Only HTTP 200 counts as a verified upgrade. is_premium is set to true and never
            // cleared here, so the next getTvInfo reflects it until a config sync overwrites it
            // with the server's isPremium.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Cache the synced premium status in local SharedPreferences
                sharedPrefs.edit()
                    .putBoolean("is_premium", true)
                    .apply()
                true
            } else {
                Log.w("TvInfoRepository", "Server returned response code for upgrade: $responseCode")
                false
            }
        } catch (e: Exception) {
            // Network and URL errors return false, the same as a rejected status, so callers
            // cannot tell them apart.
            Log.e("TvInfoRepository", "Error sending upgrade verification request to backend", e)
            false
        } finally {
            connection?.disconnect()
        }
    }
}
