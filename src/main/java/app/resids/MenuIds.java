package app.resids;

/**
 * MENU_LOWER_D at 2131689481 is six above MENU_LOWER_C at 2131689475, so the five values are not
 * one contiguous run.
 */
public abstract class MenuIds {
    public static int MENU_LOWER_A = 2131689473;
    public static int MENU_LOWER_B = 2131689474;
    public static int MENU_LOWER_C = 2131689475;
    public static int MENU_LOWER_D = 2131689481;
    public static int MENU_LOWER_E = 2131689482;
}
