/*
 * Turns key events into per-tick input masks. press and release fold bits into pendingMask and
 * push each resulting snapshot onto a small ring queue. poll consumes one snapshot per tick, or
 * the live pendingMask once the queue is empty, to derive the held, newly pressed and double-tap
 * bits. The query methods only reflect input after poll, and keyToAction converts raw key codes
 * into the action bits these methods take.
 */
package unnamed;

import dream.GameData;
import javax.microedition.lcdui.Canvas;

public final class KeyState
{
	private int held;
	private int pressedNow;
	private int doubleTap;
	private int lastPressed;
	private int pendingMask;
	private int pollsSincePress;

	/**
	 * The ring keeps one slot free to tell full from empty, so at most three snapshots can wait
	 * between polls.
	 */
	private byte queueSize = 4;
	private int[] queue = new int[queueSize];
	private int queueTail;
	private int queueHead;

	private static final int[] LEFT_SOFT_KEYS;
	private static final int[] RIGHT_SOFT_KEYS;
	
	static
	{
		LEFT_SOFT_KEYS	= new int[] { 21, -21 };
		RIGHT_SOFT_KEYS	= new int[] { 22, -22 };
	}

	public final boolean isHeld(int mask)
	{
		if ((held & mask) != 0)
			return true;

		return false;
	}

	public final boolean isNewlyPressed(int mask)
	{
		if ((pressedNow & mask) != 0)
			return true;

		return false;
	}

	public final boolean hasNewInput()
	{
		if (pressedNow != 0)
			return true;

		return false;
	}

	public final void reset()
	{
		held		= 0;
		pressedNow	= 0;
		doubleTap	= 0;
		lastPressed	= 0;
		pollsSincePress	= 0;
		pendingMask	= 0;

		for (int i = 0; i < queue.length; i++)
			queue[i] = 0;

		queueHead = 0;
		queueTail = 0;
	}

	/*
	 *	Takes the next queued key state (or the current one
	 *	when the queue is empty) and updates the press flags.
	 */
	public final void poll()
	{
		int mask;
		
		if (queueTail == queueHead)
		{
			mask = pendingMask;
		}
		else
		{
			mask			= queue[queueHead];
			queueHead	= (queueHead + 1) % queue.length;
		}

		// Only bits absent on the last tick count as new: held 0b0010 and mask 0b0110 give
		// pressedNow 0b0100.
		pressedNow	= (~held & mask);
		held		= mask;
		pollsSincePress++;

		if (pressedNow != 0)
		{
			// A repeat of the same press within three polls of the previous one is a double tap;
			// lastPressed is cleared so a third tap starts a new pair.
			if (lastPressed != 0 && pollsSincePress < 4 && lastPressed == pressedNow)
			{
				doubleTap	= pressedNow;
				lastPressed	= 0;
				return;
			}

			// Remember this press so a quick repeat counts as a double tap.
			pollsSincePress	= 0;
			doubleTap	= 0;
			lastPressed	= pressedNow;
		}
		else if (doubleTap != 0)
			doubleTap = 0;
	}

	public final void press(int mask)
	{
		pendingMask |= mask;
		enqueue(pendingMask);
	}

	public final void release(int mask)
	{
		pendingMask &= ~mask;
		enqueue(pendingMask);
	}

	private final boolean enqueue(int value)
	{
		// When the queue is full the snapshot is dropped, but pendingMask keeps the change, so
		// poll still sees it once the queue drains.
		if ((queueTail + 1) % queue.length == queueHead)
			return false;

			queue[queueTail] = value;

			queueTail = (queueTail + 1) % queue.length;
			return true;
	}

	/*
	 *	Returns the action bit mask of a raw key code, or -1 if the key is not mapped.
	 */
	public static int keyToAction(int key)
	{
		for (int j = 0; j < LEFT_SOFT_KEYS.length; j++)
			if (key == LEFT_SOFT_KEYS[j])
				return 4096;

		for (int j = 0; j < RIGHT_SOFT_KEYS.length; j++)
			if (key == RIGHT_SOFT_KEYS[j])
				return 8192;

		if (key == -6)
			return 4096;

		if (key == -7)
			return 8192;

		if (key == Canvas.KEY_NUM0)
			return 1;

		if (key == Canvas.KEY_NUM1)
			return 2;

		if (key == Canvas.KEY_NUM3)
			return 8;

		if (key == Canvas.KEY_NUM5)
			return ((GameData.altKeyMode || GameData.gameMode == 41)
				? 262144
				: 32);

		if (key == -5)
			return 32;

		if (key == Canvas.KEY_NUM7)
			return 128;

		if (key == Canvas.KEY_NUM9)
			return 512;

		if (key == Canvas.KEY_NUM2)
			return 16384;

		if (key == Canvas.KEY_NUM4)
			return 32768;

		if (key == Canvas.KEY_NUM6)
			return 65536;

		if (key == Canvas.KEY_NUM8)
			return 131072;

		if (key == Canvas.KEY_STAR)
			return 1024;

		if (key == Canvas.KEY_POUND)
			return 2048;

		if (key == -1)
			return 4;

		if (key == -2)
			return 256;

		if (key == -3)
			return 16;

		if (key == -4)
			return 64;

		// -1 has every bit set, so callers must test for it before passing the result to press or
		// release.
		return -1;
	}
}
