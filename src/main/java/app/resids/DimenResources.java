package app.resids;

/** Dimension IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class DimenResources {
    public static int DIMEN_TEXT_LARGE = com.alvira.datingapp.R.dimen.DIMEN_TEXT_LARGE;
    public static int DIMEN_TEXT_MEDIUM = com.alvira.datingapp.R.dimen.DIMEN_TEXT_MEDIUM;
    public static int DIMEN_TEXT_SMALL = com.alvira.datingapp.R.dimen.DIMEN_TEXT_SMALL;
    public static int itemSpacing = com.alvira.datingapp.R.dimen.itemSpacing;
}
