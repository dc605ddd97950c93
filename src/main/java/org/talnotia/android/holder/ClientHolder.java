/*
 * Plain mutable bag of client-side values: app version, device id, phone, language, session, user
 * info, a need-data flag and an integer result. Nothing is validated; each setter overwrites its
 * field and each getter returns it as stored.
 */
package org.talnotia.android.holder;

@SuppressWarnings("Unused")
public class ClientHolder {
	private int _appVersion = 1;
	/**
	 * Starts as null, unlike the empty-string phone, so readers must check for null before using
	 * it.
	 */
	private String _deviceId = null;
	private String _phone = "";
	private String _language = "en";
	private SessionHolder _session;
	private boolean _needData = false;
	private UserInfoHolder _userInfo;
	/**
	 * Holds -1 until setResult is called.
	 */
	private int _result = -1;

	/* setters */
	public void setAppVersion(int appVersion) {
		_appVersion = appVersion;
	}

	public void setDeviceId(String deviceId) {
		_deviceId = deviceId;
	}

	public void setLanguage(String language) {
		_language = language;
	}

	public void setNeedData(boolean needData) {
		_needData = needData;
	}

	public void setPhone(String phone) {
		_phone = phone;
	}

	public void setResult(int result) {
		_result = result;
	}

	public void setSession(SessionHolder session) {
		_session = session;
	}

	public void setUserInfo(UserInfoHolder userInfo) {
		_userInfo = userInfo;
	}

	/* getters */
	public int getAppVersion() {
		return _appVersion;
	}

	public String getDeviceId() {
		return _deviceId;
	}

	public String getPhone() {
		return _phone;
	}

	public String getLanguage() {
		return _language;
	}

	public SessionHolder getSession() {
		return _session;
	}

	public boolean isNeedData() {
		return _needData;
	}

	public UserInfoHolder getUserInfo() {
		return _userInfo;
	}

	public int getResult() {
		return _result;
	}
}
