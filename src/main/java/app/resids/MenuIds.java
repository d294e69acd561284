/*
 * Holds menu resource IDs as mutable public static ints. Five are fixed literals and six are read
 * from the generated R menu table at class initialization.
 */
package app.resids;

public abstract class MenuIds {
    public static int MENU_LOWER_A = 2131689473;
    public static int MENU_LOWER_B = 2131689474;
    public static int MENU_LOWER_C = 2131689475;
    /**
     * MENU_LOWER_C at 2131689475 and MENU_LOWER_D at 2131689481 leave a gap of six, and no field
     * here holds the values between.
     */
    public static int MENU_LOWER_D = 2131689481;
    public static int MENU_LOWER_E = 2131689482;
    public static int chatMenu = com.alvira.datingapp.R.menu.chat_menu;
    public static int foreignProfile = com.alvira.datingapp.R.menu.foreign_profile;
    public static int ownProfile = com.alvira.datingapp.R.menu.own_profile;
    public static int profileEdit = com.alvira.datingapp.R.menu.profile_edit;
    public static int profileFavorite = com.alvira.datingapp.R.menu.profile_favorite;
    public static int profileNotFavorite = com.alvira.datingapp.R.menu.profile_not_favorite;
}
