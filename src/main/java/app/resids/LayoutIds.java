/*
 * Holds layout resource IDs as public static int fields. Some are fixed integer literals, and the
 * rest are copied from the generated R layout table when the class is initialized. The fields are
 * not final, so they are not compile-time constants: any code can reassign one, every later read
 * sees the new value, and none can serve as a switch case label.
 */
package app.resids;

/**
 * Declared abstract, so it cannot be instantiated directly; every member is static and is read
 * through the class name.
 */
public abstract class LayoutIds {
    /**
     * These literal IDs stay as written when resources are regenerated, unlike the R-based fields
     * further down. Most of them rise by one, but LAYOUT_H at 2131558486 is followed by LAYOUT_I
     * at 2131558488, so no field here holds 2131558487.
     */
    public static int LAYOUT_A = 2131558479;
    public static int LAYOUT_B = 2131558480;
    public static int LAYOUT_C = 2131558481;
    public static int LAYOUT_D = 2131558482;
    public static int LAYOUT_E = 2131558483;
    public static int LAYOUT_F = 2131558484;
    public static int LAYOUT_G = 2131558485;
    public static int LAYOUT_H = 2131558486;
    public static int LAYOUT_I = 2131558488;
    public static int LAYOUT_J = 2131558489;
    public static int LAYOUT_K = 2131558490;
    public static int LAYOUT_L = 2131558491;
    public static int LAYOUT_M = 2131558492;
    public static int LAYOUT_N = 2131558493;
    public static int LAYOUT_O = 2131558494;
    /**
     * LAYOUT_P jumps 22 past LAYOUT_O (2131558494 to 2131558516). LAYOUT_P through LAYOUT_Z then
     * rise by one, and LAYOUT_Z at 2131558526 sits just below LAYOUT_LOWER_A0 at 2131558527.
     */
    public static int LAYOUT_P = 2131558516;
    public static int LAYOUT_Q = 2131558517;
    public static int LAYOUT_R = 2131558518;
    public static int LAYOUT_S = 2131558519;
    public static int LAYOUT_T = 2131558520;
    public static int LAYOUT_U = 2131558521;
    public static int LAYOUT_V = 2131558522;
    public static int LAYOUT_W = 2131558523;
    public static int LAYOUT_X = 2131558524;
    public static int LAYOUT_Y = 2131558525;
    public static int LAYOUT_Z = 2131558526;
    /**
     * The lowercase fields come in pairs. Each plain one runs upward from 2131558428, and each
     * zero-suffixed twin runs upward from 2131558527. Value order is not declaration order, so
     * comparing or sorting these IDs by name gives no reliable ordering.
     */
    public static int LAYOUT_LOWER_A = 2131558428;
    public static int LAYOUT_LOWER_A0 = 2131558527;
    public static int LAYOUT_LOWER_B = 2131558429;
    public static int LAYOUT_LOWER_B0 = 2131558528;
    public static int LAYOUT_LOWER_C = 2131558430;
    public static int LAYOUT_LOWER_C0 = 2131558529;
    public static int LAYOUT_LOWER_D = 2131558431;
    public static int LAYOUT_LOWER_D0 = 2131558530;
    public static int LAYOUT_LOWER_E = 2131558432;
    public static int LAYOUT_LOWER_E0 = 2131558531;
    public static int LAYOUT_LOWER_F = 2131558433;
    public static int LAYOUT_LOWER_F0 = 2131558532;
    public static int LAYOUT_LOWER_G = 2131558434;
    public static int LAYOUT_LOWER_G0 = 2131558533;
    public static int LAYOUT_LOWER_H = 2131558435;
    public static int LAYOUT_LOWER_H0 = 2131558534;
    public static int LAYOUT_LOWER_I = 2131558436;
    /**
     * LAYOUT_LOWER_I0 is 2131558536, skipping 2131558535 after LAYOUT_LOWER_H0 at 2131558534. The
     * zero-suffixed run is not gap-free.
     */
    public static int LAYOUT_LOWER_I0 = 2131558536;
    public static int LAYOUT_LOWER_J = 2131558437;
    public static int LAYOUT_LOWER_J0 = 2131558537;
    public static int LAYOUT_LOWER_K = 2131558438;
    public static int LAYOUT_LOWER_K0 = 2131558538;
    public static int LAYOUT_LOWER_L = 2131558439;
    public static int LAYOUT_LOWER_L0 = 2131558539;
    public static int LAYOUT_LOWER_M = 2131558440;
    public static int LAYOUT_LOWER_M0 = 2131558540;
    public static int LAYOUT_LOWER_N = 2131558441;
    public static int LAYOUT_LOWER_N0 = 2131558541;
    public static int LAYOUT_LOWER_O = 2131558442;
    public static int LAYOUT_LOWER_O0 = 2131558542;
    public static int LAYOUT_LOWER_P = 2131558443;
    public static int LAYOUT_LOWER_P0 = 2131558543;
    public static int LAYOUT_LOWER_Q = 2131558444;
    /**
     * LAYOUT_LOWER_R starts at 2131558470, 26 above LAYOUT_LOWER_Q. R through Z then rise by one
     * to 2131558478, which is one below LAYOUT_A at 2131558479.
     */
    public static int LAYOUT_LOWER_R = 2131558470;
    public static int LAYOUT_LOWER_S = 2131558471;
    public static int LAYOUT_LOWER_T = 2131558472;
    public static int LAYOUT_LOWER_U = 2131558473;
    public static int LAYOUT_LOWER_V = 2131558474;
    public static int LAYOUT_LOWER_W = 2131558475;
    public static int LAYOUT_LOWER_X = 2131558476;
    public static int LAYOUT_LOWER_Y = 2131558477;
    public static int LAYOUT_LOWER_Z = 2131558478;
    /**
     * From here on each value is read from the generated R layout table during class
     * initialization. These fields therefore follow whatever IDs the build assigns, and no check
     * keeps them distinct from the literal values above.
     */
    public static int BONUS_CARD = com.alvira.datingapp.R.layout.bonus_card;
    public static int SWIPE_FRAGMENT = com.alvira.datingapp.R.layout.swipe_fragment;
    public static int activityChat = com.alvira.datingapp.R.layout.activity_chat;
    public static int activityFilter = com.alvira.datingapp.R.layout.activity_filter;
    public static int activityMain = com.alvira.datingapp.R.layout.activity_main;
    public static int activityRegister = com.alvira.datingapp.R.layout.activity_register;
    public static int activitySingleFragment = com.alvira.datingapp.R.layout.activity_single_fragment;
    public static int activityWebView = com.alvira.datingapp.R.layout.activity_web_view;
    public static int activity_profile2 = com.alvira.datingapp.R.layout.activity_profile2;
    public static int activity_purchase = com.alvira.datingapp.R.layout.activity_purchase;
    public static int card = com.alvira.datingapp.R.layout.card;
    public static int card2 = com.alvira.datingapp.R.layout.card2;
    public static int chatListFragment = com.alvira.datingapp.R.layout.chat_list_fragment;
    public static int containerDialog = com.alvira.datingapp.R.layout.container_dialog;
    public static int dialogInput = com.alvira.datingapp.R.layout.dialog_input;
    public static int dialog_activate_item = com.alvira.datingapp.R.layout.dialog_activate_item;
    public static int filterDialog = com.alvira.datingapp.R.layout.filter_dialog;
    public static int fragmentPhotos = com.alvira.datingapp.R.layout.fragment_photos;
    public static int fragmentSelection = com.alvira.datingapp.R.layout.fragment_selection;
    public static int fragmentStream = com.alvira.datingapp.R.layout.fragment_stream;
    public static int fragmentTabs = com.alvira.datingapp.R.layout.fragment_tabs;
    public static int fragment_list_profiles = com.alvira.datingapp.R.layout.fragment_list_profiles;
    public static int fragment_list_simple = com.alvira.datingapp.R.layout.fragment_list_simple;
    public static int fragment_register = com.alvira.datingapp.R.layout.fragment_register;
    public static int inAppNotification = com.alvira.datingapp.R.layout.in_app_notification;
    public static int itemChat = com.alvira.datingapp.R.layout.item_chat;
    public static int itemHotspot = com.alvira.datingapp.R.layout.item_hotspot;
    public static int itemNotification = com.alvira.datingapp.R.layout.item_notification;
    public static int itemPaymentMethod = com.alvira.datingapp.R.layout.item_payment_method;
    public static int itemPhoto = com.alvira.datingapp.R.layout.item_photo;
    public static int itemPurchasePack = com.alvira.datingapp.R.layout.item_purchase_pack;
    public static int itemPurchasePackAlt = com.alvira.datingapp.R.layout.item_purchase_pack_alt;
    public static int itemUserImage = com.alvira.datingapp.R.layout.item_user_image;
    public static int mapMarker = com.alvira.datingapp.R.layout.map_marker;
    public static int prizeGameDialog = com.alvira.datingapp.R.layout.prize_game_dialog;
    public static int profileActivity3 = com.alvira.datingapp.R.layout.profile_activity3;
    public static int profileEdit = com.alvira.datingapp.R.layout.profile_edit;
    public static int selection_item = com.alvira.datingapp.R.layout.selection_item;
    public static int splashDefault = com.alvira.datingapp.R.layout.splash_default;
    public static int splashImage = com.alvira.datingapp.R.layout.splash_image;
    public static int splashOld = com.alvira.datingapp.R.layout.splash_old;
    public static int target_item = com.alvira.datingapp.R.layout.target_item;
    public static int ticker_item = com.alvira.datingapp.R.layout.ticker_item;
}
