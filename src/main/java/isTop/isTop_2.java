package isTop;

/**
 * Where the banner sits: GetisTop picks the edge, GetisRight "R", "L" or anything else the side.
 */
public class isTop_2 {

    public boolean GetisTop() {
        return false;
    }

    /**
     * "C" matches neither "R" nor "L", so the banner takes the remaining placement.
     */
    public String GetisRight() {
        return "C";
    }

}
