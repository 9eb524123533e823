package isTop;

/**
 * Column count of the more-games grid; it also sizes the cells, so it must be at least 1.
 */
public class GridClus {

    /**
     * Fixed at 4 here; any value of 1 or more keeps the grid valid.
     */
    public static int getCls() {
        return 4;
    }

}
