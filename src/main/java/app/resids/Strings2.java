/*
 * Exposes string resource IDs of the generated R class as static int fields, each initialized once
 * from the R.string entry of the same name. The values are resource IDs, not text; a caller turns
 * one into text with Context.getString or a similar lookup. Being non-final, the fields are read
 * at run time rather than inlined into callers.
 */
package app.resids;

/** String IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class Strings2 {
    public static int H0 = com.alvira.datingapp.R.string.H0;
    public static int N1 = com.alvira.datingapp.R.string.N1;
    public static int P0 = com.alvira.datingapp.R.string.P0;
    public static int R = com.alvira.datingapp.R.string.R;
    public static int U0 = com.alvira.datingapp.R.string.U0;
    public static int V = com.alvira.datingapp.R.string.V;
    public static int W = com.alvira.datingapp.R.string.W;
    public static int a1 = com.alvira.datingapp.R.string.a1;
    public static int c2 = com.alvira.datingapp.R.string.c2;
    public static int d = com.alvira.datingapp.R.string.d;
    public static int d1 = com.alvira.datingapp.R.string.d1;
    public static int f2 = com.alvira.datingapp.R.string.f2;
    public static int g2 = com.alvira.datingapp.R.string.g2;
    public static int i0 = com.alvira.datingapp.R.string.i0;
    public static int k1 = com.alvira.datingapp.R.string.k1;
    public static int r2 = com.alvira.datingapp.R.string.r2;
}
