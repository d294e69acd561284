package res;

/** The app's generated R under this package's name. */
public final class R {
    public static final class color extends com.alvira.datingapp.R.color {}
    public static final class drawable extends com.alvira.datingapp.R.drawable {}
    public static final class id extends com.alvira.datingapp.R.id {}
    public static final class layout extends com.alvira.datingapp.R.layout {}
    public static final class string extends com.alvira.datingapp.R.string {}
}
