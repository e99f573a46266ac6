/*
 * Turns a level number into the matching area achievement; only 1 to 7, 10 and 50 have their own
 * constant.
 */
package app.games;

public class AreaResolver {

    public static AchievementId forLevel(int currentLevelNumber) {
        switch (currentLevelNumber) {
            // The default label shares case 1, so any unlisted number, such as 0, -3, 8 or 11,
            // returns AREA_01.
            default:
            case 1:    return AchievementId.AREA_01;
            case 2:    return AchievementId.AREA_02;
            case 3:    return AchievementId.AREA_03;
            case 4:    return AchievementId.AREA_04;
            case 5:    return AchievementId.AREA_05;
            case 6:    return AchievementId.AREA_06;
            case 7:    return AchievementId.AREA_07;
            case 10:   return AchievementId.AREA_10;
            case 50:   return AchievementId.AREA_50;
        }
    }

}
