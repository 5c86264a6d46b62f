/*
 * Contract for a part that is started by one activate call.
 */
package quararix.framework;

public interface IModule {
	public void activate();
}
