package daldario.atlas3ccl.protocol;

import daldario.util.Listener;

/**
 * Multiplexer Event Listener
 */
public interface MultiplexerListener extends Listener
{
	/**
	 * Handles incoming Atlas message
	 */
	void onAtlasMessageRecv(AtlasMessage atlasMessage);
	
	/**
	 * Handles incoming Application message.
	 */
	void onApplicationMessageRecv(ApplicationMessage applicationMessage);
	
}
