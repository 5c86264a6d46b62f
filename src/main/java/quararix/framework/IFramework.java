/*
 * Gives access to the framework configuration; Framework implements it.
 */
package quararix.framework;

public interface IFramework {
	public FrameworkConfiguration getFrameworkConfiguraion();
}
