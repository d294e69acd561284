package app.resids;

/** String IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class Strings {
    public static int match_congratulations = com.alvira.datingapp.R.string.match_congratulations;
    public static int username_placeholder = com.alvira.datingapp.R.string.username_placeholder;
}
