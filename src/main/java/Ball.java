/**
 * Simulates one ball in fixed-point integer units: collisions with path segments and round bumpers
 * update its position and velocity fields, and each change is pushed into a Puck frame that
 * carries the movement still left in the current step. buildFrame starts a step by clamping the
 * speed and resetting speedScale, where 256 means the whole step. collideWithPath and bounceOff
 * cut that fraction on each bounce and rebuild the frame through moveAndPlace. countDelay holds a
 * ball and later runs queued LogicBlock actions, and attachTo and detach move it on and off a
 * PathSampler.
 */
public final class Ball
{
  public Puck frame;
  /**
   * Counts zero-bounce path hits since the last buildFrame; the second one in a step sets
   * speedScale to 0.
   */
  private int stepCount;
  /**
   * Written by saveGlobals on every moveAndPlace, so these hold the values of whichever ball moved
   * last, not of this instance.
   */
  public static int lastX;
  public static int lastY;
  public static int lastDistSq;
  public int posX;
  public int posY;
  public int velX;
  public int velY;
  public int radius;
  public int frameIndex;
  public boolean visible;
  /**
   * Fraction of the velocity still to be travelled this step, out of 256.
   */
  public int speedScale;
  public PathSampler currentPath;
  public int maxSpeed;
  public int pathSegment;
  public int pathDistance;
  public boolean onPath;
  public int holdCounter;
  public Bumper contact;
  public byte[] pendingActions;
  public int auxCounter;
  public boolean delayed;
  public boolean captive;
  public int scratch;
  public int bounceCount;
  public int spareA;
  public int spareB;
  public boolean active;
  public int index;

  public Ball(int ballIndex)
  {
    this.index = ballIndex;
  }

  public final void initialize(int x, int y, int radius, boolean paused)
  {
    this.posX = x;
    this.posY = y;
    this.captive = paused;
    this.velY = 0;
    this.velX = 0;
    this.bounceCount = 0;
    this.frame = new Puck(x, y, 0, 0);
    this.visible = true;
    this.radius = radius;
    this.active = true;
  }

  public final Puck buildFrame()
  {
    int mSq = this.velX * this.velX + this.velY * this.velY;

    // clamp the velocity to the maximum ball speed
    if (mSq > GameCanvas.maxBallSpeed * GameCanvas.maxBallSpeed)
    {
      // s is the ratio of the maximum speed to the current speed, with 5 fraction bits; a maximum
      // of 64 and a speed of 128 give s = 16, which halves each component.
      int s = (GameCanvas.maxBallSpeed << 5) / GameCanvas.sqrt(mSq);
      this.velX = (this.velX * s >> 5);
      this.velY = (this.velY * s >> 5);
    }
    this.frame = new Puck(this.posX, this.posY, this.velX, this.velY);

    this.speedScale = 256;

    this.stepCount = 0;

    return this.frame;
  }

  public void moveAndPlace()
  {
    // Only the remaining fraction of the velocity becomes displacement: velX 100 with speedScale
    // 128 gives dx 50.
    int dx = this.velX * this.speedScale >> 8;
    int dy = this.velY * this.speedScale >> 8;
    this.frame.setup(this.posX, this.posY, dx, dy);
    saveGlobals();
  }

  public void saveGlobals()
  {
    lastX = this.posX;
    lastY = this.posY;
    lastDistSq = this.posX * this.posX + this.posY * this.posY;
  }

  public void collideWithPath(Puck puck, int[] hitInfo, int dist)
  {
    this.posX = hitInfo[0];
    this.posY = hitInfo[1];

    int bounce = hitInfo[3];

    short nx = puck.vectors[2];
    short ny = puck.vectors[3];

    // k is the correction along the normal that cancels the penetration dist, divided by the
    // squared normal length held in the low 20 bits of normSq.
    int forceMag = -dist;
    int kx = forceMag * nx / (puck.normSq & 0xFFFFF);
    int ky = forceMag * ny / (puck.normSq & 0xFFFFF);

    int activeFlippers = puck.extra & 0xFFFF;
    boolean underFlipper = false;

    int speed = GameCanvas.vectorLength(this.velX, this.velY);

    // When the low half of extra is non-zero, a hit shallower than that count times the upper
    // normSq bits times the speed is only nudged: k is added and the velocity is rescaled to its
    // old speed instead of being reflected.
    if (activeFlippers > 0)
    {
      int flipperThreshold = activeFlippers * ((puck.normSq >> 20) * speed);
      int absDist = -dist << 8;
      underFlipper = (absDist >= 0) && (absDist < flipperThreshold);
    }

    boolean leftward = false;

    if (underFlipper)
    {
      this.velX += kx;
      this.velY += ky;
      int vMag = GameCanvas.vectorLength(this.velX, this.velY);
      this.velX = (this.velX * speed / vMag);
      this.velY = (this.velY * speed / vMag);
    }
    else
    {
      // For a ball moving down, leftward becomes true when the velocity, plus gravity and twice
      // ky, does not point along the normal and the low half of packedVel is zero. In that case it
      // takes vectors 8 and 9 in place of the scaling and vectors 6 and 7, and it skips
      // pushOutOfPath.
      if (this.velY > 0)
      {
        int vDotN = nx * this.velX + ny * (this.velY + GameCanvas.gravity + (ky << 1));
        leftward = vDotN <= 0;
        if ((puck.packedVel & 0xFFFF) >= 1) {
          leftward = false;
        }
      }

      // Adding 2k reflects the normal component of the velocity.
      this.velX += kx << 1;
      this.velY += ky << 1;

      if (leftward)
      {
        this.velX += puck.vectors[8] - kx;
        this.velY += puck.vectors[9] - ky;
      }
      else
      {
        // The upper 16 bits of packedVel scale the reflected velocity in 64ths, so 64 keeps it
        // unchanged and 32 halves it.
        int boost = puck.packedVel >> 16;
        this.velX = (this.velX * boost >> 6);
        this.velY = (this.velY * boost >> 6);
        this.velX += puck.vectors[6];
        this.velY += puck.vectors[7];
      }
    }

    // bounce is a loss in 256ths: speedScale 256 with bounce 64 leaves 192. Because of the
    // short-circuit, stepCount only rises on zero-bounce hits.
    if ((bounce == 0) && (++this.stepCount > 1))
    {
      this.speedScale = 0;
    }
    else
    {
      this.speedScale -= (this.speedScale * bounce >> 8);
    }

    // Velocity and position must be on the normal's side before moveAndPlace rebuilds the frame
    // from them.
    alignToPath(puck);

    moveAndPlace();

    if (!leftward)
    {
      pushOutOfPath(puck);
    }
  }

  public void pushOutOfPath(Puck puck)
  {
    short nx = puck.vectors[2];
    short ny = puck.vectors[3];
    short ex = puck.vectors[4];
    short ey = puck.vectors[5];

    // Steps the frame's first two vectors along the edge until their dot product with the normal
    // is no longer negative.
    while (nx * this.frame.vectors[0] + ny * this.frame.vectors[1] < 0)
    {
      this.frame.vectors[0] += ex;
      this.frame.vectors[1] += ey;
    }
  }

  public void bounceOff(Bumper bumper, int[] hitInfo)
  {
    this.posX = hitInfo[0];
    this.posY = hitInfo[1];

    int bounce = hitInfo[2];

    int dx = this.posX - bumper.centerX;
    int dy = this.posY - bumper.centerY;

    // vDotN is minus the dot product of the velocity and the centre offset. Dividing by radiusSq
    // makes k that projection onto the offset, which is exact when the hit point lies on the
    // radius.
    int vDotN = -this.velX * dx + -this.velY * dy;
    int rSq = bumper.radiusSq;
    int kx = vDotN * dx / rSq;
    int ky = vDotN * dy / rSq;

    // A zero projection is forced to one unit away from the centre, so every bounce changes both
    // components.
    if (kx == 0) kx = (dx < 0 ? -1 : 1);
    if (ky == 0) ky = (dy < 0 ? -1 : 1);

    this.velX += 2 * kx;
    this.velY += 2 * ky;

    // damping is in 64ths, and kick pushes outward by a quarter of the offset per unit.
    this.velX = (this.velX * bumper.damping >> 6);
    this.velY = (this.velY * bumper.damping >> 6);

    if (bumper.kick > 0)
    {
      this.velX += (bumper.kick * dx >> 2);
      this.velY += (bumper.kick * dy >> 2);
    }

    this.speedScale -= (this.speedScale * bounce >> 8);

    // Type 2 bumpers also run escapeBumper before the frame is rebuilt.
    if (bumper.type == 2)
    {
      escapeBumper(bumper);
    }

    moveAndPlace();
  }

  public void setDelay(int delay, byte[] chainedActions)
  {
    this.holdCounter = delay;
    this.pendingActions = chainedActions;
  }

  /**
   * Returns true while the ball is held. A positive count falls by one per call: a delay of 3
   * returns true on three calls and runs the pending actions on the third, and the fourth call
   * returns false.
   */
  public boolean countDelay()
  {
    if (this.holdCounter == 0)
    {
      return false;
    }

    // -1 holds the ball until key 5 is pressed
    if (this.holdCounter == -1)
    {
      if (!GameSystem.isKeyDown(5))
      {
        return true;
      }
      // Setting 1 lets the decrement below reach 0 in this same call, so the actions run as soon
      // as the key is seen.
      this.holdCounter = 1;
    }

    this.holdCounter -= 1;

    if (this.holdCounter == 0)
    {
      if (this.pendingActions != null)
      {
        // A block id of -1 marks actions resumed from a delay.
        LogicBlock.runActions(this.pendingActions, this, -1);
      }

      this.delayed = false;
    }

    return true;
  }

  public void attachTo(PathSampler path)
  {
    this.onPath = true;
    this.currentPath = path;

    int currentSpeed = GameCanvas.vectorLength(this.velX, this.velY);
    // While path.advance runs, maxSpeed holds only the speed left in this step; afterwards it is
    // the full speed, capped at half of maxBallSpeed.
    this.maxSpeed = (currentSpeed * this.speedScale >> 8);
    this.pathDistance = (this.pathSegment = 0);

    int remaining = path.advance(this);

    this.maxSpeed = currentSpeed;
    if (this.maxSpeed > GameCanvas.maxBallSpeed / 2)
    {
      this.maxSpeed = (GameCanvas.maxBallSpeed / 2);
    }

    if (remaining > 0)
    {
      // detach turns a positive result into a new speedScale.
      detach(path, remaining);
    }
  }

  public void detach(PathSampler path, int remaining)
  {
    this.onPath = false;
    this.currentPath = null;

    // Leftover distance divided by speed, in 256ths: remaining 30 with maxSpeed 120 gives 64, a
    // quarter step.
    this.speedScale = (remaining << 8) / this.maxSpeed;

    moveAndPlace();
  }

  public void alignToPath(Puck puck)
  {
    short nx = puck.vectors[2];
    short ny = puck.vectors[3];
    short ex = puck.vectors[4];
    short ey = puck.vectors[5];

    // packedPos holds a point on the line, with x in the high 16 bits and y in the low 16.
    int px = puck.packedPos >> 16;
    int py = puck.packedPos & 0xFFFF;

    // Both loops slide along the edge vector until the velocity points with the normal and the
    // position lies on the normal's side of that point. A zero dot product still counts as inside.
    while (nx * this.velX + ny * this.velY <= 0)
    {
      this.velX += ex;
      this.velY += ey;
    }

    while (nx * (this.posX - px) + ny * (this.posY - py) <= 0)
    {
      this.posX += ex;
      this.posY += ey;
    }
  }

  public void escapeBumper(Bumper bumper)
  {
    int dx = 0;
    int dy = 0;

    while (true)
    {
      dx = bumper.centerX - this.posX;
      dy = bumper.centerY - this.posY;

      // Stops once the velocity points away from the centre; each pass subtracts a quarter of the
      // offset towards the centre.
      if (dx * this.velX + dy * this.velY < 0)
      {
        break;
      }

      this.velX -= (dx >> 2);
      this.velY -= (dy >> 2);
    }
  }
}
