package app.resids;

/** Dimension IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class DimenResources {
    public static int DIMEN_TEXT_LARGE = com.alvira.datingapp.R.dimen.dimen_text_large;
    public static int DIMEN_TEXT_MEDIUM = com.alvira.datingapp.R.dimen.dimen_text_medium;
    public static int DIMEN_TEXT_SMALL = com.alvira.datingapp.R.dimen.dimen_text_small;
    public static int itemSpacing = com.alvira.datingapp.R.dimen.itemSpacing;
}
