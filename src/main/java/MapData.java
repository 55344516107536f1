/**
 * 地图文件数据.
 *
 */
public final class MapData {

    public int selectedIndex = -1;

    public String titleText;
    public String descText;

    public boolean dirty = false;

    public int tileCount;
    public int rowCount;
    public int pointCount;

    public int level;

    public int[] keyFrames;
    public int[] frameTimes;

    public int[] tileIds;
    public int count;
    public int[][] points;
    public int[] tileFlags;
    public int stateCode;

    public final void addPoint(int i, int j, int k) {
        if (points == null) {
            points = new int[1][3];

        } else {
            int temp[][] = new int[pointCount + 1][3];
            System.arraycopy(points, 0, temp, 0, pointCount);

            points = new int[pointCount + 1][3];
            points = temp;
        }

        points[pointCount][0] = i;
        points[pointCount][1] = j;
        points[pointCount][2] = k;
        pointCount++;
    }

    public final void clear() {
        tileIds = null;
        tileFlags = null;
        keyFrames = null;
        frameTimes = null;

        titleText = null;
        descText = null;

        count = 0;

        rowCount = 0;
        tileCount = 0;
        pointCount = 0;
        points = null;
    }
}
