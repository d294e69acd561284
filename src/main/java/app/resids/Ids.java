package app.resids;

/** View IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class Ids {
    public static int btn_continue_chat = com.alvira.datingapp.R.id.btn_continue_chat;
    public static int btn_say_hi_legacy = com.alvira.datingapp.R.id.btn_say_hi_legacy;
    public static int iv_user_foreign = com.alvira.datingapp.R.id.iv_user_foreign;
    public static int iv_user_foreign_legacy = com.alvira.datingapp.R.id.iv_user_foreign_legacy;
    public static int iv_user_mine = com.alvira.datingapp.R.id.iv_user_mine;
    public static int iv_user_mine_legacy = com.alvira.datingapp.R.id.iv_user_mine_legacy;
    public static int tv_congratulations = com.alvira.datingapp.R.id.tv_congratulations;
    public static int tv_congratulations_legacy = com.alvira.datingapp.R.id.tv_congratulations_legacy;
}
