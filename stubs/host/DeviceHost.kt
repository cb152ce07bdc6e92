// Stand-in for the device around the app when it runs under Robolectric: what a phone and its system
// give the app before and while MainActivity runs. It installs the AndroidKeyStore provider, starts
// WorkManager through androidx.startup's provider (a device creates manifest providers, Robolectric
// does not), gives a validated Wi-Fi connection and switched-on location, and starts the backend
// stand-in on the port of the app's backend setting (BuildConfig.BACKEND_URL). The user's answers to
// the system prompts (permissions) and the GPS fixes are given on request. Each start is a new app
// process.
package stubs.host

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.albenia.capi.BuildConfig
import com.albenia.capi.data.AppPolicyStore
import com.albenia.capi.data.local.AppDatabase
import com.albenia.capi.sync.SyncEngine
import com.albenia.capi.sync.SyncState
import com.albenia.capi.time.TrustedClock
import java.io.File
import java.net.URI
import kotlinx.coroutines.sync.Mutex
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.Backend
import stubs.keystore.AndroidKeyStore

object DeviceHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Prepares the device and starts the backend stand-in, which the caller closes. */
    fun start(): Backend {
        newProcess()
        AndroidKeyStore.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        return Backend(port = URI(BuildConfig.BACKEND_URL).port, dataDir = File("stubs/backend/data"))
    }

    /**
     * A device starts the app in a fresh process, while Robolectric runs every test in one JVM: the
     * app's process-wide singletons are cleared as a process end would clear them.
     */
    fun newProcess() {
        fun reset(owner: Class<*>, field: String, value: Any?) =
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        // Work the previous process left queued stops with it: started later (WorkManager starts a
        // worker on the main thread), it would put that process's singletons back.
        if (WorkManager.isInitialized()) WorkManager.getInstance(app).cancelAllWork().result.get()
        (AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) as AppDatabase?)?.close()
        reset(AppDatabase::class.java, "instance", null)
        reset(SyncEngine::class.java, "INSTANCE", null)
        // A sync that the previous process left running dies with it, and so does its hold on the lock.
        (SyncEngine::class.java.getDeclaredField("mutex").apply { isAccessible = true }.get(null) as Mutex)
            .let { if (it.isLocked) it.unlock() }
        reset(AppPolicyStore::class.java, "loaded", false)
        reset(SyncState::class.java, "loaded", false)
        reset(TrustedClock::class.java, "shared", null)
        // What the libraries keep for the application they first saw: lifecycle's view model factory,
        // androidx.startup's record of the initializers it ran, and WorkManager itself.
        reset(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        reset(AppInitializer::class.java, "sInstance", null)
        reset(WorkManagerImpl::class.java, "sDefaultInstance", null)
        reset(WorkManagerImpl::class.java, "sDelegatedInstance", null)
    }

    /** The user allows location and camera at the system prompt. */
    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.CAMERA,
    )

    /** The GPS delivers a fix to whoever is waiting for one. */
    fun fix(latitude: Double, longitude: Double, mock: Boolean = false) {
        val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(location).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            isMock = mock
        })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
