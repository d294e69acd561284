/*
 * Wraps Android Log for one tag, prefixing each message with optional sub-tags and formatting
 * arguments with String.format in the US locale. The loggable threshold for the tag is read once
 * at construction, so debug output follows the level set for the tag when the logger was created.
 * error writes without any level check.
 */
package app.log;

import androidx.annotation.NonNull;

import common.TagHelper;

import android.util.Log;

import java.util.Locale;

public class TaggedLogger {

    private final String tag;
    private final TagHelper tagHelper;
    private final int level;
    private final String prefix;

    public TaggedLogger(@NonNull String tag, @NonNull String... subTags) {
        String prefix = "";
        if (subTags.length > 0) {
            StringBuilder prefixBuilder = new StringBuilder();
            // With sub-tags "a" and "b" the prefix becomes "[a,b] "; with no sub-tags it stays
            // empty. The length > 1 test keeps a comma from following the opening bracket.
            prefixBuilder.append('[');
            for (String subTag : subTags) {
                if (prefixBuilder.length() > 1) {
                    prefixBuilder.append(",");
                }
                prefixBuilder.append(subTag);
            }
            prefixBuilder.append("] ");
            prefix = prefixBuilder.toString();
        }
        this.prefix = prefix;
        this.tag = tag;
        this.tagHelper = new TagHelper(tag);

        // Lowest level (VERBOSE..ASSERT) for which the tag is loggable
        int logLevel = Log.VERBOSE;
        // If no level from VERBOSE to ASSERT is loggable, the loop stops at ASSERT + 1, so
        // isLoggable is false for every standard level.
        while (logLevel <= Log.ASSERT && !Log.isLoggable(tag, logLevel)) {
            ++logLevel;
        }
        this.level = logLevel;
    }

    public void debug(String format, Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, formatMessage(format, args));
        }
    }

    public void error(String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    @NonNull
    protected String formatMessage(String format, Object... args) {
        // Without arguments the format string is used as is, so a literal % in it is not read as a
        // format specifier.
        if (args != null && args.length > 0) {
            format = String.format(Locale.US, format, args);
        }
        return prefix.concat(format);
    }

    /**
     * True when the given level is at or above the lowest loggable level found in the constructor.
     */
    public boolean isLoggable(int level) {
        return this.level <= level;
    }
}
