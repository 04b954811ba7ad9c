/*
 * Copies view ids from the TV app's generated R class into int constants that shared code uses in
 * place of R. Each field is a direct alias with no logic. A removed or renamed id in the resources
 * therefore stops compilation here, not at the lookup.
 */
package xb;

import net.garnovan.android.sshserver.tv.R;

/**
 * Ids of the views that the shared adapters, bindings and dialogs look up.
 */
public final class ViewIds {
    public static final int badgeContainer = R.id.badge_container;
    public static final int buttonFirst = R.id.button_first;
    public static final int buttonSecond = R.id.button_second;
    public static final int cardLayout = R.id.card_layout;
    public static final int checkArea = R.id.check_area;
    public static final int checkBox = R.id.check_box;
    /**
     * The purchase dialog puts its product rows in this view; AboutTest expects it to have no
     * children after loading fails.
     */
    public static final int contentLayout = R.id.content_layout;
    public static final int dateText = R.id.date_text;
    public static final int emptyNegativeButton = R.id.empty_negative_button;
    public static final int emptyPositiveButton = R.id.empty_positive_button;
    /**
     * AboutTest polls this view's text until it shows the load-failed string, so the purchase
     * dialog reports its loading state here.
     */
    public static final int emptyTextView = R.id.empty_text_view;
    public static final int footerLayout = R.id.footer_layout;
    public static final int icon = R.id.icon;
    public static final int imageFirst = R.id.image_first;
    public static final int imageSecond = R.id.image_second;
    public static final int imageThird = R.id.image_third;
    public static final int includeLayout = R.id.include_layout;
    public static final int infoContainer = R.id.info_container;
    public static final int itemBuyButton = R.id.item_buy_button;
    public static final int itemDescription = R.id.item_description;
    public static final int itemTitle = R.id.item_title;
    public static final int listButtonFirst = R.id.list_button_first;
    public static final int listButtonSecond = R.id.list_button_second;
    public static final int listToolbar = R.id.list_toolbar;
    /**
     * menuDone, menuSelectAll and menuSort sit with the view ids because they come from the same
     * R.id space.
     */
    public static final int menuDone = R.id.menu_done;
    public static final int menuSelectAll = R.id.menu_select_all;
    public static final int menuSort = R.id.menu_sort;
    public static final int messageText = R.id.message_text;
    public static final int messageView = R.id.message_view;
    public static final int nameText = R.id.name_text;
    public static final int negativeButton = R.id.negative_button;
    public static final int pathContainer = R.id.path_container;
    public static final int pathText = R.id.path_text;
    public static final int positiveButton = R.id.positive_button;
    public static final int progressBar = R.id.progress_bar;
    public static final int recyclerView = R.id.recycler_view;
    public static final int relativeButtonFirst = R.id.relative_button_first;
    public static final int relativeButtonSecond = R.id.relative_button_second;
    public static final int sizeContainer = R.id.size_container;
    public static final int sizeText = R.id.size_text;
    public static final int sortDateAsc = R.id.sort_date_asc;
    public static final int sortDateDesc = R.id.sort_date_desc;
    public static final int sortNameAsc = R.id.sort_name_asc;
    public static final int sortNameDesc = R.id.sort_name_desc;
    public static final int sortSizeAsc = R.id.sort_size_asc;
    public static final int sortSizeDesc = R.id.sort_size_desc;
    public static final int subtitle = R.id.subtitle;
    public static final int text = R.id.text;
    public static final int textFirst = R.id.text_first;
    public static final int title = R.id.title;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbar_title;
    public static final int usageBar = R.id.usage_bar;
}
