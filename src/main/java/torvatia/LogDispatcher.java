/*
 * Fans log calls out to the installed sinks through one shared broadcast sink. The static debug
 * and error methods and the sink returned by tag all route through broadcast, which loops over the
 * current sinks array. tag first stores a tag in each current sink's thread-local, so sinks can
 * read it while handling the next broadcast call on that thread.
 */
package torvatia;

import java.util.ArrayList;
import java.util.List;

public abstract class LogDispatcher {

    /**
     * A shared empty array, so with no sinks installed each broadcast loop runs zero times.
     */
    private static final LogSink[] NO_SINKS = new LogSink[0];

    private static final List<LogSink> sinkList = new ArrayList<LogSink>();

    /**
     * Volatile so each loop reads the latest array reference; a loop keeps iterating the array it
     * started with.
     */
    static volatile LogSink[] sinks = NO_SINKS;

    // Forwards every call to all installed sinks
    private static final LogSink broadcast =
            new LogSink() {
                @Override
                public void debug(String message, Object... args) {
                    for (LogSink sink : sinks) {
                        sink.debug(message, args);
                    }
                }

                @Override
                public void warn(String message, Object... args) {
                    for (LogSink sink : sinks) {
                        sink.warn(message, args);
                    }
                }

                @Override
                public void error(String message, Object... args) {
                    for (LogSink sink : sinks) {
                        sink.error(message, args);
                    }
                }
            };


    public static LogSink tag(String tag) {
        for (LogSink sink : sinks) {
            // The tag is stored per sink and per thread, so calls made on other threads do not see
            // it.
            sink.explicitTag.set(tag);
        }
        return broadcast;
    }

    public static void debug(String message, Object... args) {
        broadcast.debug(message, args);
    }

    public static void error(String message, Object... args) {
        broadcast.error(message, args);
    }

    public abstract static class LogSink {
        /**
         * Holds a tag per thread, written by LogDispatcher.tag.
         */
        final ThreadLocal<String> explicitTag = new ThreadLocal<String>();

        public abstract void debug(String message, Object... args);

        public abstract void warn(String message, Object... args);

        public abstract void error(String message, Object... args);
    }
}
