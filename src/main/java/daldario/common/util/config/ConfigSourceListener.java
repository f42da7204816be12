package daldario.common.util.config;

/**
 * Interface to notifications of configuration events.
 */
public interface ConfigSourceListener
{
	/**
	 * Called when the a change has occurred to at least one configuration
	 * setting.
	 * 
	 * @param evt The ConfigEvent that has occurred.
	 */
	public void onConfigEvent(ConfigEvent evt);
}
