package common;

/**
 * Holds the Android tag a logger writes under.
 */
public final class TagHelper {

    private final String tag;

    public TagHelper(String tag) {
        this.tag = tag;
    }
}
