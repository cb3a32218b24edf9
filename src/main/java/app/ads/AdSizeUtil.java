package app.ads;

/**
 * Heights of the ad sizes a profile names: the Google banner size names, or "WIDTHxHEIGHT" in dp.
 */
public class AdSizeUtil {

    /** The height in dp; 250 (a medium rectangle) for a size it does not know. */
    public static int getHeightDp(String adSize) {
        switch (adSize) {
            case "BANNER":
                return 50;
            case "FULL_BANNER":
                return 60;
            case "LEADERBOARD":
                return 90;
            case "LARGE_BANNER":
                return 100;
            default:
                String[] parts = adSize.split("x");
                if (parts.length == 2 && parts[1].matches("\\d+")) {
                    return Integer.parseInt(parts[1]);
                }
                return 250;
        }
    }
}
