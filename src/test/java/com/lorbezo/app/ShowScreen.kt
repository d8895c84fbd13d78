package com.lorbezo.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): opens MainActivity under Robolectric and prints the texts that
 * its screen shows. Surefire leaves it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class ShowScreen {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach {
            println(it.config[SemanticsProperties.Text].joinToString(" "))
        }
    }
}
