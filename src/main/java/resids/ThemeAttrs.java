package resids;

/** Theme attribute IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class ThemeAttrs {
    public static int colorPrimary = com.alvira.datingapp.R.attr.colorPrimary;
}
