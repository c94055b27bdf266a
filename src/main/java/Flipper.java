/**
 * Flipper made of a chain of segments.
 */
public final class Flipper {

	public int travelX, travelY, sweepSpeed, holdFrames, restAngle, pivotX, pivotY, segIndex, segCount, flipsLeft, frame,
			direction, normLength, lengthSq, pivotPushX, pivotPushY, tipPushX, tipPushY;
	public boolean upPhase;

	// normalised representation of the animation
	public Puck[] segments;
	public Puck currentSeg, prevSeg;

	private boolean flipped;

	public static String debugLog;

	public Flipper(int travelX, int travelY, int restAngle, int sweepSpeed, int holdFrames) {
		this.travelX = travelX;
		this.travelY = travelY;
		this.restAngle = restAngle;
		this.sweepSpeed = sweepSpeed;
		this.holdFrames = holdFrames;
	}

	/** initialise the flipper for service */
	public void start() {
		this.flipsLeft = 3;
		this.frame = 0;
		this.upPhase = true;
	}

	/**
	 * returns whether the animation sequence is still running
	 */
	public boolean animate() {
		// animation sequence - move forwards or backwards
		if (flipsLeft > 0) {

			// sweep up...
			if (upPhase) {
				frame++;
				// The turn point steps back 2 so no frame repeats. With swingFrames 5 the frames
				// run 1,2,3,4,3,2,1,0,1,... and frame 5 is never shown.
				if (frame == GameCanvas.swingFrames) {
					frame = GameCanvas.swingFrames - 2;
					upPhase = false;
				}
			}

			// sweep down...
			else {
				frame--;
				if (frame < 0) {
					frame = 1;
					upPhase = true;
					flipsLeft--;
					if (flipsLeft == 0) {
						// After the last cycle the flipper rests at frame 0.
						frame = 0;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * activates the flipper for collision phase
	 */
	public void activate(boolean isManual) {
		direction = 0;

		if (isManual) {
			direction = 1;
			segIndex = 1;
			frame = 1;
		}
		else {
			direction = -1;
			segIndex = 0;
			frame = 0;
		}

		// store pt.
		prevSeg = currentSeg;
		currentSeg = segments[segIndex];

	}

	public void attachSegments(final Puck[] data) {
		this.segments = data;
		this.segCount = data.length;

		// default to home
		segIndex = 0;
		currentSeg = data[0];

		final int vx = currentSeg.vectors[0];
		final int vy = currentSeg.vectors[1];

		// These are taken from the first segment only and used for every segment.
		lengthSq = vx * vx + vy * vy;

		normLength = GameCanvas.sqrt(lengthSq);
		// Set when the first segment does not start at the pivot. Segment vectors are then negated
		// so they point away from the pivot, which means pivotX/pivotY must be set before this
		// call.
		flipped = (currentSeg.packedPos >> 16) != pivotX || (currentSeg.packedPos & 0xffff) != pivotY;
	}

	/**
	 * called by main cycle
	 */
	public int[] collide(final Ball b) {

		int[] res = null;

		if (direction == 1) {

			final Puck move = b.frame;
			int ix = (move.packedPos >> 16);
			int iy = (move.packedPos & 0xffff);

			ix -= pivotX;
			iy -= pivotY;

			// set when the ball's current position is inside the swept area
			boolean inside = false;
			res = findHit(ix, iy);

			if (res == null) {
				// try the position after this frame's move
				res = findHit(ix + move.vectors[0], iy + move.vectors[1]);
			}
			else {
				inside = true;
			}
			if (res == null) {
				res = prevSeg.intersectPuck(move);
			}
			if (res == null) {
				res = currentSeg.intersectPuck(move);
			}

			if (res != null) {
				int rawPercent;
				int hit;
				if (res.length > 4) {
					hit = res[4];
					// The hit distance becomes a fraction of the flipper length in 256ths: hit 30
					// on length 60 gives 128.
					rawPercent = (256 * hit) / normLength;
				}
				else {
					rawPercent = res[2];
					if (flipped) {
						rawPercent = (256 - rawPercent);
					}

					// Converts back to a distance: 128 on length 60 gives 30.
					hit = (rawPercent * normLength) >> 8;
				}

				if (hit < 20) {
					hit = 20;
				}
				b.speedScale = 0;
				if (b.velY < 0) {
					b.velY = -b.velY;
				}

				final int sum = move.vectors[0] + move.vectors[1];
				if (inside) {
					// weighted by the hit distance along the flipper
					final int trX = ((hit * tipPushX + (normLength - hit) * pivotPushX) * hit) / lengthSq;
					final int trY = ((hit * tipPushY + (normLength - hit) * pivotPushY) * hit) / lengthSq;

					b.velX += trX;
					b.velY += trY;
				}
				// holding the ball at the end of the chain
				else if (sum < GameCanvas.ballSpeedLimit && segIndex == segCount - 1 && rawPercent < 8) {
					b.posX = pivotX;
					b.posY = pivotY;
				
					b.velX = 0;
					b.velY = 0;
					
					b.speedScale = 0;

					// completely hold the ball..
					b.moveAndPlace();
				}

				// bounce is new velocity
				else {
					final int power = (currentSeg.vectors[2] * b.velX + currentSeg.vectors[3] * b.velY);

					b.collideWithPath(currentSeg, res, power);
				}

				// move the ball on to the segment
				{
					final int kx = flipped ? -currentSeg.vectors[0] : currentSeg.vectors[0];
					final int ky = flipped ? -currentSeg.vectors[1] : currentSeg.vectors[1];

					b.posX = pivotX + ((rawPercent * kx) >> 8);
					b.posY = pivotY + ((rawPercent * ky) >> 8);

					b.alignToPath(currentSeg);

					b.moveAndPlace();
				}
			}
			// findHit only traces while debugLog is non-null.
			debugLog = null;
		}

		else {
			// only with velocity against the segment
			final int power = currentSeg.vectors[2] * b.velX + currentSeg.vectors[3] * b.velY;

			// Only a velocity that is not along the segment normal counts as approaching.
			if (power <= 0) {
				res = currentSeg.intersectPuck(b.frame);
				if (res != null) {
					int rawPercent = res[2];
					
					if (flipped) {
						rawPercent = 256 - rawPercent;
					}

					if (b.frame.vectors[0] + b.frame.vectors[1] < GameCanvas.ballSpeedLimit && segIndex == segCount - 1 && (rawPercent < 8)) {

						System.out.println("flipper holding ball..");

						b.posX = pivotX;
						b.posY = pivotY;
						b.velX = 0;
						b.velY = 0;
						b.speedScale = 0;

						// completely hold the ball..
						b.moveAndPlace();
					}
					else {
						b.collideWithPath(currentSeg, res, power);
					}
					debugLog = null;
				}
			}
		}
		return res;
	}
	
	private int[] findHit(int ix, int iy) {
		int[] res = null;

		int rx = currentSeg.vectors[0];
		int ry = currentSeg.vectors[1];

		if (flipped) {
			rx = -rx;
			ry = -ry;
		}

		int projection = (rx * ix + ry * iy);

		if (debugLog != null) {
			debugLog += "product = " + projection + "\n";
		}

		if (projection >= 0) {
			final int distance = GameCanvas.vectorLength(ix, iy);

			if (debugLog != null) {
				debugLog += normLength + "/" + distance + "\n";
			}

			// a distance longer than the segment means no hit
			if (distance <= normLength) {
				int p1 = (prevSeg.vectors[2] * ix + prevSeg.vectors[3] * iy);
				int p2 = (currentSeg.vectors[2] * ix + currentSeg.vectors[3] * iy);

				// between the previous and the current segment
				if (p1 >= 0 && p2 <= 0) {
					// Same layout as intersectPuck, plus the distance as a fifth element. collide
					// uses length > 4 to tell a swept hit apart.
					res = new int[] {pivotX + ix, pivotY + iy, 0, 256, distance};
				}

				if (debugLog != null) {
					debugLog += "product1 = " + p1 + ", product2 = " + p2 + "\n";
				}
			}
		}
		return res;
	}
}
