package logging

import android.content.Context
import org.apache.log4j.ConsoleAppender
import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.apache.log4j.PatternLayout

/**
 * Sends the app's log4j output from level INFO up to the console, each line tagged with the given
 * name.
 */
object LogConfig {
    fun init(context: Context, name: String) {
        val root = Logger.getRootLogger()
        // Keyed by name: calling init again with the same name adds no second appender or
        // duplicate lines.
        if (root.getAppender(name) == null) {
            val appender = ConsoleAppender(PatternLayout("%d{HH:mm:ss} $name %-5p %c: %m%n"))
            appender.name = name
            root.addAppender(appender)
            root.level = Level.INFO
        }
    }
}
