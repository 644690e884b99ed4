/*
 * Builds card entries (ParseResult) from card data and keeps them as one JSON string in
 * AppPreferences under a "customItems" array. saveCustomItem turns one incoming card into a stored
 * entry and puts it first. saveCustomItems replaces the whole array from a list. loadCustomItems
 * reads the array back and keeps only entries whose last_valid_day has not passed and whose item
 * type isSupportedItemType accepts. Each kept entry starts from createCustomItem defaults and is
 * then overridden by its stored titles and tag. The other helpers test display conditions against
 * a random draw, the last notebook name, the current time or a platform string.
 */
package com.bradedex.player.tool;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bradedex.zzplay.R;
import com.bradedex.play.module.ParseResult;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only, with no fields; every save rewrites the full stored string through
 * AppPreferences.setCustomItems, so concurrent saves can overwrite each other's result.
 */
public class CustomCardUtil {
    /**
     * Maps four card_type strings to item codes, for example "sale" gives 18. Any other string
     * gives 0, which isSupportedItemType rejects, so such a card is stored but loadCustomItems
     * skips it. A switch on a null String throws NullPointerException.
     */
    public static int cardTypeToItemType(String cardType) {
        int itemType = 0;
        switch (cardType) {
            case "weixin_class":
                itemType = 15;
                break;
            case "sale":
                itemType = 18;
                break;
            case "misc_info":
                itemType = 14;
                break;
            case "web_page":
                itemType = 19;
                break;
            default:
                break;
        }
        return itemType;
    }

    /**
     * Maps a fixed set of book-name strings to short codes that isBookMatched looks for inside a
     * requirement string. Unknown names give "nothing", and a null name throws
     * NullPointerException from the switch.
     */
    public static String bookNameToCode(String bookName) {
        switch (bookName) {
            case "\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c":
                return "xb1";
            case "\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c":
                return "xb2";
            case "\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c":
                return "xb3";
            case "\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c":
                return "xb4";
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a":
                return "brcj1";
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b":
                return "brcj2";
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a":
                return "brzj1";
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b":
                return "brzj2";
            case "\u5927\u5bb6\u65e5\u672c\u8bed1":
                return "dj1";
            case "\u5927\u5bb6\u65e5\u672c\u8bed2":
                return "dj2";
            case "N3\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
                return "n3w8";
            case "N2\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
                return "n2w8";
            case "N1\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
                return "n1w8";
            case "N5\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                return "n5";
            case "N4\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                return "n4";
            case "N3\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                return "n3";
            case "N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                return "n2";
            case "N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                return "n1";
            case "\u65e5\u8bed\u4e94\u5341\u97f3":
                return "fifty";
            default:
                return "nothing";
        }
    }

    /**
     * Sets defaults by item code. code is the item code, type is always 6, state holds a per-type
     * icon drawable id and level holds the push_card_bg drawable id. valid is true for 18, 13, 15
     * and 10 and false otherwise. loadCustomItems may later replace text, extra and detail with
     * stored values.
     */
    public static ParseResult createCustomItem(int itemType) {
        ParseResult customItem = new ParseResult();
        customItem.code = itemType;
        switch (itemType) {
            case 18:
                customItem.text = "优惠来袭";
                customItem.type = 6;
                customItem.state = R.drawable.main_sale_group_icon;
                customItem.level = R.drawable.push_card_bg;
                customItem.valid = true; // 可删除
                return customItem;
            case 13:
                customItem.text = "每日打卡";
                customItem.type = 6;
                customItem.state = R.drawable.main_everyday_signin_icon;
                customItem.level = R.drawable.push_card_bg;
                customItem.valid = true; // 可删除
                return customItem;
            case 15:
                customItem.text = "微信班开课啦";
                customItem.type = 6;
                customItem.state = R.drawable.main_weixin_class_icon;
                customItem.level = R.drawable.push_card_bg;
                customItem.valid = true; // 可删除
                return customItem;
            case 12:
                customItem.text = "离线语音下载";
                customItem.type = 6;
                customItem.state = R.drawable.main_download_voice_icon;
                customItem.level = R.drawable.push_card_bg;
                customItem.valid = false; // 可删除
                return customItem;
            case 16:
                customItem.text = "加入微信群学习";
                customItem.type = 6;
                customItem.state = R.drawable.main_weixin_group_icon;
                customItem.level = R.drawable.push_card_bg;
                customItem.valid = false; // 可删除
                return customItem;
            case 11:
                customItem.text = "自选复习";
                customItem.type = 6;
                customItem.state = R.drawable.main_self_review_icon;
                customItem.level = R.drawable.push_card_bg;
                customItem.valid = false; // 可删除
                return customItem;
            case 10:
                customItem.text = "五十音图";
                customItem.type = 6;
                customItem.state = R.drawable.main_fifty_yin_tu_icon;
                customItem.level = R.drawable.push_card_bg;
                customItem.valid = true; // 可删除
                return customItem;
            // This branch sets no text, so text keeps ParseResult's own initial value unless a
            // stored mainTitle replaces it.
            default: // misc info (14), web page (19)
                customItem.type = 6;
                customItem.state = R.drawable.main_all_fit_icon;
                customItem.level = R.drawable.push_card_bg;
                customItem.valid = false; // 可删除
                return customItem;
        }
    }

    /**
     * Returns an empty list when nothing is stored. If a JSONException occurs partway through, for
     * example on a non-object element, the stack trace is printed and the entries built before
     * that point are returned.
     */
    public static ArrayList<ParseResult> loadCustomItems() {
        ArrayList<ParseResult> itemList = new ArrayList<ParseResult>();
        try {
            String cardStoreString = AppPreferences.getCustomItems();
            if (TextUtils.isEmpty(cardStoreString)) {
                return itemList;
            } else {
                JSONObject jsonObject = new JSONObject(cardStoreString);
                // Throws when the stored object has no "customItems" array, which ends the load
                // with an empty list.
                JSONArray jsonArray = jsonObject.getJSONArray("customItems");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItem = jsonArray.getJSONObject(i);
                    // A missing item_type reads as 0, so the entry is dropped by
                    // isSupportedItemType.
                    int itemType = jsonItem.optInt("item_type");
                    String mainTitle = jsonItem.optString("mainTitle");
                    String subTitle = jsonItem.optString("subTitle");
                    String cardTag = jsonItem.optString("card_tag");
                    JSONObject extraData = jsonItem.optJSONObject("extraData");
                    // Without extraData the day is empty, and isLastValidDayNotPassed returns
                    // false for empty, so every entry must carry extraData.last_valid_day to be
                    // shown.
                    String lastValidDay = extraData != null ? extraData.optString("last_valid_day") : "";
                    if (isLastValidDayNotPassed(lastValidDay) && isSupportedItemType(itemType)) {
                        ParseResult customItem = createCustomItem(itemType);
                        // Only non-empty stored strings replace the defaults, so an entry saved
                        // with an empty mainTitle keeps createCustomItem's text.
                        if (!TextUtils.isEmpty(mainTitle)) {
                            customItem.text = mainTitle;
                        }
                        if (!TextUtils.isEmpty(subTitle)) {
                            customItem.extra = subTitle;
                        }
                        if (!TextUtils.isEmpty(cardTag)) {
                            customItem.detail = cardTag;
                        }
                        // The whole extraData object travels with the item, and saveCustomItems
                        // writes it back unchanged.
                        customItem.json = extraData;
                        itemList.add(customItem);
                    }
                }
                return itemList;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return itemList;
    }

    // Hits with the given probability; a percent of 1.0 or more always hits.
    public static boolean isHitByPercent(double hitPercent) {
        // The scale is a fraction, not a percentage. A value of 50 always hits, while 0.25 hits
        // when the draw is 0.1 and misses when it is 0.6.
        if (hitPercent >= 1.00) {
            return true;
        }
        // Math.random returns a value in [0.0, 1.0), so 0.0 hits only on an exact zero draw and a
        // negative value never hits.
        double randomPercent = Math.random(); // 0.0 - 1.0
        return hitPercent >= randomPercent;
    }

    public static boolean isBookMatched(String requirement) {
        String bookName = AppPreferences.getLastNotebookName();
        String bookCode = bookNameToCode(bookName);
        // "all" matches any book. Otherwise the requirement must contain the code as a substring,
        // for example "xb1,dj1" matches when the last notebook maps to "dj1". A null requirement
        // throws NullPointerException.
        return requirement.equals("all") || requirement.contains(bookCode);
    }

    public static boolean isAfterStartTime(String startTime) {
        // An empty start time means no lower bound.
        if (TextUtils.isEmpty(startTime)) {
            return true;
        } else {
            String currentTime = AppUtil.getCurrentDateTime();
            // The comparison is by string, so startTime must use the same format as
            // AppUtil.getCurrentDateTime for the order to be chronological. An equal value counts
            // as started.
            return currentTime.compareTo(startTime) >= 0;
        }
    }

    public static boolean isBeforeEndTime(String endTime) {
        // An empty end time means no upper bound.
        if (TextUtils.isEmpty(endTime)) {
            return true;
        } else {
            String yearMonthNow = AppUtil.getYearMonth();
            // Compares against the current year-month string, inclusive, so endTime must use
            // AppUtil.getYearMonth's format.
            return yearMonthNow.compareTo(endTime) <= 0;
        }
    }

    public static boolean isLastValidDayNotPassed(String lastValidDay) {
        // Unlike the start and end checks, an empty day here fails, so a card without a last valid
        // day is never loaded.
        if (TextUtils.isEmpty(lastValidDay)) {
            return false;
        }
        String semiYearMonthDay = (String) DateFormat.format("yyyyMMdd", new Date());
        // Both sides are yyyyMMdd strings, where string order equals date order. A lastValidDay
        // equal to today's string still passes.
        return semiYearMonthDay.compareTo(lastValidDay) <= 0;
    }

    public static boolean isPlatformAndroid(String platform) {
        // An empty platform places no restriction.
        if (TextUtils.isEmpty(platform)) {
            return true;
        }
        // Case-insensitive substring test, so "iOS,Android" returns true.
        return platform.toLowerCase().contains("android");
    }

    /**
     * Reads the snake_case keys main_title and sub_title from the incoming card, but stores them
     * as mainTitle and subTitle, the keys loadCustomItems reads. Entries are not merged by
     * card_tag, so saving the same card twice stores two entries.
     */
    public static void saveCustomItem(JSONObject jsonData) {
        try {
            String cardTag = jsonData.optString("card_tag");
            String cardType = jsonData.optString("card_type");
            String mainTitle = jsonData.optString("main_title");
            String subTitle = jsonData.optString("sub_title");
            JSONObject extraData = jsonData.optJSONObject("extraData");
            // An unknown card_type stores item_type 0, which loadCustomItems then skips.
            int itemType = cardTypeToItemType(cardType);
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("card_tag", cardTag);
            jsonItem.put("item_type", itemType);
            jsonItem.put("mainTitle", mainTitle);
            jsonItem.put("subTitle", subTitle);
            // When extraData is absent the key is left out, and loadCustomItems will drop the
            // entry because it has no last_valid_day.
            if (extraData != null) {
                jsonItem.put("extraData", extraData);
            }

            String customItemsString = AppPreferences.getCustomItems();
            JSONObject jsonMainObject = null;
            JSONArray oldJsonItems = null;
            if (TextUtils.isEmpty(customItemsString)) {
                jsonMainObject = new JSONObject();
                oldJsonItems = new JSONArray();
                // This empty array is replaced at the end anyway; here it only gives the loop
                // below an array to copy from.
                jsonMainObject.put("customItems", oldJsonItems);
            } else {
                jsonMainObject = new JSONObject(customItemsString);
                // A stored object without a "customItems" array throws here. The catch then leaves
                // the stored string unchanged, because setCustomItems runs only after every step
                // succeeds.
                oldJsonItems = jsonMainObject.getJSONArray("customItems");
            }

            // the new item goes first, followed by the stored ones
            JSONArray newJsonItems = new JSONArray();
            newJsonItems.put(jsonItem);
            for (int i = 0; i < oldJsonItems.length(); i++) {
                newJsonItems.put(oldJsonItems.getJSONObject(i));
            }
            jsonMainObject.put("customItems", newJsonItems);
            // The whole store is replaced in one write, so a failure before this line never leaves
            // a half-updated array.
            AppPreferences.setCustomItems(jsonMainObject.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the store from the list alone, discarding whatever was stored before, so an empty
     * list stores an empty array. Items are written in list order and last_valid_day is not
     * checked here. A null list throws NullPointerException.
     */
    public static void saveCustomItems(ArrayList<ParseResult> customItems) {
        try {
            JSONObject jsonMainObject = new JSONObject();
            JSONArray newJsonItems = new JSONArray();
            for (int i = 0; i < customItems.size(); i++) {
                ParseResult customItem = customItems.get(i);
                int itemType = customItem.code;
                // Items with unsupported codes, such as 10 to 13 built by createCustomItem, are
                // dropped instead of persisted.
                if (isSupportedItemType(itemType)) {
                    String mainTitle = customItem.text;
                    String subTitle = customItem.extra;
                    String cardTag = customItem.detail;
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("item_type", itemType);
                    // org.json's put with a null value removes the key, so a null title or tag is
                    // simply absent and reads back as an empty string.
                    jsonItem.put("mainTitle", mainTitle);
                    jsonItem.put("subTitle", subTitle);
                    jsonItem.put("card_tag", cardTag);
                    JSONObject extraData = customItem.json;
                    if (extraData != null) {
                        jsonItem.put("extraData", extraData);
                    }
                    newJsonItems.put(jsonItem);
                }
            }
            jsonMainObject.put("customItems", newJsonItems);
            AppPreferences.setCustomItems(jsonMainObject.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The set of codes that saveCustomItems persists and loadCustomItems shows: 14, 15, 16, 18 and
     * 19. It is shared by both paths, so adding a code here affects saving and loading together.
     */
    public static boolean isSupportedItemType(int itemType) {
        switch (itemType) {
            case 15: // weixin class
            case 18: // sale
            case 14: // misc info
            case 19: // web page
            case 16: // weixin group
                return true;
            default:
                return false;
        }
    }
}
