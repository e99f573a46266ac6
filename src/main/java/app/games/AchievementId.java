/*
 * Maps each achievement to the key string handed to the achievements client. Each constant carries
 * two candidate keys: a readable name used when the store is AMAZON and an opaque id used for any
 * other store. GoogleGamesService reads `key` when it unlocks or increments an achievement, and
 * AreaResolver turns a level number into one of the AREA constants.
 */
package app.games;

import com.sytetor.whatsthelyric.StoreConfig;

/**
 * Each constant picks its key from StoreConfig.CURRENT_STORE when the enum is first loaded. Changing the
 * store afterwards leaves the keys as they were.
 */
public enum  AchievementId {

    /**
     * Every store other than AMAZON, GOOGLE included, takes the second string, and all constants
     * below follow the same pattern.
     */
    FIRST_LEVEL(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "first_level"
            : "CgkIhNag8PobEAIQAQ"),
    FIRST_CATEGORY(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "first_category"
            : "CgkIhNag8PobEAIQAg"),
    GAME_COMPLETE(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "game_complete"
            : "CgkIhNag8PobEAIQDA"),
    HINT(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "hint"
            : "CgkIhNag8PobEAIQCw"),
    REVIEWER(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "reviewer"
            : ""),
    AREA_01(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "area_01"
            : "CgkIhNag8PobEAIQAw"),
    AREA_02(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "area_02"
            : "CgkIhNag8PobEAIQBA"),
    AREA_03(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "area_03"
            : "CgkIhNag8PobEAIQBQ"),
    AREA_04(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "area_04"
            : "CgkIhNag8PobEAIQBg"),
    AREA_05(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "area_05"
            : "CgkIhNag8PobEAIQBw"),
    AREA_06(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "area_06"
            : "CgkIhNag8PobEAIQCA"),
    AREA_07(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "area_07"
            : "CgkIhNag8PobEAIQDQ"),
    AREA_10(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "area_10"
            : "CgkIhNag8PobEAIQCQ"),
    AREA_50(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON
            ? "area_50"
            : "CgkIhNag8PobEAIQCg"),
    /**
     * The lone semicolon closes the constant list; without it the field and constructor below
     * would not compile.
     */
    ;

    /**
     * Read by GoogleGamesService as the id given to unlock and increment calls on the achievements
     * client.
     */
    public String key;

    AchievementId(String key) {
        this.key = key;
    }
}
