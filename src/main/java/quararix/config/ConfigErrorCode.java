/*
 * Error codes whose text form is a localized message, looked up by constant name through a
 * MessageHelper bound to this enum.
 */
package quararix.config;

import quararix.util.MessageHelper;

public enum ConfigErrorCode {
	/**客户端未登录*/
	CLIENT_USER_NOT_LOGIN,
	LACK_CONDITIONS,
	LACK_MPP_CONDITIONS,
	/**连接失败*/
	CONNECTION_FAILED,
	/**保存失败*/
	SAVE_FAILED,
	/**获取用户列表失败*/
	GET_USERLIST_FAILED,
	/**删除失败*/
	DELETE_FAILED,
	/**激活失败*/
	ACTIVATION_FAILED,;

	private static final MessageHelper helper = MessageHelper.getInstance(ConfigErrorCode.class);

	@Override
	public String toString() {
		return helper.getMessage(name());
	}
}
