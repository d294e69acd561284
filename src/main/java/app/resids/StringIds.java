/*
 * Holds a mix of resource IDs in mutable public static int fields: fixed string-range literals,
 * plus entries read at class initialization from both the generated R string table and the R
 * drawable table. An int carries no resource type, so a caller must pick the right lookup for each
 * field; a drawable ID passed to a string lookup fails at run time, not at compile time.
 */
package app.resids;

/**
 * Abstract, so it cannot be instantiated directly; every member is static.
 */
public abstract class StringIds {
    /**
     * The uppercase literals mostly rise by one but have gaps. STRING_C at 2131755048 is followed
     * by STRING_D at 2131755050, STRING_L at 2131755058 by STRING_M at 2131755062, and STRING_N at
     * 2131755063 by STRING_O at 2131755070.
     */
    public static int STRING_A = 2131755046;
    public static int STRING_B = 2131755047;
    public static int STRING_C = 2131755048;
    public static int STRING_D = 2131755050;
    public static int STRING_E = 2131755051;
    public static int STRING_F = 2131755052;
    public static int STRING_G = 2131755053;
    public static int STRING_H = 2131755054;
    public static int STRING_I = 2131755055;
    public static int STRING_J = 2131755056;
    public static int STRING_K = 2131755057;
    public static int STRING_L = 2131755058;
    public static int STRING_M = 2131755062;
    public static int STRING_N = 2131755063;
    public static int STRING_O = 2131755070;
    /**
     * STRING_LOWER_A at 2131755008 is the smallest value here. The lowercase run sits entirely
     * below the uppercase run, ending with STRING_LOWER_Z at 2131755044, two below STRING_A.
     */
    public static int STRING_LOWER_A = 2131755008;
    public static int STRING_LOWER_B = 2131755010;
    public static int STRING_LOWER_C = 2131755011;
    public static int STRING_LOWER_D = 2131755012;
    public static int STRING_LOWER_E = 2131755013;
    public static int STRING_LOWER_F = 2131755014;
    public static int STRING_LOWER_G = 2131755015;
    public static int STRING_LOWER_H = 2131755016;
    public static int STRING_LOWER_I = 2131755017;
    public static int STRING_LOWER_J = 2131755018;
    public static int STRING_LOWER_K = 2131755019;
    public static int STRING_LOWER_L = 2131755020;
    public static int STRING_LOWER_M = 2131755021;
    public static int STRING_LOWER_N = 2131755022;
    public static int STRING_LOWER_O = 2131755023;
    public static int STRING_LOWER_P = 2131755024;
    public static int STRING_LOWER_Q = 2131755026;
    public static int STRING_LOWER_R = 2131755029;
    public static int STRING_LOWER_S = 2131755031;
    public static int STRING_LOWER_T = 2131755032;
    public static int STRING_LOWER_U = 2131755034;
    public static int STRING_LOWER_V = 2131755038;
    public static int STRING_LOWER_W = 2131755040;
    public static int STRING_LOWER_X = 2131755041;
    public static int STRING_LOWER_Y = 2131755042;
    public static int STRING_LOWER_Z = 2131755044;

    /**
     * Despite the class name, these fields hold R drawable IDs. A and a, B and b are separate
     * fields because Java names are case-sensitive.
     */
    public static int A = com.alvira.datingapp.R.drawable.A;
    public static int B = com.alvira.datingapp.R.drawable.B;
    public static int C = com.alvira.datingapp.R.drawable.C;
    public static int K = com.alvira.datingapp.R.drawable.K;
    public static int a = com.alvira.datingapp.R.drawable.a;
    public static int b = com.alvira.datingapp.R.drawable.b;
    public static int background1 = com.alvira.datingapp.R.drawable.background1;
    public static int background2 = com.alvira.datingapp.R.drawable.background2;
    public static int background3 = com.alvira.datingapp.R.drawable.background3;
    /**
     * The R-based entries are interleaved alphabetically: the chatList fields and the placeholder,
     * template, privacy and terms fields come from the R string table, while the others come from
     * the R drawable table.
     */
    public static int chatListFooter = com.alvira.datingapp.R.string.chatListFooter;
    public static int chatListHint = com.alvira.datingapp.R.string.chatListHint;
    public static int chatListTitle = com.alvira.datingapp.R.string.chatListTitle;
    public static int coinIconAlternative = com.alvira.datingapp.R.drawable.coin_icon_alternative;
    public static int coinIconDefault = com.alvira.datingapp.R.drawable.coin_icon_default;
    public static int coinPack1 = com.alvira.datingapp.R.drawable.coin_pack1;
    public static int coinPack2 = com.alvira.datingapp.R.drawable.coin_pack2;
    public static int coinPack3 = com.alvira.datingapp.R.drawable.coin_pack3;
    public static int coinPack4 = com.alvira.datingapp.R.drawable.coin_pack4;
    public static int coinPack5 = com.alvira.datingapp.R.drawable.coin_pack5;
    public static int coinPack6 = com.alvira.datingapp.R.drawable.coin_pack6;
    /**
     * The coin pack drawables form two sets of six, coinPack1 to coinPack6 and coinPackAlt1 to
     * coinPackAlt6. Nothing in this class links a pack to its alternate.
     */
    public static int coinPackAlt1 = com.alvira.datingapp.R.drawable.coin_pack_alt1;
    public static int coinPackAlt2 = com.alvira.datingapp.R.drawable.coin_pack_alt2;
    public static int coinPackAlt3 = com.alvira.datingapp.R.drawable.coin_pack_alt3;
    public static int coinPackAlt4 = com.alvira.datingapp.R.drawable.coin_pack_alt4;
    public static int coinPackAlt5 = com.alvira.datingapp.R.drawable.coin_pack_alt5;
    public static int coinPackAlt6 = com.alvira.datingapp.R.drawable.coin_pack_alt6;
    public static int coinsPlaceholder = com.alvira.datingapp.R.string.coinsPlaceholder;
    public static int countsTemplate = com.alvira.datingapp.R.string.countsTemplate;
    public static int firstCountPlaceholder = com.alvira.datingapp.R.string.firstCountPlaceholder;
    public static int p = com.alvira.datingapp.R.drawable.p;
    public static int percentPlaceholder = com.alvira.datingapp.R.string.percentPlaceholder;
    public static int pricePlaceholder = com.alvira.datingapp.R.string.pricePlaceholder;
    public static int privacyPolicy = com.alvira.datingapp.R.string.privacyPolicy;
    public static int r = com.alvira.datingapp.R.drawable.r;
    public static int secondCountPlaceholder = com.alvira.datingapp.R.string.secondCountPlaceholder;
    public static int termsAndPrivacyText = com.alvira.datingapp.R.string.termsAndPrivacyText;
    public static int termsOfService = com.alvira.datingapp.R.string.termsOfService;
    public static int v = com.alvira.datingapp.R.drawable.v;
    public static int w = com.alvira.datingapp.R.drawable.w;
    public static int z = com.alvira.datingapp.R.drawable.z;
}
