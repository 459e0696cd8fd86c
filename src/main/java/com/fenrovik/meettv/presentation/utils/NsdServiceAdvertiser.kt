/*
 * Publishes this TV on the local network through the platform's DNS-SD service registration as
 * three services: _airplay._tcp and _raop._tcp together, and _googlecast._tcp on its own, all
 * under one short name built from the TV info. updateServices is the single entry point that
 * reconciles the live registrations with the enabled flags, and it is idempotent for an unchanged
 * name. Each registration keeps its listener in a field, and a non-null field means "registered or
 * in progress". Registration callbacks, stop methods and catch blocks all clear that field, so the
 * next updateServices call registers again. The StateFlows turn true only once the platform
 * confirms a registration.
 */
package com.fenrovik.meettv.presentation.utils

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.fenrovik.meettv.domain.model.TvInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NsdServiceAdvertiser(private val context: Context) {

    private val nsdManager: NsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    
    private var airPlayListener: NsdManager.RegistrationListener? = null
    private var raopListener: NsdManager.RegistrationListener? = null
    private var castListener: NsdManager.RegistrationListener? = null
    /**
     * Empty until the first updateServices call, so that first call never triggers a
     * re-registration.
     */
    private var currentNsdName: String = ""

    private val _isAirPlayActive = MutableStateFlow(false)
    val isAirPlayActive: StateFlow<Boolean> = _isAirPlayActive.asStateFlow()

    private val _isCastActive = MutableStateFlow(false)
    val isCastActive: StateFlow<Boolean> = _isCastActive.asStateFlow()

    /**
     * Same id always yields the same address. Hyphens and non-hex characters are dropped, then the
     * result is cut or filled from the fixed tail to 12 characters. Example: "9f3e-77a1-b2c4"
     * gives "9F3E77A1B2C4", then "9F:3E:77:A1:B2:C4".
     */
    private fun getMacFromTvId(tvId: String): String {
        // Create a deterministic 12-char hex string from the TV id
        val hexChars = tvId.replace("-", "").uppercase().filter { it in '0'..'9' || it in 'A'..'F' }
        // Pad with a predictable portion if short, or truncate if long, to get exactly 12 hex chars
        val macHex = (hexChars + "40D32D07B5E8").substring(0, 12)
        return macHex.chunked(2).joinToString(":")
    }

    /**
     * The result is at most 15 characters, and the id suffix is kept ahead of the room. Example:
     * id "a-b-1f2e" with room "Board Room 2" gives suffix "-1f2e" and a room limit of 15-9=6, so
     * the name is "MTV-BoardR-1f2e".
     */
    private fun formatNsdName(tvInfo: TvInfo): String {
        val shortId = tvInfo.id.split("-").lastOrNull() ?: "0000"
        val roomPart = tvInfo.roomName.replace(" ", "").replace(Regex("[^a-zA-Z0-9-]"), "")
        
        // Calculate max length for name
        // Format: MTV-<ROOM>-XXXX
        val prefix = "MTV-"
        val suffix = "-$shortId"
        // A long last id segment can push this below zero, and then the room is dropped entirely.
        // The take(15) below then cuts into the suffix itself.
        val maxRoomLength = (15 - (prefix.length + suffix.length)).coerceAtLeast(0)
        
        val truncatedRoom = if (roomPart.length > maxRoomLength) {
            roomPart.substring(0, maxRoomLength)
        } else {
            roomPart
        }
        
        val nsdName = "$prefix$truncatedRoom$suffix"
        // Remove spaces and any other disallowed characters, then cap at 15 chars
        return nsdName.replace(" ", "").replace(Regex("[^a-zA-Z0-9-]"), "").take(15)
    }

    /**
     * Callers may invoke this on every TV info update; services already registered are left alone
     * because their listener fields are non-null.
     */
    @Synchronized
    fun updateServices(tvInfo: TvInfo) {
        val nsdName = formatNsdName(tvInfo)
        
        // If name changed, we need to re-register the services
        if (nsdName != currentNsdName && currentNsdName.isNotEmpty()) {
            NsdLogger.log("Config name changed from $currentNsdName to $nsdName. Re-registering...")
            // stopAll nulls every listener, so the null checks below re-register all enabled
            // services under the new name.
            stopAll()
        }
        currentNsdName = nsdName

        if (tvInfo.isAirPlayEnabled) {
            // Computed once and shared, so the _airplay deviceid and the _raop name prefix always
            // carry the same address.
            val mac = getMacFromTvId(tvInfo.id)
            if (airPlayListener == null) {
                registerAirPlay(nsdName, mac)
            }
            if (raopListener == null) {
                registerRaop(nsdName, mac)
            }
        } else if (airPlayListener != null || raopListener != null) {
            NsdLogger.log("AirPlay disabled remotely. Stopping service.")
            // stopAirPlay also stops the _raop service, so both are dropped together.
            stopAirPlay()
        }

        if (tvInfo.isCastEnabled) {
            if (castListener == null) {
                registerCast(nsdName)
            }
        } else if (castListener != null) {
            NsdLogger.log("Google Cast disabled remotely. Stopping service.")
            stopCast()
        }
    }

    private fun registerAirPlay(name: String, mac: String) {
        try {
            NsdLogger.log("AirPlay: Registering service '$name' (MAC: $mac) on port 7000...")
            
            val serviceInfo = NsdServiceInfo().apply {
                serviceName = name
                serviceType = "_airplay._tcp."
                port = 7000
                setAttribute("deviceid", mac)
                setAttribute("features", "0x5A7F00")
                setAttribute("model", "AppleTV3,1")
                setAttribute("srcvers", "101.28")
            }

            // The listener is stored before registerService is called, so a second updateServices
            // call during registration does not register twice.
            airPlayListener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) {
                    // The flow becomes true only here, after the platform confirms the
                    // registration, not when registerService returns.
                    _isAirPlayActive.value = true
                    NsdLogger.log("AirPlay: Registered successfully as '${info.serviceName}'!")
                }

                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    _isAirPlayActive.value = false
                    // Clearing the field lets the next updateServices call retry the registration.
                    airPlayListener = null
                    NsdLogger.log("AirPlay: Registration failed! Error code: $errorCode")
                }

                // A late callback from a listener replaced on a rename leaves the new one alone.
                override fun onServiceUnregistered(info: NsdServiceInfo) {
                    if (airPlayListener === this) {
                        _isAirPlayActive.value = false
                        airPlayListener = null
                    }
                    NsdLogger.log("AirPlay: Unregistered successfully.")
                }

                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    NsdLogger.log("AirPlay: Unregistration failed! Error code: $errorCode")
                }
            }

            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, airPlayListener)
        } catch (e: Exception) {
            _isAirPlayActive.value = false
            airPlayListener = null
            NsdLogger.log("AirPlay: Exception starting service: ${e.message}")
        }
    }

    private fun registerCast(name: String) {
        try {
            NsdLogger.log("Cast: Registering service '$name' on port 8009...")
            
            val serviceInfo = NsdServiceInfo().apply {
                serviceName = name
                serviceType = "_googlecast._tcp."
                port = 8009
                // The name arrives from formatNsdName, so it normally has no spaces by this point.
                setAttribute("id", "meettv-${name.replace(" ", "-")}")
                setAttribute("fn", name)
                setAttribute("md", "Chromecast")
                setAttribute("ve", "02")
                setAttribute("st", "0")
                setAttribute("ca", "4101")
            }

            castListener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) {
                    _isCastActive.value = true
                    NsdLogger.log("Cast: Registered successfully as '${info.serviceName}'!")
                }

                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    _isCastActive.value = false
                    castListener = null
                    NsdLogger.log("Cast: Registration failed! Error code: $errorCode")
                }

                override fun onServiceUnregistered(info: NsdServiceInfo) {
                    if (castListener === this) {
                        _isCastActive.value = false
                        castListener = null
                    }
                    NsdLogger.log("Cast: Unregistered successfully.")
                }

                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    NsdLogger.log("Cast: Unregistration failed! Error code: $errorCode")
                }
            }

            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, castListener)
        } catch (e: Exception) {
            _isCastActive.value = false
            castListener = null
            NsdLogger.log("Cast: Exception starting service: ${e.message}")
        }
    }

    private fun registerRaop(name: String, mac: String) {
        try {
            val cleanMac = mac.replace(":", "").uppercase()
            // The service name takes the form "<12 hex>@<name>", for example
            // "9F3E77A1B2C4@MTV-BoardR-1f2e". It shares port 7000 with the _airplay service.
            val raopName = "$cleanMac@$name"
            NsdLogger.log("RAOP: Registering service '$raopName' on port 7000...")
            
            val serviceInfo = NsdServiceInfo().apply {
                serviceName = raopName
                serviceType = "_raop._tcp."
                port = 7000
                setAttribute("txtvers", "1")
                setAttribute("ch", "2")
                setAttribute("cn", "0,1,2,3")
                setAttribute("et", "0,3,5")
                setAttribute("md", "0,1,2")
                setAttribute("pw", "false")
                setAttribute("sr", "44100")
                setAttribute("ss", "16")
                setAttribute("tp", "UDP")
                setAttribute("vs", "220.68")
                setAttribute("da", "true")
            }

            // Unlike the other two services, this one has no StateFlow; only the listener field
            // tracks it.
            raopListener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) {
                    NsdLogger.log("RAOP: Registered successfully as '${info.serviceName}'!")
                }

                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    raopListener = null
                    NsdLogger.log("RAOP: Registration failed! Error code: $errorCode")
                }

                override fun onServiceUnregistered(info: NsdServiceInfo) {
                    if (raopListener === this) raopListener = null
                    NsdLogger.log("RAOP: Unregistered successfully.")
                }

                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    NsdLogger.log("RAOP: Unregistration failed! Error code: $errorCode")
                }
            }

            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, raopListener)
        } catch (e: Exception) {
            raopListener = null
            NsdLogger.log("RAOP: Exception starting service: ${e.message}")
        }
    }

    /**
     * Fields and flows are cleared right away rather than in the unregistered callback, so a
     * following register call in the same update starts fresh. An unregister exception is logged
     * and the state is still cleared.
     */
    @Synchronized
    fun stopAirPlay() {
        val listener = airPlayListener
        if (listener != null) {
            try {
                nsdManager.unregisterService(listener)
            } catch (e: Exception) {
                NsdLogger.log("AirPlay: Exception unregistering service: ${e.message}")
            }
            airPlayListener = null
            _isAirPlayActive.value = false
        }
        // Runs even when no _airplay listener exists, so a lone _raop registration is still
        // removed.
        stopRaop()
    }

    @Synchronized
    fun stopRaop() {
        val listener = raopListener
        if (listener != null) {
            try {
                nsdManager.unregisterService(listener)
            } catch (e: Exception) {
                NsdLogger.log("RAOP: Exception unregistering service: ${e.message}")
            }
            raopListener = null
            NsdLogger.log("RAOP: Service stopped.")
        }
    }

    @Synchronized
    fun stopCast() {
        val listener = castListener
        if (listener != null) {
            try {
                nsdManager.unregisterService(listener)
            } catch (e: Exception) {
                NsdLogger.log("Cast: Exception unregistering service: ${e.message}")
            }
            castListener = null
            _isCastActive.value = false
        }
    }

    @Synchronized
    fun stopAll() {
        NsdLogger.log("NSD: Stopping all registered local services.")
        stopAirPlay()
        stopCast()
    }
}
