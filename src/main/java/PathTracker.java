/**
 * Groups a cursor, path and area with tracking state; lastIndex starts at -1.
 */
public class PathTracker {

   public Bumper cursor;
   public PathSampler path;
   public Puck area;
   public int lastIndex = -1;
   public int lastX;
   public int lastY;
   public boolean active;
   public int[] positions;
}
