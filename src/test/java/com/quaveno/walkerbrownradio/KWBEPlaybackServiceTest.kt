package com.quaveno.walkerbrownradio

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KWBEPlaybackServiceTest {
    @Test
    fun startsInForegroundWithItsNotification() = StubRadio.withService { controller ->
        val shadow = shadowOf(controller.get())
        val notification = shadow.lastForegroundNotification
        assertEquals(AppConfig.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
        assertEquals("KHLS FM", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Live Stream Ready", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Paused", notification.extras.getString(Notification.EXTRA_SUB_TEXT))
        assertEquals(R.drawable.kwbe_logo, notification.smallIcon.resId)
    }
}
