/**
 * Precomputes each segment's delta and length for a polyline given as point arrays, plus a speed
 * offset per segment when slopeFactor is positive, then moves a Ball along the polyline. advance
 * reads and writes the ball's pathSegment, pathDistance and maxSpeed, so those fields carry
 * progress from one call to the next. The constructor also builds bounds across the start point,
 * perpendicular to the first segment.
 */
public class PathSampler {

   private int segmentCount;
   public Puck bounds;
   private int[] xs;
   private int[] ys;
   private int[] dxs;
   private int[] dys;
   private int[] offsets;
   private int[] lengths;


   public PathSampler(int halfWidth, int pointCount, int[] xs, int[] ys, int slopeFactor) {
      int segments;
      // Needs at least two points, since the first segment is read after the loop.
      this.segmentCount = segments = pointCount - 1;
      this.xs = xs;
      this.ys = ys;
      if(slopeFactor > 0) {
         this.offsets = new int[segments];
      }

      this.dxs = new int[segments];
      this.dys = new int[segments];
      this.lengths = new int[segments];
      int scale = GameCanvas.scale;

      for(int i = 0; i < segments; ++i) {
         int dx = xs[i + 1] - xs[i];
         int dy = ys[i + 1] - ys[i];
         int lengthSq = dx * dx + dy * dy;
         if(slopeFactor > 0) {
            // speed added on this segment, proportional to its vertical slope
            int slope = scale * scale * dy * dy;
            slope = slope / lengthSq;
            slope = GameCanvas.sqrt(slope);
            // slope works out to scale*|dy|/length, so a vertical segment gives scale and a flat
            // one gives 0; with slopeFactor 64 the offset equals that value.
            this.offsets[i] = slope * slopeFactor >> 6;
         }

         this.dxs[i] = dx;
         this.dys[i] = dy;
         this.lengths[i] = GameCanvas.sqrt(lengthSq);
      }

      // The first segment turned a quarter turn and scaled to halfWidth: dx 10, dy 0, length 10
      // and halfWidth 5 give the normal (0, 5).
      int normalX = -this.dys[0];
      int normalY = this.dxs[0];
      int firstLength = this.lengths[0];
      normalX = normalX * halfWidth / firstLength;
      normalY = normalY * halfWidth / firstLength;
      int startX = xs[0];
      int startY = ys[0];
      this.bounds = new Puck(startX - normalX, startY - normalY, normalX << 1, normalY << 1);
   }


   // Moves the ball along the path; returns the distance left over when the path ends, else 0.
   public int advance(Ball ball) {
      int speed = ball.maxSpeed;
      int segment = ball.pathSegment;
      int along = ball.pathDistance;
      boolean finished = false;
      int remaining = speed;

      while(remaining > 0 && !finished) {
         int left = this.lengths[segment] - along;
         if(left >= remaining) {
            along += remaining;
            remaining = 0;
            continue;
         }

         // Uses up the rest of this segment and carries the remainder into the next one, starting
         // at distance 0.
         remaining -= left;
         along = 0;
         ++segment;
         if(segment >= this.segmentCount) {
            finished = true;
         }
      }

      if(!finished) {
         int length = this.lengths[segment];
         int offsetX = this.dxs[segment] * along / length;
         int offsetY = this.dys[segment] * along / length;
         ball.posX = this.xs[segment] + offsetX;
         ball.posY = this.ys[segment] + offsetY;
         if(this.offsets != null) {
            // Written back into maxSpeed, so the offset adds up on every call while the ball stays
            // on a sloped segment.
            speed += this.offsets[segment];
         }

         ball.maxSpeed = speed;
         ball.pathSegment = segment;
         ball.pathDistance = along;
         return 0;
      }

      // The ball's fields stay unchanged once the end is passed.
      return remaining;
   }

}
