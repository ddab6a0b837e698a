package com.garberia.speakinglibrary;

/**
 * Codes run contiguously from speech (0) to none (5), so other code can treat them as an ordered
 * range.
 */
public class AnnounceTypeUtil
{
	//	speech is always first in the list of possible announce types
	public static final int TYPE_SPEECH = 0;
	public static final int TYPE_VIBRATE_ONE_LONG = 1;
	public static final int TYPE_VIBRATE_THREE_SHORT = 2;
	public static final int TYPE_BEEP_ONE_LONG = 3;
	public static final int TYPE_BEEP_THREE_SHORT = 4;
	//	none is always last in the list of possible announce types
	public static final int TYPE_NONE = 5;
}
