package isTop;

/**
 * Whether a loaded interstitial waits getTime() milliseconds before it shows.
 */
public class isyc {

    public static boolean Getisyc() {
        return false;
    }

    /**
     * Getisyc() returns false, so loaded interstitials do not wait and this 0 plays no part.
     */
    public static long getTime() {
        return 0;
    }

}
