/*
 * Adds the source line to Timber's default tag, for example MainActivity:42.
 */
package tv.dorsalia.rabbletv

import timber.log.Timber

internal class LineNumberDebugTree : Timber.DebugTree() {
    override fun createStackElementTag(element: StackTraceElement): String {
        return super.createStackElementTag(element) + ":" + element.lineNumber
    }

}
