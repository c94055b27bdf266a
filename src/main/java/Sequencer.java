public class Sequencer {
	public int kind, mode, length, pos;
	public byte[] targets, keys;
	public boolean finished, toggle;
	
	// specifies whether each subtarget is active.
	public boolean[] states;
	
	public Sequencer(int kind, int mode, int length, byte[] targets) {
		this.kind = kind;// for events
		this.mode = mode;
		this.targets = targets;
		this.length = length;
	
		this.states = new boolean[length];
	}
	
	/** pushes the current state to the lights */
	public void applyOutputs() {
		switch (mode) {
		case 6: // blink
			if (pos < length) {
				GameCanvas.lights[targets[pos]] = toggle;
				toggle = !toggle;
			}
			// falls through
		case 0: // sequence
			for (int i = 0; i < length; i++) {
				GameCanvas.lights[targets[i]] = (i < pos) || (mode == 6 && i == pos && !toggle);
			}
			break;
		case 1:
		case 2:
			{
				int i = length;
				while (--i >= 0) {
					GameCanvas.lights[targets[i]] = states[i];
				}
			}
			break;
		}
	}
	
	public void reset() {
		// restart it
		finished = false;
		pos = 0;

		int i = length;
		while (--i >= 0) {
			// Modes 4 and 5 keep their lights and states; only pos and finished are reset.
			if ((mode == 0) || (mode == 1) || (mode == 2) || (mode == 6)) {
				GameCanvas.lights[targets[i]] = false;
				states[i] = false;
			}
		}
	}

	/** circulates the current values */
	public void rotate() {
		// store last value and shift the rest forward
		boolean lastState = states[length - 1];
		int i = length;
		while (--i > 0) {
			states[i] = states[i - 1];
			GameCanvas.lights[targets[i]] = states[i];
		}
		states[0] = lastState;
		GameCanvas.lights[targets[0]] = lastState;
	}

	/** processes a hit; completing the sequence fires an event */
	public void step(int index) {
		if (!finished) {

			switch (mode) {

			// sequence down the list
			case 6: // blink
			case 0: // sequence
				// Modes 0 and 6 light their targets in order, whatever index was hit.
				GameCanvas.lights[targets[pos]] = true;
				pos++;
				break;

			// any order
			case 1:
			case 2:
				int i = length;
				while (--i >= 0) {
					// correct key and not already completed
					if (keys[i] == index && !states[i]) {
						states[i] = true;
						GameCanvas.lights[targets[i]] = true;

						pos++;
						break;
					}
				}
				break;

			case 5: // rollovers
				GameCanvas.effects.draw(GameCanvas.imageAt(targets[pos]), 0, 20);
				pos++;
				break;
			case 4: // circulate
				pos++;
			}

			// Once pos reaches length, event 8 fires once and further hits are ignored until
			// reset.
			finished = (pos == length);

			// notify
			if (finished) {
				GameCanvas.triggerEvent(8, kind, 0);
			}
		}
	}

}
