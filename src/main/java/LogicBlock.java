/**
 * Runs a small rule language: each block pairs a condition list with an action list, both stored
 * as (type, argument) byte pairs. evaluate receives an event type and argument. Every clause must
 * pass, event clauses by matching the event and flag clauses by reading GameCanvas state, and then
 * runActions applies the actions to the current ball. runActions keeps a one-byte variable, a text
 * delay and a text priority across the actions of one list. It can suspend the rest of the list on
 * the ball or run another block's actions. The name tables serve only debug printing.
 */
public class LogicBlock
{
	public byte[] conditions;
	public byte[] actions;
	/**
	 * Number of (type, argument) pairs in conditions; an odd trailing byte is ignored.
	 */
	public int clauseCount;
	public int blockId;
	/**
	 * When true, matched conditions, action lists and each step are printed.
	 */
	public static boolean debug = false;

	// Clauses whose type has bit 6 set (0x40) are flags that test the game state
	// instead of matching the triggering event.
	
	public static final String[] conditionNames = {
		"BALL_ON_PLUNGER",
		"BUMPER",
		"COLLISION",
		"FLIPPER",
		"ENTER_PATH",
		"EXIT_PATH",
		"SINKHOLE",
		"ORBIT",
		"STATECONTAINER_COMPLETE",
		"BALL_LAUNCH",
		"BALL_LOST",
		"GATE",
		"TARGET",
		"ACTION_KEY_PRESSED",
		"LIGHTSEQUENCE_COMPLETE",
		"TIMER_COMPLETE"
	};
	
	public static final String[] flagNames = {
		"IS_STATECONTAINER_COMPLETE",
		"IS_STATECONTAINER_INCOMPLETE",
		"CHECK_BALLSTATE",
		"IS_LIGHTSEQUENCE_ACTIVE",
		"IS_LIGHT_ON",
		"IS_LIGHT_OFF",
		"IS_TIMER_RUNNING",
		"IS_TIMER_NOT_RUNNING"
	};
	
	/**
	 * Indexed by action code for printActions, so the entry order must follow the codes in
	 * runActions.
	 */
	public static final String[] actionNames = {
		"MOVEBALL",
		"BONUS_MULTIPLIER",
		"BONUS",
		"SCORE",
		"LIGHTSEQUENCE",
		"INCREMENT_STATECONTAINER",
		"RESET_STATECONTAINER",
		"DELAYBALL",
		"SET_BALLFRAME",
		"MAKE_BALL_VISIBLE",
		"DISPLAY_TICKER_TEXT",
		"RELEASE_MULTIBALL",
		"FLIPPER_HINT",
		"SINGLE_LIGHT_ON",
		"SINGLE_LIGHT_OFF",
		"GET_VARIABLE_FROM_SEQUENCE",
		"INCREMENT_VARIABLE",
		"ASSIGN_BALL_VECTOR",
		"STOP_LIGHTSEQUENCE",
		"GET_VARIABLE_FROM_STATECONTAINER",
		"DELAY_TICKER_TEXT",
		"RANDOM_VALUE_TO_VARIABLE",
		"START_TIMER",
		"TRIGGER_LOGIC",
		"AWARD_EXTRA_BALL",
		"PLAY_SOUND",
		"VIBRATE",
		"SET_TEXT_PRIORITY",
		"DISPLAY_BALL_BONUS"
	};
	
	public LogicBlock(int id, byte[] conditions, byte[] actions)
	{
		this.conditions = conditions;
		this.actions = actions;
		this.blockId = id;
		clauseCount = conditions.length >> 1;
	}
	
	public static void runActions(byte[] actions, Ball ball, int blockId)
	{
		 
		if (debug)
		printActions(actions);

		byte textDelay = 0;
		// textDelay and priority only affect ticker text actions that come later in the same list.
		byte priority = 20; // default text priority
		// variable starts at 0 on every call, including recursive calls and resumed delays.
		byte variable = 0;
		int a = 0;

		try
		{
			int actionCount = actions.length >> 1;

			for (a = 0; a < actionCount; a++)
			{
				byte action = actions[a << 1];
				byte argument = actions[(a << 1) + 1];
				
				// -2 means "use the variable"
				if (argument == -2)
				{
					// The substitution happens before dispatch, so any action can take the
					// variable; for example, action 15 followed by action 4 with -2 starts the
					// light sequence numbered by another sequence's position.
					argument = variable;
				}
				
				switch (action)
				{

					case 0: // MOVEBALL
					
						// Hotspots are stored as x,y pairs in whole units and shifted into fixed
						// point.
						ball.posX = GameCanvas.hotspots[argument << 1] << GameCanvas.fixedShift;
						ball.posY = GameCanvas.hotspots[(argument << 1) + 1] << GameCanvas.fixedShift;

						if (debug)
						System.out.println("  moving ball to hotspot " + argument);

						break;
					
					case 1: // BONUS_MULTIPLIER

						// The limit is checked before adding, so a multiplier of 3 plus 2 becomes
						// 5.
						if (GameCanvas.bonusMultiplier < 4)
						{
							GameCanvas.bonusMultiplier = GameCanvas.bonusMultiplier + argument;
						}
						
						if (debug)
						System.out.println("    BONUS MULTIPLIER NOW = " + GameCanvas.bonusMultiplier);

						break;
					
					case 2: // BONUS
					
						GameCanvas.bonus += argument;
						
						if (debug)
						System.out.println("    BONUS NOW = " + GameCanvas.bonus);
						
						break;
	
					case 3: // SCORE
					
						GameCanvas.addScore(argument);
						break;
					
					case 4: // LIGHTSEQUENCE
					
						if (debug)
						System.out.println("  lightSequence " + argument + " activating");

						GameCanvas.lightSequences[argument].start();
						break;
					
					case 5: // INCREMENT_STATECONTAINER
					
						if (debug)
						System.out.println("  incrementing stateContainer " + argument);
						
						GameCanvas.stateContainers[argument].step(-1);
						break;
					
					case 6: // RESET_STATECONTAINER
					
						if (debug)
						System.out.println("  stateContainer " + argument + " resetting");
						
						GameCanvas.stateContainers[argument].reset();
						break;
					
					case 7: // DELAYBALL
					
						if (debug)
						System.out.println("  delaying ball for " + argument + " events");
						
						// The ball stops, and the rest of this list is copied and handed to the
						// ball. countDelay runs it once the hold ends, with a fresh variable,
						// delay and priority. For example, four actions with DELAYBALL at a = 1
						// copy 4 bytes from offset 4. An argument of -1 holds the ball until key 5
						// is pressed.
						ball.velX = ball.velY = 0;
						
						int remainingActions = actionCount - 1 - a;
						byte[] remainingActionByteArray = null;
						
						if (remainingActions > 0)
						{
							remainingActionByteArray = new byte[remainingActions << 1];
							System.arraycopy(actions, (a + 1) << 1, remainingActionByteArray, 0, remainingActions << 1);
						}
		
						ball.setDelay(argument, remainingActionByteArray);
						// return, not break, so the copied actions are not also run now.
						return;
						
					case 8: // SET_BALLFRAME
					
						ball.frameIndex = argument;	

						if (debug)
						System.out.println("  setting ball frame to " + argument);
							
						break;
					
					case 9: // MAKE_BALL_VISIBLE
					
						// Only argument 1 shows the ball; any other value hides it.
						ball.visible = (argument == 1);
						
						if (debug)
						System.out.println("  setting ball visibility to " + GameCanvas.currentBall.visible);
						
						break;

					case 10: // DISPLAY_TICKER_TEXT

						if (debug)
						System.out.println("setting ticker text to " + blockId + " : " + GameCanvas.getText(argument));

						GameCanvas.ticker.setText(GameCanvas.getText(argument), textDelay, priority);
						break;
	
					case 11: // RELEASE_MULTIBALL

						int ballCount = 0;
						
						// Counts active balls so that a new one is added only while fewer than
						// maxBalls are active.
						for (int b = 0; b < GameCanvas.balls.length; b++)
						{
							if (GameCanvas.balls[b].active)
							{
								ballCount++;
							}
						}
						
						if (ballCount < GameCanvas.maxBalls)
						{
							GameCanvas.addBall(GameCanvas.hotspots[argument << 1] << GameCanvas.fixedShift, GameCanvas.hotspots[(argument << 1) + 1] << GameCanvas.fixedShift);
						}

						if (debug)
						System.out.println("  creating multiball at hotspot " + argument);

						break;

					case 12: // FLIPPER_HINT

						GameCanvas.flippers[argument].start();

						if (debug)
						System.out.println("  flipper hint for flipper " + argument);

						break;
	
					case 13: // SINGLE_LIGHT_ON

						GameCanvas.lights[argument] = true;

						if (debug)
						System.out.println("  switching on light " + argument);

						break;
	
					case 14: // SINGLE_LIGHT_OFF

						GameCanvas.lights[argument] = false;

						if (debug)
						System.out.println("  switching off light " + argument);

						break;
	
					case 15: // GET_VARIABLE_FROM_SEQUENCE
					
						// The position is cut to a byte, because variable is one byte.
						variable = (byte)GameCanvas.lightSequences[argument].position;
						if (debug)
						System.out.println("  got variable from light sequence " + argument + " now = " + variable);
						break;

					case 16: // INCREMENT_VARIABLE
					
						variable += argument;
						if (debug)
						System.out.println("  incremented variable by " + argument + " now = " + variable);
						break;

					case 17: // ASSIGN_BALL_VECTOR
					
						// vector 9 is boosted (*3)
						if (argument == 9)
						{
							ball.velX = GameCanvas.ballVectors[argument << 1] * 3;
							ball.velY = GameCanvas.ballVectors[(argument << 1) + 1] * 3;
						}
						else
						{
							ball.velX = GameCanvas.ballVectors[argument << 1];
							ball.velY = GameCanvas.ballVectors[(argument << 1) + 1];
						}
						
						// Rebuilds the frame so the new velocity takes effect in the current step.
						ball.moveAndPlace();
						
						if (debug)
						System.out.println("  assigning ball vector " + argument);
						break;

					case 18: // STOP_LIGHTSEQUENCE
					
						GameCanvas.lightSequences[argument].finish(true);
						
						if (debug)
						System.out.println("  stopping lightsequence " + argument);
						
						break;

					case 19: // GET_VARIABLE_FROM_STATECONTAINER
						
						variable = (byte)GameCanvas.stateContainers[argument].pos;
						break;

					case 27: // SET_TEXT_PRIORITY, falls through to DELAY_TICKER_TEXT
					
						// The argument is also stored as textDelay by the case below.
						priority = argument;
					
						if (debug)
						System.out.println("  textPriority now = " + priority);

					case 20: // DELAY_TICKER_TEXT
					
						textDelay = argument;
					
						if (debug)
						System.out.println("  textDelay now = " + textDelay);
						break;

					case 21: // RANDOM_VALUE_TO_VARIABLE
					
						byte randomValue = (byte)GameCanvas.random(argument);
			
						variable = randomValue;
		
						if (debug)
						System.out.println("  random value " + randomValue + "(" + argument +") assigned to variable");
						
						break;
					
					case 22: // START_TIMER
					
						// Each timer uses two slots, and the even one is the value tested by
						// IS_TIMER_RUNNING and IS_TIMER_NOT_RUNNING; 1 starts the timer.
						GameCanvas.timers[argument << 1] = 1;
					
						break;
					
					case 23: // TRIGGER_LOGIC
					
						// Runs the other block's actions without checking its conditions; that run
						// starts with a fresh variable, delay and priority.
						runActions(GameCanvas.logicBlocks[argument].actions, ball, argument);
					
						break;

					case 24: // AWARD_EXTRA_BALL
					
						GameCanvas.extraBalls++;
						break;

					case 25: // PLAY_SOUND
					
						GameCanvas.playSound(argument);
						break;
					
					case 26: // VIBRATE

						GameCanvas.vibrate(argument * 10);
						break;
					
					case 28: // DISPLAY_BALL_BONUS
					
						if (debug)
						System.out.println("displaying ball bonus");

						StringBuffer bonusText = new StringBuffer();
						
						// Amounts are the bonus times 10000. When extraBalls is 0 or less, a
						// fourth figure adds scoreUnits times 10000 to the multiplied bonus.
						if (GameCanvas.extraBalls > 0)
						{
							bonusText.append(" " + GameCanvas.getText(55) + " = ");
							bonusText.append(GameCanvas.bonus * 10000 + "  ");
							bonusText.append(GameCanvas.getText(56) + " X"); 
							bonusText.append(GameCanvas.bonusMultiplier + "  " + GameCanvas.getText(57) + " = ");
							bonusText.append(GameCanvas.bonus * 10000 * GameCanvas.bonusMultiplier);
						}
						else
						{
							bonusText.append(" " + GameCanvas.getText(55) + " = ");
							bonusText.append(GameCanvas.bonus * 10000 + "  ");
							bonusText.append(GameCanvas.getText(56) + " X"); 
							bonusText.append(GameCanvas.bonusMultiplier + "  " + GameCanvas.getText(57) + " = ");
							bonusText.append(GameCanvas.bonus * 10000 * GameCanvas.bonusMultiplier + "  ");
							bonusText.append(GameCanvas.getText(58) + " = "); 
							bonusText.append(GameCanvas.bonus * 10000 * GameCanvas.bonusMultiplier + GameCanvas.scoreUnits * 10000); 
						}
						
						GameCanvas.ticker.setText(bonusText.toString(), textDelay, priority);
						break;
	
					default:
						break;
				}	
			}
		}
			
		catch (Exception e)
		{
			// An exception ends the remaining actions of this list; a is the index of the action
			// reached.
			if (debug)
			System.out.println("Exception checking THEN Logic Block " + blockId + ", Clause " + a);
			e.printStackTrace();
		}
	}

	public void evaluate(int conditionType, int conditionArgument)
	{
		int clauseIndex = 0;
		
		try
		{
			// no conditions = no firing (obviously)
			
			if (clauseCount == 0)
			{
				return;
			}
	 
			// Clauses are checked from last to first, and any failing clause returns, so the block
			// fires only when all of them pass.
			clauseIndex = clauseCount;
			
			while (--clauseIndex >= 0)
			{
				byte index = conditions[clauseIndex << 1];
				
				if ((index & 0x40) != 0) // check for flag bit
				{
					// Flag clauses read game state regardless of the event; an unknown flag code
					// passes.
					byte flagArgument = conditions[(clauseIndex << 1) + 1];

					switch (index)
					{
						case 64: // IS_STATECONTAINER_COMPLETE

							if (!GameCanvas.stateContainers[flagArgument].finished) 
							{
								return;
							}
	
							break;

						case 65: // IS_STATECONTAINER_INCOMPLETE

							if (GameCanvas.stateContainers[flagArgument].finished)
							{
								return;
							}
	
							break;

						case 66: // CHECK_BALLSTATE

							// Compares the first ball's radius, not the current ball's.
							if (GameCanvas.balls[0].radius != flagArgument)
							{
								return;
							}

							break;
	
						case 67: // IS_LIGHTSEQUENCE_ACTIVE
	
							if (!GameCanvas.lightSequences[flagArgument].running)
							{
								return;
							}
							break;
	
						case 68: // IS_LIGHT_ON
						
							if (!GameCanvas.lights[flagArgument])
							{
								return;
							}
							
							break;
	
						case 69: // IS_LIGHT_OFF
	
							if (GameCanvas.lights[flagArgument])
							{
								return;
							}
							
							break;

						case 71: // IS_TIMER_NOT_RUNNING
	
							// Timer values sit in the even slots, as written by START_TIMER.
							if (GameCanvas.timers[flagArgument << 1] > 0)
							{
								return;
							}
							
							break;

						case 70: // IS_TIMER_RUNNING
	
							if (GameCanvas.timers[flagArgument << 1] == 0)
							{
								return;
							}
							
							break;

						default:

							break;
					}	
				}									
				else
				{
					// Every event clause must name this same event type, so a block with two
					// different event types never fires.
					if (index != conditionType)
					{
					  	return;
					}
					
					// -1 matches any argument
					byte argument = conditions[(clauseIndex << 1) + 1];
					if ((argument != conditionArgument) && (argument != -1))
					{
					 	return;
					}
				}									
			}
					
			if (debug)
			printConditions();

			// Actions act on GameCanvas.currentBall, not on a ball passed in.
			runActions(actions, GameCanvas.currentBall, blockId);
		}
		catch (Exception e)
		{
			if (debug)
			System.out.println("Exception checking IF Logic Block " + blockId + ", Clause " + clauseIndex);
			e.printStackTrace();
		}
	}

	public void printConditions()
	{
		System.out.println("IF");
		for (int c = 0; c < clauseCount; c++)
		{
			byte index = conditions[c << 1];
			byte argument = conditions[(c << 1) + 1];

			if ((index & 0x40) != 0)
			{
				// Flag names are indexed from 0x40, so code 64 prints the first entry.
				System.out.println("  " + flagNames[index - 0x40] + "," + argument);
			}
			else
			{
				System.out.println("  " + conditionNames[index] + "," + argument);
			}
		}
	}

	public static void printActions(byte[] actions)
	{
		System.out.println("THEN");			
		for (int a = 0; a < (actions.length >> 1); a++)
		{
			byte action = actions[a << 1];
			byte argument = actions[(a << 1) + 1];

			System.out.println("  " + actionNames[action] + "," + argument);
		}
	}
}
