/*
 * Checks that the opening screen shows the LORBEZO title and the connect button.
 */
package com.lorbezo.app

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class MainActivityTest : WatchTest() {
    @Test
    fun startShowsTheConnectButton() {
        compose.onNodeWithText("LORBEZO").assertExists()
        compose.onNodeWithText("Conectar dispositivo").assertExists()
    }
}
