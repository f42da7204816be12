package com.rendavo.AthenaHostClient;

import java.util.ArrayList;

/**
 * Class used by end user to listen to share event from an Athena Session
 */
public abstract class AthenaShareListener
{
	/**
	 * Key events carry a modifier bitmask as a plain int.
	 */
	public abstract void keyEventReceived(int keySym, boolean keyDown, int nModifiers);

	public abstract void mouseEventReceived(int x, int y, int buttonMask, int viewerID);

	/**
	 * count arrives separately from DirtyRects. Nothing here checks it against the list size.
	 */
	public abstract void tilesChanged(ArrayList<Integer> DirtyRects, int count);

	public abstract void tilesSent();

	public abstract void resetAppShareState();
};
