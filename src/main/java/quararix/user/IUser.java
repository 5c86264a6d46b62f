/*
 * The user that IState.getUser returns, known by its name.
 */
package quararix.user;

public interface IUser {
	public String getName();
}
