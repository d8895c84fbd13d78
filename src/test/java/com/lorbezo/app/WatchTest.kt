package com.lorbezo.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity on the screen, with taps and the main looper's time in the tests' hands. */
@RunWith(RobolectricTestRunner::class)
abstract class WatchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val blePermissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /** Runs what is due on the main looper after [millis], then lets the screen settle. */
    fun settle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    /** Taps the control that shows [text]; [index] picks one where several show it. */
    fun tap(text: String, index: Int = 0) {
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
        settle()
    }

    /** Answers the app's permission request as the user would. */
    fun answerPermissions(granted: Boolean) {
        val request = shadowOf(compose.activity).lastRequestedPermission
        if (granted) shadowOf(compose.activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        settle()
    }

    /** Taps "Conectar dispositivo" with the permissions granted, until the link and its MTU are up. */
    fun connect(watch: LorbeZoWatch = LorbeZoWatch(), millis: Long = 1000): LorbeZoWatch {
        shadowOf(compose.activity.application).grantPermissions(*blePermissions)
        tap("Conectar dispositivo")
        settle(millis)
        return watch
    }
}
