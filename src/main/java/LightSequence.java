/**
 * Plays a frame pattern onto a group of lights: each byte of pattern is one frame, and bit i
 * switches the light at lightIndices[i] in GameCanvas.lights when targetType is 0, or in auxLights
 * otherwise. start arms the sequence, advance steps it on a tick timer, and finish chooses by mode
 * what happens at the end of the pattern, which can include starting the next entry of
 * GameCanvas.lightSequences.
 */
public class LightSequence
{

	public int sequenceId;
	public byte[] lightIndices;
	public byte[] pattern;
	public int lightCount;
	public int mode;
	public int frameDelay;
	public int tickCounter;
	public int patternLength;
	public int position;
	public boolean running;
	public boolean reverse;
	public int targetType;

	public boolean[] lightStates;

	public LightSequence(int sequenceId)
	{
		this.sequenceId = sequenceId;
	}

	public void turnOffLights()
	{
		running = false;

		int i = lightCount;
		while (--i >= 0)
		{
			// target type 0 drives the pinball lights
			if (targetType == 0)
			{
				GameCanvas.lights[lightIndices[i]] = false;
			}
			else
			{
				GameCanvas.auxLights[lightIndices[i]] = false;
			}
		}
		// LIGHTSEQUENCE_COMPLETE
		GameCanvas.triggerEvent(14, sequenceId, 0);
	}

	public void finish(boolean now)
	{
		if (now)
		{
			turnOffLights();
		}
		else
		{
			switch (mode)
			{
				case 0: // one shot
					turnOffLights();
					break;
					
				case 1: // repeat
					position = 0;
					break;
					
				case 2: // ping-pong
					position = patternLength - 1;
					reverse = true;
					break;
					
				case 3: // followed by the next sequence
					turnOffLights();
					GameCanvas.lightSequences[sequenceId + 1].start();
					break;
				
				case 4: // repeat, starting the next sequence once
					if (!reverse)
					{
						GameCanvas.lightSequences[sequenceId + 1].start();						
					}
					// In mode 4, reverse marks that the next sequence has already been started, so
					// it is started once per start call.
					reverse = true;
					position = 0;
					break;
			}
		}
	}
	
	public void start()
	{
		running = true;
		reverse = false;
		// -1 so that the first step shows frame 0.
		position = -1;
		tickCounter = 0;
	}

	public void advance()
	{
		
		if (running)
		{
			tickCounter++;
			// A step happens once every frameDelay + 1 calls; a delay of 0 steps on every call.
			if (tickCounter > frameDelay)
			{
				tickCounter = 0;

				if ((mode == 2) && reverse)
				{
					position--;
					if (position < 0)
					{
						position = 0;
						reverse = false;
					}
				}
				else
				{
					position++;
					if (position == patternLength)
					{
						finish(false);
					}
				}
			
				// Modes 0 and 3 stop the sequence in finish, so the pattern is not read at
				// position patternLength.
				if (running)
				{
					byte lightValues = pattern[position];
				
					int i = lightCount;
					while (--i >= 0)
					{
						boolean lightOn = (lightValues & (1 << i)) != 0;
						
						if (targetType == 0)
						{
							GameCanvas.lights[lightIndices[i]] = lightOn;
						}
						else
						{
							GameCanvas.auxLights[lightIndices[i]] = lightOn;
						}
					}
				}
			}
		}
	}
	
}
