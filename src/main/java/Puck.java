public class Puck {
	public int packedPos, extra, normSq;
	public int packedVel, slot;

	// [0/1]: direction vector
	// [2/3]: perpendicular vector
	// [4/5]: bounding direction signs
	// [6/7]: perpendicular velocity
	// [8/9]: mirror point
	public short[] vectors = new short[10];

	public Puck(int x, int y, int vx, int vy) {
		setup(x, y, vx, vy);
	}

	// normal x coordinate
	public int getNormalX() {
		// This divides by the packed length, so a zero-length vector throws.
		return ((vectors[2] << 8)) / ((normSq) >> 20);
	}

	// normal y coordinate
	public int getNormalY() {
		return ((vectors[3] << 8)) / ((normSq) >> 20);
	}

	public void setup(int x, int y, int velX, int velY) {

		// pack them
		packedPos = (x << 16) | y;

		// store VX, VY
		vectors[0] = (short) velX;
		vectors[1] = (short) velY;

		// absolute values
		int vAbsX = (velX >= 0) ? velX : -velX;
		int vAbsY = (velY >= 0) ? velY : -velY;

		// approximate length in the top bits, squared length in the low 20 bits
		normSq = (GameCanvas.vectorLength(vAbsX, vAbsY) << 20) | (velX * velX + velY * velY);

		// NORMAL
		vectors[2] = (short) (-velY);
		vectors[3] = (short) velX;

		// BOUNDS
		if (vAbsX > vAbsY) {
			vectors[5] = (short) ((vectors[3] < 0) ? -1 : 1);
		}
		else {
			vectors[4] = (short) ((vectors[2] < 0) ? -1 : 1);
		}

		// precompute bounce vector IF GREATER THAN 0
		if ((normSq & 0xfffff) > 0) {
			int mx = -GameCanvas.unitScale * vectors[3];
			int k1 = mx * vectors[2];
			int k2 = mx * vectors[3];

			int md = (normSq & 0xfffff);
			int fx = (k1 / md) + vectors[4];
			int fy = (k2 / md) + GameCanvas.unitScale + vectors[5];
			vectors[8] = (short) fx;
			vectors[9] = (short) fy;

			if (vectors[9] < 0) {
				vectors[9] = 1;
			}
		}
	}

	public void setSpeed(int z, int boost, int kick) {
		// Only the low 16 bits of extra are replaced; the high half is kept.
		extra = (extra & 0xFFFF0000) | z;
		packedVel = (boost << 16) | kick;
		vectors[6] = (short) ((vectors[2] * kick) / (normSq >> 20));
		vectors[7] = (short) ((vectors[3] * kick) / (normSq >> 20));
	}

	// line-line intersection; returns { x, y, t * 256 / cross, u * 256 / cross } or null
	public int[] intersectPuck(final Puck other) {
		int[] res = null;

		int vx = other.vectors[0];
		int vy = other.vectors[1];

		// set when the cross product was negative
		int negative = 0;

		int cross = (vectors[0] * vy) - (vectors[1] * vx);
		if (cross < 0) {
			cross = -cross;
			negative = 1;
		}

		// cross product 0 means parallel
		if (cross != 0) {

			// origin vector
			final int x = (other.packedPos >> 16) - (packedPos >> 16);
			final int y = (packedPos & 0xffff) - (other.packedPos & 0xffff);

			// t and u are segment parameters scaled by |cross|. A hit needs both in [0, cross],
			// and they are returned as 256ths.
			int t = ((vx * y) + (vy * x));
			if (negative != 0) {
				t = -t;
			}

			if ((t >= 0) && (t <= cross)) {

				int u = ((vectors[0] * y) + (vectors[1] * x));

				if (negative != 0) {
					u = -u;
				}

				if (u >= 0 && u <= cross) {
					final int tx = (t * vectors[0]) / cross;
					final int ty = (t * vectors[1]) / cross;
					int ix = (packedPos >> 16) + tx;
					int iy = (packedPos & 0xffff) + ty;

					res = new int[] { ix, iy, (t * 256) / cross, (u * 256) / cross };
				}
			}
		}
		return res;
	}

	// ray-circle intersection; returns { x, y, t * 256 / (2 * |v|^2) } or null
	public int[] intersectCircle(final Bumper other) {
		int[] res = null;

		long md = ((normSq) & 0xfffff);
		// A zero-length ray never hits.
		if (md == 0l) {
			return null;
		}

		// m, n are the position of the bumper
		long m = other.centerX;
		long n = other.centerY;
		long c1 = other.centerSq;
		long r2 = other.radiusSq;

		// quadratic equation
		// b = 2(u(p-m) + v(q-n))
		// c = p^2 + q^2 + c1 - 2(pm + qn) - r^2
		long b = ((2l * (vectors[0] * ((packedPos >> 16) - m) + (vectors[1] * ((packedPos & 0xffff) - n)))));
		long cnst = ((packedPos >> 16) * (packedPos >> 16) + ((packedPos & 0xffff) * (packedPos & 0xffff)) + c1 - (2l * ((packedPos >> 16) * m + (packedPos & 0xffff) * n) + r2));

		// discriminant (scaled)
		long t = -1l;
		// b is shifted by 5 and cnst by 8, so disc comes to about (b² - 4ac)/1024 with a = md,
		// which keeps the products in range. Shifting the root left by 5 undoes the scale.
		long disc = (((b >> 5) * (b >> 5) - (((md) * (cnst >> 8)))));
		long a = md << 1;
		int negative = 0;
		if (a < 0l) {
			a = -a;
			negative = 1;
		}

		if (disc == 0) {
			// if discriminant is zero, intersect at t = -b/2a
			t = -b;
			if (negative != 0) {
				t = -t;
			}
		}
		else if (disc > 0) {
			// if discriminant is positive, two roots
			// want least positive root
			long s0 = GameCanvas.sqrt((int) disc) << 5;
			long t0 = -(b + s0);
			long t1 = -(b - s0);

			if (negative != 0) {
				t0 = -t0;
				t1 = -t1;
			}

			// The smaller root is used unless it is negative.
			if (t0 < 0 || t0 >= t1) {
				t = t1;
			}
			else {
				t = t0;
			}
		}

		if ((t >= 0l) && (t <= a)) {
			long tx = (packedPos >> 16) + (t * vectors[0]) / a;

			long ty = (packedPos & 0xffff) + (t * vectors[1]) / a;

			long rt = (t * 256l) / a;

			res = new int[] { (int) tx, (int) ty, (int) rt };
		}
		return res;
	}

}
