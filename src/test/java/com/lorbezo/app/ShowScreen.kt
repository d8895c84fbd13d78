package com.lorbezo.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Test

/**
 * The start command (see README): opens MainActivity under Robolectric and prints the texts that
 * its screen shows. Surefire leaves it out of the plain test run.
 */
class ShowScreen : WatchTest() {
    @Test
    fun show() {
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach {
            println(it.config[SemanticsProperties.Text].joinToString(" "))
        }
    }
}
