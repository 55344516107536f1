/**
 * 地图文件数据.
 *
 */
public final class MapData {

    /**
     * -1 is the id before any value is assigned.
     */
    public int id = -1;

    public String title;
    public String description;

    public boolean ready = false;

    public int goldReward;
    public int expReward;
    public int pointCount;

    public int giverId;

    public int[] required;
    public int[] progress;

    public int[] targets;
    public int count;
    public int[][] points;
    public int[] notify;
    public int state;

    /**
     * Appends one [type, code, amount] row to points, growing the array by one row per call;
     * pointCount is both the number of filled rows and the next write index. With two rows, a call
     * copies them into a three-row array and writes row 2.
     */
    public final void addReward(int type, int code, int amount) {
        if (points == null) {
            points = new int[1][3];

        } else {
            int temp[][] = new int[pointCount + 1][3];
            System.arraycopy(points, 0, temp, 0, pointCount);

            points = new int[pointCount + 1][3];
            points = temp;
        }

        points[pointCount][0] = type;
        points[pointCount][1] = code;
        points[pointCount][2] = amount;
        pointCount++;
    }

    /**
     * Resets text, arrays and counters together so that points being null matches pointCount 0,
     * which addReward relies on. id, ready, giverId and state keep their values.
     */
    public final void release() {
        targets = null;
        notify = null;
        required = null;
        progress = null;

        title = null;
        description = null;

        count = 0;

        expReward = 0;
        goldReward = 0;
        pointCount = 0;
        points = null;
    }
}
