package isTop;

/**
 * Touch throttle for interstitials: one shows when the stored count modulo getCounts() equals getyu().
 * getCounts() must not be 0 and getyu() must lie in 0..getCounts()-1.
 */
public class isShowMutile {

    public static boolean isCanCounts() {
        return true;
    }

    public static int getCounts() {
        return 3;
    }

    /**
     * With 3 and 0, the touches that find stored counts 0, 3, 6 and so on each show one.
     */
    public static int getyu() {
        return 0;
    }

}
