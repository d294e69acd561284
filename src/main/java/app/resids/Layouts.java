package app.resids;

/** Layout IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class Layouts {
    public static int dialog_match = com.alvira.datingapp.R.layout.dialog_match;
    public static int dialog_match_legacy = com.alvira.datingapp.R.layout.dialog_match_legacy;
}
