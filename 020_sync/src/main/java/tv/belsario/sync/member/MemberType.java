package tv.belsario.sync.member;

/**
 * Kind of device a channel member runs on.
 */
public enum MemberType {
	ANDROID_MOBILE,
	IOS,
	ANDROID_TV,
	FIRE_TV,
	ROKU,
	SAMSUNG_TIZEN,
	LG_WEB_OS,
	VIZIO_SMARTCAST,
	UNKNOWN
}
