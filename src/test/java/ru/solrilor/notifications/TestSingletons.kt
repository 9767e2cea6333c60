package ru.solrilor.notifications

import com.google.firebase.FirebaseApp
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
    }
}
