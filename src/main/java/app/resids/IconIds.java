package app.resids;

/** Icon drawable IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class IconIds {
    public static int O = com.alvira.datingapp.R.drawable.O;
    public static int u = com.alvira.datingapp.R.drawable.u;
}
