package resources;

/** String array IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class ArrayIds {
    public static int a = com.alvira.datingapp.R.array.a;
    public static int b = com.alvira.datingapp.R.array.b;
    public static int c = com.alvira.datingapp.R.array.c;
    public static int d = com.alvira.datingapp.R.array.d;
    public static int e = com.alvira.datingapp.R.array.e;
    public static int f = com.alvira.datingapp.R.array.f;
    public static int g = com.alvira.datingapp.R.array.g;
    public static int h = com.alvira.datingapp.R.array.h;
    public static int i = com.alvira.datingapp.R.array.i;
}
