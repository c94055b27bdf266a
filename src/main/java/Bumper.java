/**
 * A round bumper of the table: the ball bounces off its circle (ball units).
 */
public class Bumper {

	public int centerX, centerY, radiusSq;

	// centerX^2 + centerY^2, the constant of Puck.intersectCircle's quadratic
	public int centerSq;

	// speed kept after a bounce (64 = all) and the speed added outwards
	public int damping, kick;

	// 2: the ball is pushed back out of the circle
	public int type;

	public Bumper(int x, int y, int radius, int damping, int kick, int type) {
		centerX = x;
		centerY = y;
		// The radius comes in ball units: 6 pixels with fixedShift 4 is 96, and radiusSq stores
		// 9216.
		radiusSq = radius * radius;
		centerSq = x * x + y * y;
		this.damping = damping;
		this.kick = kick;
		this.type = type;
	}
}
