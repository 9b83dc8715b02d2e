/*
 * Builds and reads the JSON messages exchanged over TV Sync. Each message holds a header under "h"
 * (sender id, transaction id, session id) and a body under "b" (a version plus a cmd object with
 * namespace, name, type and param). createHeader, createBodyWithCmd and createMessage are combined
 * to build an outgoing message. isValid screens an incoming one before the getters pull its fields
 * out, and hello status travels in the body through HelloStatus. Most helpers catch exceptions and
 * return null, -1 or "DEFAULT" instead of throwing, so callers must check their results.
 */
package tv.belsario.sync;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Logger;

/**
 * Defines the message formats exchanged between a sender and receiver over TV Sync.
 * 
 */
public class SyncMessages {

	public static final String LOG_TAG = SyncMessages.class.getSimpleName();

	// **********************
	// FORMAT1: 'h' for header, 'b' for body
	// **********************
	public static final String HEADER = "h";
	public static final String BODY = "b";

	// SENDER information
	public static final String SENDER_ID = "id";
	public static final String SENDER_TX = "tx";
	public static final String SENDER_SESSION = "ss";
	public static final String SENDER_NAME = "nm";
	public static final String SENDER_TYPE = "ty";
	public static final String SENDER_SUBTYPE = "st";

	// Version of the message
	public static final String VERS = "vers";
	/**
	 * isValid rejects any body whose vers is not exactly this value, and createBodyWithCmd always
	 * writes it.
	 */
	public static final int VERS1 = 1;
	public static final String CMD = "cmd";
	public static final String TYPE = "type";
	
	// Command TYPEs
	public static final String REQ = "req";
	public static final String RSP = "rsp";
	public static final String UPD = "upd";
	
	public static final String INT = "int";
	public static final String PARAM = "param";
	public static final String PARAM_NONE = "NONE";
	public static final String NAMESPACE = "ns";
	public static final String NAME = "name";

	// Namespace types
	public static final String NS_CHANNEL = "channel";
	public static final String NS_APP = "app";
	public static final String NS_VIDEO = "video";
	
	// Channel NS commands
	public static final String CMD_HELLO = "hello";
	public static final String CMD_OLLEH = "olleh";

	// HELLO status
	public static final String HELLO_STATUS = "hstatus";
	/**
	 * The key "id" is shared with SENDER_ID, VIDEO_ID and CARD_ID, and "st" is shared by
	 * SENDER_SUBTYPE and VIDEO_PLAYBACK_STATUS; they stay distinct only because each lives in a
	 * different nested object.
	 */
	public static final String HELLO_ID = "id";
	public static final String HELLO_TYPE = "type";
	/**
	 * The vip flag is carried as a string, not a JSON boolean.
	 */
	public static final String HELLO_VIP = "vip";

	// App NS commands
    public static final String CMD_START_VIDEO = "start_video";
	public static final String CMD_WHAT_VIDEO = "what_video";
	public static final String CMD_STATUS = "status";
	public static final String CMD_PLAY = "play";
	public static final String CMD_PAUSE = "pause";
	public static final String CMD_SEEK = "seek";
    public static final String CMD_STOP = "stop";
    public static final String CMD_MUTE = "mute";
    public static final String CMD_UNMUTE = "unmute";
    public static final String CMD_VOL_UP = "vol_up";
    public static final String CMD_VOL_DOWN = "vol_down";
    public static final String CMD_EXIT = "exit";
	public static final String CMD_CC_ENABLE = "cc_enable";
	public static final String CMD_CC_DISABLE = "cc_disable";

	// App NS commands
	public static final String CMD_LAUNCH_APPLET = "launch_applet";

	// VIDEO info
	public static final String VIDEO_INFO = "vinfo";
	public static final String VIDEO_ID = "id";
	public static final String VIDEO_URL = "url";
	public static final String VIDEO_IS_LIVE = "islive";
	public static final String VIDEO_INFO_EXTENSION = "vinfoext";
    public static final String VIDEO_TITLE = "title";
    public static final String VIDEO_DESCRIPTION = "desc";
	public static final String VIDEO_IMAGE_URL = "imgurl";
	
	public static final String VIDEO_CUE_POINTS = "cuepoints";
	
	// Custom metadata
	public static final String VIDEO_CUSTOM_METADATA = "custommetadata";
	
	// Protocol type
	public static final String PROTOCOL_TYPE = "protocoltype";
	
	// Drm specific info
	public static final String DRM_TYPE = "drmtype";
	public static final String DRM_LICENSE_URL = "drmlicenseurl";
	public static final String DRM_CUSTOM_DATA = "drmcustomdata"; 
	
	// Custom stream info
	public static final String CUSTOM_STREAM_INFO = "customstreaminfo";

	// VIDEO status
    public static final String VIDEO_STATUS = "vstatus";
	public static final String VIDEO_PLAYBACK_STATUS = "st";
	public static final String VIDEO_DURATION = "du";
	public static final String VIDEO_POSITION = "po";
	public static final String VIDEO_VOLUME = "vol";
	public static final String VIDEO_CAPS = "caps";
	
	// VIDEO CC info
	public static final String VIDEO_CC_INFO = "ccinfo";
	public static final String VIDEO_CC_TYPE = "cctype";
	public static final String VIDEO_CC_URL = "ccurl";
	public static final String VIDEO_CC_AVAILABLE = "ccavailable";
	public static final String VIDEO_CC_ENABLED = "ccenabled";

	// VIDEO CC text tracks: the current track and the available ones, each with its id on the
	// screen and its language code
	public static final String CC_CURRENT_TEXT_TRACK = "currenttexttrack";
	public static final String CC_AVAILABLE_TRACKS = "availabletracks";
	public static final String CC_SCREEN_TRACK_ID = "screentrackid";
	public static final String CC_LANGUAGE_CODE = "languagecode";
	
	// Ad status
	public static final String AD_STATUS = "adstatus";
	public static final String AD_QUARTILE = "qu";
	public static final String AD_COMPANION_IMAGE_URL = "ad_companion_image_url";
	public static final String AD_COMPANION_CLICK_URL = "ad_companion_click_url";
	
	// card status and command
	public static final String CARD_STATUS = "cstatus";
	public static final String CARD_ID = "id";

	// **********************
	// Classes
	// **********************

    public static class HelloStatus {
        public String id;
		public String type;
		/**
		 * getHelloStatus overwrites this only when the key is present, so a hello status without
		 * vip reads as the string "false".
		 */
		public String vip = "false";
    }
	// **********************
	// Utilities
	// **********************
	
	public static JSONObject createMessage(JSONObject header, JSONObject body) {
		JSONObject message = new JSONObject();
		// If either put fails, the method returns null rather than a message holding only a
		// header.
		try {
			message.put(HEADER, header);
			message.put(BODY, body);
		} catch (Exception e) {
			return null;
		}

		return message;
	}

	/**
	 * The sender id comes from the device configuration, while txid and sessionid come from the
	 * caller; together they are exactly the three header fields isValid requires.
	 */
	public static JSONObject createHeader(int txid, String sessionid) {
		JSONObject header = new JSONObject();
		try {
			header.put(SENDER_ID, ConfigManager.getInstance().getDeviceID());
			header.put(SENDER_TX, txid);
			header.put(SENDER_SESSION, sessionid);
		} catch (Exception e) {
			return null;
		}

		return header;
	}

	/**
	 * The cmd object is stored in body before it is filled; this works because body keeps a
	 * reference to cmd, so the later puts show up in the returned body.
	 */
	public static JSONObject createBodyWithCmd(String ns, String name,
			String req, String param) {
		JSONObject body = new JSONObject();
		JSONObject cmd = new JSONObject();
		try {
			body.put(VERS, VERS1);
			body.put(CMD, cmd);

			cmd.put(NAMESPACE, ns);
			cmd.put(NAME, name);
			cmd.put(TYPE, req);
			cmd.put(PARAM, param);
		} catch (Exception e) {
			return null;
		}

		return body;
	}
	
	/**
	 * Checks run in a fixed order: header present, then id/tx/ss present, then sender id not
	 * starting with "firetv" (so "FireTV-1" fails), then body with vers and cmd, then vers equal
	 * to 1, then the hello type not "screen". The first failure logs and returns false, and
	 * message must be non-null.
	 */
	public static boolean isValid(JSONObject message) {

		try {

			// Must have a header
			if (!message.has(HEADER)) {
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message is missing header"));
				return false;
			}
			JSONObject header = message.getJSONObject(HEADER);
			// Must have a sender ID, tx and session
			if (!header.has(SENDER_ID) || !header.has(SENDER_TX) ||
				!header.has(SENDER_SESSION)) {
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Missing sender id or tx or ss in header"));
				return false;
			}
			// Ignore messages sent by Fire TV devices
			if (header.getString(SENDER_ID).toLowerCase().startsWith("firetv")) {
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message from Fire TV: " + header.getString(SENDER_ID)));
				return false;
			}

			
			// Must contain a body with version and cmd
			// Currently, vers=1 only
			if (!message.has(BODY)) {
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message is missing body"));
				return false;
			}
			JSONObject body = message.getJSONObject(BODY);
			if (!body.has(VERS) || !body.has(CMD)) {
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Missing vers or cmd in body"));
				return false;
			}
			// For example, a body with vers 2 fails here even though it has both vers and cmd.
			int vers = body.getInt(VERS);
			if (vers != VERS1) {
				Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message vers must equal '1'"));
				return false;
			}
			
			// for hello messages, we will do additional check
			if (body.has(HELLO_STATUS)) {
				// Check device type from hello status
				HelloStatus hs = getHelloStatus(body);
				// getHelloStatus returns null only when reading throws, for example when hstatus
				// is not a JSON object.
				if (null == hs) {
					Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Error parsing hello status properties"));
					return false;
				}
				// The comparison ignores case, so "Screen" is rejected too, while a hello status
				// with no type passes.
				if ((null != hs.type) && (hs.type.equalsIgnoreCase("screen"))) {
					Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Hello message came from screen device"));
					return false;					
				}
			}
			
			
		} catch (JSONException e) {
			// Only JSONException is turned into false, for example when the header is not an
			// object or the id is not a string; other exceptions propagate.
			return false;
		}

		return true;
	}

	// **********************
	// Get/Set values from the JSON message
	// **********************

	public static String getSenderID(JSONObject message) {
		try {
			JSONObject header = message.getJSONObject(HEADER);
			return header.getString(SENDER_ID);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns -1 as a sentinel whenever the header or tx field is missing or cannot be read as an
	 * int.
	 */
	public static int getTXID(JSONObject message) {
		try {
			JSONObject header = message.getJSONObject(HEADER);
			return header.getInt(SENDER_TX);
		} catch (Exception e) {
			return -1;
		}
	}
	
	public static String getSessionID(JSONObject message) {
		try {
			JSONObject header = message.getJSONObject(HEADER);
			return header.getString(SENDER_SESSION);
		} catch (Exception e) {
			// Unlike the other getters, failure here yields the literal "DEFAULT" rather than
			// null.
			return "DEFAULT";
		}
	}

	public static JSONObject getBody(JSONObject message) {
		// This empty object is always replaced or discarded, so the result is either the stored
		// body or null.
		JSONObject body = new JSONObject();
		try {
			body = message.getJSONObject(BODY);
		} catch (Exception e) {
			return null;
		}
		return body;
	}

	public static String getCmdNS(JSONObject body) {
		try {
			JSONObject cmd = body.getJSONObject(CMD);
			Logger.i(LOG_TAG, cmd.toString());
			// A missing ns makes getString throw; the catch then logs and returns null, and
			// SyncProcessor.processMessageBody drops such a body.
			String ns = cmd.getString(NAMESPACE);
                        if (ns == null) {
                            Logger.d(LOG_TAG, "NS is null!");
                        }
                        return ns;
		} catch (Exception e) {
			Logger.d(LOG_TAG, e.toString());
			return null;
		}
	}

	public static String getCmdName(JSONObject body) {
		try {
			JSONObject cmd = body.getJSONObject(CMD);
			return cmd.getString(NAME);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getCmdParam(JSONObject body) {
		try {
			JSONObject cmd = body.getJSONObject(CMD);
			return cmd.getString(PARAM);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getCmdType(JSONObject body) {
		try {
			JSONObject cmd = body.getJSONObject(CMD);
			return cmd.getString(TYPE);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Mutates and returns the same body object. The body is only touched by the final put, so a
	 * null hs (its NullPointerException is caught) leaves body unchanged and returns null.
	 */
	public static JSONObject addHelloStatus(JSONObject body , HelloStatus hs) {
		
		JSONObject helloStatus= new JSONObject();
		try {
		helloStatus.put(HELLO_ID, hs.id);
		helloStatus.put(HELLO_TYPE, hs.type);
		helloStatus.put(HELLO_VIP, hs.vip);
		
		
		body.put(HELLO_STATUS, helloStatus);
		
		} catch (Exception e) {
			return null;
		}
		return body;
		
		
	}
	
	/**
	 * When hstatus is absent, returns a default HelloStatus (id and type null, vip "false") rather
	 * than null. Null comes back only when parsing throws.
	 */
	public static HelloStatus getHelloStatus(JSONObject body) {
		
		HelloStatus hs = new HelloStatus();
		try {
			
			if (body.has(HELLO_STATUS)) {
				JSONObject  helloStatus =  body.getJSONObject(HELLO_STATUS);

				if (helloStatus.has(HELLO_ID)) {
					hs.id = helloStatus.getString(HELLO_ID);
				}

				if (helloStatus.has(HELLO_TYPE)) {
					hs.type = helloStatus.getString(HELLO_TYPE);
				}

				if (helloStatus.has(HELLO_VIP)) {
					hs.vip = helloStatus.getString(HELLO_VIP);
				}
			}
			
		} catch (Exception e) {
			return null;
		}
		return hs;
		
		
	}

}
