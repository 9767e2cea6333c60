package ru.solrilor.notifications

import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.solrilor.notifications.firebase.FcmRegistrationStore
import ru.solrilor.notifications.registration.DurableAutoPushRegistrar
import ru.solrilor.notifications.update.UpdateCoordinator

/** The process-wide instances outlive one Robolectric test: each test starts without them. */
object TestSingletons {
    fun reset() {
        UpdateCoordinator.setInstanceForTests(null)
        DurableAutoPushRegistrar.resetInstanceForTests()
        FcmRegistrationStore.resetInstanceForTests()
        FirebaseApp.clearInstancesForTest()
        // Robolectric keeps this permission between tests.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
        // FileProvider caches each authority's roots, which are new folders in every test.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}

/** Waits for work on another thread to make [condition] true. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}
