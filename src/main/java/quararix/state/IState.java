package quararix.state;

import quararix.user.IUser;

/** The state of a user logged in to the BI server; the server's own login sets it in the session. */
public interface IState {
	public IUser getUser();
}
