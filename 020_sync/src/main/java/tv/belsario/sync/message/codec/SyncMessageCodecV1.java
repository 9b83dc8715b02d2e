/*
 * Encodes sync messages into version-1 JSON envelopes and decodes such envelopes back into message
 * objects. encode builds a body holding "vers": 1, a "cmd" object and one type-specific section
 * chosen by the message's runtime class. It then wraps that body with a header taken partly from
 * the message header and partly from the local device identity in IDUtils. decode reads the "h"
 * header and the "b" body separately, dispatches the body on cmd.name to a per-command decoder,
 * and attaches the header to the resulting message. Shared helpers fill command fields, video
 * status and ad status, each setting only the fields present in the JSON.
 */
package tv.belsario.sync.message.codec;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.ISyncAdStatus;
import tv.belsario.sync.message.ISyncVideoStatus;
import tv.belsario.sync.message.OllehMessage;
import tv.belsario.sync.message.StartMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.sync.message.SyncMessageHeader;
import tv.belsario.sync.message.SyncMessageX;
import tv.belsario.sync.message.VideoInfoMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.JSONUtils;
import tv.belsario.utils.Logger;

public class SyncMessageCodecV1 implements ISyncMessageCodec {

	public static final String LOG_TAG = "SyncMessageCodecV1";
	
	/**
	 * One shared codec created on the first getInstance call and returned on later calls; it holds
	 * no per-message state, so one instance serves every encode and decode.
	 */
	private static SyncMessageCodecV1 instance = null;
	
	public static SyncMessageCodecV1 getInstance() {
		if (null == instance) {
			instance = new SyncMessageCodecV1();
		}
		return instance;
	}

	@Override
	public JSONObject encode(SyncMessage msg) throws JSONException {
		JSONObject jMsgBody = new JSONObject();

		// Add the version field
		jMsgBody.put("vers", 1);
		
		// Encode command
		jMsgBody.put("cmd", encodeCommand(msg));
		
		// Branches are tested in order and only the first matching type adds its section, so a
		// message matching more than one of these types is encoded by the earliest branch.
		if (msg instanceof HelloMessage) {
			JSONObject helloStatus = new JSONObject();
			helloStatus.put("id", ((HelloMessage) msg).getSenderID());
			helloStatus.put("type", ((HelloMessage)msg).getSenderType());
			// vip is written as the string "true" or "false"; org.json's getBoolean accepts such
			// strings as well as JSON booleans, so decodeHello can read it back.
			helloStatus.put("vip", String.valueOf(((HelloMessage)msg).isVideoInProgress()));
			jMsgBody.put("hstatus", helloStatus);
		} else if (msg instanceof VideoInfoMessage) { 
			JSONObject vinfo = new JSONObject();
			vinfo.put("id", ((VideoInfoMessage) msg).getGUID());
			vinfo.put("url", ((VideoInfoMessage) msg).getVideoURL());
			vinfo.put("islive", ((VideoInfoMessage) msg).isLive());
			jMsgBody.put("vinfo", vinfo);
			
			// Add VideoInfo Ext data only on Start messages
			if (msg instanceof StartMessage) {
			
				// Because this test sits inside the VideoInfoMessage branch, vinfoext is written
				// only for start messages that are also video info messages, next to their vinfo
				// section.
				JSONObject vinfoext = new JSONObject();
				vinfoext.put("title", ((StartMessage) msg).getTitle());
				vinfoext.put("desc", ((StartMessage) msg).getVideoDescription());
				vinfoext.put("imgurl", ((StartMessage) msg).getImageURL());
				vinfoext.put("cuepoints", JSONUtils.toJSONArray(((StartMessage) msg).getCuepoints()));
				vinfoext.put("custommetadata", ((StartMessage) msg).getCustomMetadata());
				vinfoext.put("protocoltype", ((StartMessage) msg).getProtocolType());
				vinfoext.put("drmtype", ((StartMessage)msg).getDrmType());
				vinfoext.put("drmlicenseurl", ((StartMessage)msg).getDrmLicenseURL());
				vinfoext.put("drmcustomdata", ((StartMessage)msg).getDrmCustomData());
				vinfoext.put("customstreaminfo", ((StartMessage)msg).getCustomStreamInfo());
				
				// Closed-caption type and URL are nested one level deeper, under vinfoext.ccinfo.
				JSONObject ccinfo = new JSONObject();
				ccinfo.put("cctype", ((StartMessage)msg).getClosedCaptionType());
				ccinfo.put("ccurl", ((StartMessage)msg).getClosedCaptionURL());
				
				vinfoext.put("ccinfo", ccinfo);
				
				jMsgBody.put("vinfoext", vinfoext);
			}
		} else if (msg instanceof SyncMessageEvent) {
			JSONObject einfo = new JSONObject();
			einfo.put("type", ((SyncMessageEvent) msg).getEventName());
			einfo.put("data", ((SyncMessageEvent) msg).getEventData());
			jMsgBody.put("einfo", einfo);
		} else if (msg instanceof SyncMessageX) {
			// The payload object goes straight into the body under "payload" with no wrapper, the
			// same key decodeX reads back.
			jMsgBody.put("payload", ((SyncMessageX) msg).getPayload());
		}
		
		// Prepare message
		JSONObject jMsgHeader = new JSONObject();
		// Only id, ss and tx come from the message's own header; nm, ty and st describe the local
		// device via IDUtils, and decodeHeader does not read those three back. Resulting shape:
		// {"h":{id,nm,ss,tx,ty,st},"b":{"vers":1,"cmd":{...},...}}.
		jMsgHeader.put("id", msg.getHeader().senderID);
		jMsgHeader.put("nm", IDUtils.getMyDeviceName());
		jMsgHeader.put("ss", msg.getHeader().ss);
		jMsgHeader.put("tx", msg.getHeader().tx);
		jMsgHeader.put("ty", IDUtils.getMySenderType());
		jMsgHeader.put("st", IDUtils.getMySenderSubType());
		JSONObject jMsg = new JSONObject();
		jMsg.put("h", jMsgHeader);
		jMsg.put("b", jMsgBody);
		Logger.d(LOG_TAG, "encode msg: " + (null != jMsg ? jMsg.toString() : "null"));
		return jMsg;
	}
	
	/**
	 * decodeBody dispatches on the "name" written here, so name decides which decoder the receiver
	 * uses.
	 */
	private JSONObject encodeCommand(SyncMessage msg) throws JSONException {
		JSONObject jCmd = new JSONObject();
		jCmd.put("type", msg.getType());
		jCmd.put("ns", msg.getNamespace());
		jCmd.put("name", msg.getName());
		// A param of "NONE" is left out, e.g. it yields {"type":..,"ns":..,"name":..} with no
		// param key, and decodeSyncCommand then never calls setParam.
		if (!"NONE".equals(msg.getParam())) {
			jCmd.put("param", msg.getParam());
		}
		return jCmd;
	}

	@Override
	public SyncMessage decode(JSONObject jMsg) throws JSONException {
		
		SyncMessage msg = null;
		
		// A missing "h" leaves header null, and that null is still set on the decoded message.
		SyncMessageHeader header = null;
		if (jMsg.has("h")) {
			header = decodeHeader(jMsg.getJSONObject("h"));
		}
		
		if (jMsg.has("b")) {
			msg = decodeBody(jMsg.getJSONObject("b"));
		}
		
		// The header is attached only when the body produced a message; when the body decoder
		// returns null, decode returns null and the header is dropped.
		if (msg != null) {
			msg.setHeader(header);
		}
		Logger.d(LOG_TAG, "decode msg: " + (null != msg ? msg.toString() : "null"));
		return msg;
	}

	/**
	 * Each field is copied only when its key exists, so absent keys keep SyncMessageHeader's
	 * defaults.
	 */
	private SyncMessageHeader decodeHeader(JSONObject jMsgHeader) throws JSONException {
		SyncMessageHeader header = new SyncMessageHeader();
		if (jMsgHeader.has("id")) {
			header.senderID = jMsgHeader.getString("id");
		}
		if (jMsgHeader.has("tx")) {
			header.tx = jMsgHeader.getInt("tx");
		}
		if (jMsgHeader.has("ss")) {
			header.ss = jMsgHeader.getString("ss");
		}
		if (jMsgHeader.has("ssinfo")) {
			header.ssInfo = jMsgHeader.getJSONObject("ssinfo");
		}
		return header;
	}

	private SyncMessage decodeBody(JSONObject jMsgBody) throws JSONException {
		// Returns null after logging when the body has no "cmd" or the command has no "name".
		if (jMsgBody.has("cmd")) {
			JSONObject jCmd = jMsgBody.getJSONObject("cmd");
			if (jCmd.has("name")) {
				String cmdName = jCmd.getString("name");
				switch (cmdName) {
				case "olleh":
					return decodeOlleh(jMsgBody);
				case "launch_applet":
					return decodeAppletLaunch(jMsgBody);
				case "start_video":
					return decodeVideoStart(jMsgBody);
				case "status":
					return decodeVideoStatus(jMsgBody);
				case "play":
					return decodeVideoPlay(jMsgBody);
				case "pause":
					return decodeVideoPause(jMsgBody);
				case "seek":
					return decodeVideoSeek(jMsgBody);
				case "stop":
					return decodeVideoStop(jMsgBody);
				case "exit":
					return decodeVideoExit(jMsgBody);
				case "mute":
					return decodeVideoMute(jMsgBody);
				case "unmute":
					return decodeVideoUnMute(jMsgBody);
				case "vol_up":
					return decodeVideoVolumeUp(jMsgBody);
				case "vol_down":
					return decodeVideoVolumeDown(jMsgBody);
				case "ccavailable":
					return decodeVideoCC(jMsgBody);
				case "event":
					return decodeEvent(jMsgBody);
				case "x":
					return decodeX(jMsgBody);
				// Any name not listed above is decoded as a hello, e.g. name "foo" gives a
				// HelloMessage whose name decodeSyncCommand sets to "foo".
				case "hello":
				default:
					return decodeHello(jMsgBody);
				}
			}
		} 
		Logger.e(LOG_TAG, String.format("Cannot decode SYNC command %s", null != jMsgBody ? jMsgBody.toString(): "NULL"));
		return null;
	}

	/**
	 * Fills command fields, then sender id and type from hstatus; video status and the live flag
	 * are read only when hstatus.vip is true, so with vip false or missing any vstatus or vinfo is
	 * ignored.
	 */
	private SyncMessage decodeHello(JSONObject jMsgBody) throws JSONException {
		HelloMessage cmd = new HelloMessage();
		if (jMsgBody.has("cmd")) {
			decodeSyncCommand(cmd, jMsgBody.getJSONObject("cmd"));
		} 
		if (jMsgBody.has("hstatus")) {
			JSONObject jHelloStatus = jMsgBody.getJSONObject("hstatus");
			if (jHelloStatus.has("id")) {
				cmd.setSenderID(jHelloStatus.getString("id"));
			}
			if (jHelloStatus.has("type")) {
				cmd.setSenderType(jHelloStatus.getString("type"));
			}
			if (jHelloStatus.has("vip")) {
				boolean isVideoInProgress = jHelloStatus.getBoolean("vip");
				cmd.setVideoInProgress(isVideoInProgress);
				// Only if a video is in progress, populate the rest of
				// the video information
				if (isVideoInProgress && jMsgBody.has("vstatus")) {
					decodeVideoStatus(cmd, jMsgBody.getJSONObject("vstatus"));
				}
				if (isVideoInProgress && jMsgBody.has("vinfo")) {
					JSONObject jVideoInfo = jMsgBody.getJSONObject("vinfo");
					if (jVideoInfo.has("islive")) {
						cmd.setIsLive(jVideoInfo.getBoolean("islive"));
					}
				}
			}
		}
		return cmd;
	}

	/**
	 * Same reading as decodeHello minus the vinfo.islive lookup; the live flag can still arrive
	 * through vstatus.islive.
	 */
	private SyncMessage decodeOlleh(JSONObject jMsgBody) throws JSONException {
		OllehMessage cmd = new OllehMessage();
		if (jMsgBody.has("cmd")) {
			decodeSyncCommand(cmd, jMsgBody.getJSONObject("cmd"));
		} 
		if (jMsgBody.has("hstatus")) {
			JSONObject jHelloStatus = jMsgBody.getJSONObject("hstatus");
			if (jHelloStatus.has("id")) {
				cmd.setSenderID(jHelloStatus.getString("id"));
			}
			if (jHelloStatus.has("type")) {
				cmd.setSenderType(jHelloStatus.getString("type"));
			}
			if (jHelloStatus.has("vip")) {
				boolean isVideoInProgress = jHelloStatus.getBoolean("vip");
				cmd.setVideoInProgress(isVideoInProgress);
				// Only if a video is in progress, populate the rest of
				// the video information
				if (isVideoInProgress && jMsgBody.has("vstatus")) {
					decodeVideoStatus(cmd, jMsgBody.getJSONObject("vstatus"));
				}
			}
		}
		return cmd;
	}

	/**
	 * The event name and data come from "einfo" {type, data}; either may be missing and stays null.
	 */
	private SyncMessage decodeEvent(JSONObject jMsgBody) throws JSONException {
		SyncMessageEvent cmd = new SyncMessageEvent();
		if (jMsgBody.has("cmd")) {
			decodeSyncCommand(cmd, jMsgBody.getJSONObject("cmd"));
		}
		if (jMsgBody.has("einfo")) {
			JSONObject jEventInfo = jMsgBody.getJSONObject("einfo");
			// optJSONObject also gives null when "data" is present but not an object, such as a
			// string.
			cmd.setEventName(jEventInfo.optString("type", null));
			cmd.setEventData(jEventInfo.optJSONObject("data"));
		}
		return cmd;
	}

	/**
	 * The namespace comes from the command, the payload from "payload" (null when missing).
	 */
	private SyncMessage decodeX(JSONObject jMsgBody) throws JSONException {
		SyncMessageX cmd = new SyncMessageX();
		if (jMsgBody.has("cmd")) {
			decodeSyncCommand(cmd, jMsgBody.getJSONObject("cmd"));
		}
		// Called even without a "payload" key; optJSONObject then yields null, as it does for a
		// non-object value.
		cmd.setPayload(jMsgBody.optJSONObject("payload"));
		return cmd;
	}

	private SyncMessage decodeAppletLaunch(JSONObject jMsgBody) {
		return null;
	}

	private SyncMessage decodeVideoStart(JSONObject jMsgBody) {
		return null;
	}

	/**
	 * Reads vinfo first and vstatus second, so when both carry islive the vstatus value wins, e.g.
	 * vinfo.islive true and vstatus.islive false leaves the message marked not live.
	 */
	private SyncMessage decodeVideoStatus(JSONObject jMsgBody) throws JSONException {
		VideoStatusMessage cmd = new VideoStatusMessage();
		if (jMsgBody.has("cmd")) {
			decodeSyncCommand(cmd, jMsgBody.getJSONObject("cmd"));
		} 
		if (jMsgBody.has("vinfo")) {
			// Decode video info specific data
			JSONObject jVideoInfo = jMsgBody.getJSONObject("vinfo");
			if (jVideoInfo.has("islive")) {
				cmd.setIsLive(jVideoInfo.getBoolean("islive"));
			}
		}
		if (jMsgBody.has("vstatus")) {
			decodeVideoStatus(cmd, jMsgBody.getJSONObject("vstatus"));
		}
		// hasAd records only whether the key exists; if "adstatus" is present but not an object,
		// getJSONObject throws and the exception leaves decode.
		cmd.setHasAd(jMsgBody.has("adstatus"));
		if (cmd.hasAd()) {
			JSONObject adStatus = jMsgBody.getJSONObject("adstatus");
			decodeAdStatus(cmd, adStatus);
		}
		return cmd;
	}


	private SyncMessage decodeVideoPlay(JSONObject jMsgBody) {
		return null;
	}

	private SyncMessage decodeVideoPause(JSONObject jMsgBody) {
		return null;
	}

	private SyncMessage decodeVideoSeek(JSONObject jMsgBody) {
		return null;
	}

	private SyncMessage decodeVideoStop(JSONObject jMsgBody) {
		return null;
	}

	private SyncMessage decodeVideoExit(JSONObject jMsgBody) {
		return null;
	}
	
	private SyncMessage decodeVideoMute(JSONObject jMsgBody) {
		return null;
	}
	
	private SyncMessage decodeVideoUnMute(JSONObject jMsgBody) {
		return null;
	}
	
	private SyncMessage decodeVideoVolumeUp(JSONObject jMsgBody) {
		return null;
	}
	
	private SyncMessage decodeVideoVolumeDown(JSONObject jMsgBody) {
		return null;
	}
	
	private SyncMessage decodeVideoCC(JSONObject jMsgBody) {
		return null;
	}

	//------------------------------------------------------------------
	// Helpers 
	//------------------------------------------------------------------

	private void decodeSyncCommand(SyncMessage cmd, JSONObject jCmd) throws JSONException {
		// Copies each command field only when present; "st" here is the command status, separate
		// from the video status that decodeVideoStatus reads from vstatus.st.
		if (jCmd.has("type")) {
			cmd.setType(jCmd.getString("type"));
		}
		if (jCmd.has("ns")) {
			cmd.setNamespace(jCmd.getString("ns"));
		}
		if (jCmd.has("name")) {
			cmd.setName(jCmd.getString("name"));
		}
		if (jCmd.has("param")) {
			cmd.setParam(jCmd.getString("param"));
		}
		if (jCmd.has("st")) {
			cmd.setStatus(jCmd.getString("st"));
		}
	}

	/**
	 * Shared by hello, olleh and status decoding through ISyncVideoStatus; setters run only for
	 * keys present.
	 */
	private void decodeVideoStatus(ISyncVideoStatus cmd, JSONObject jStatus) throws JSONException {
		if (jStatus.has("id")) {
			cmd.setGUID(jStatus.getString("id"));
		}
		if (jStatus.has("st")) {
			cmd.setVideoStatus(jStatus.getString("st"));
		}
		if (jStatus.has("du")) {
			cmd.setVideoDuration(jStatus.getLong("du"));
		}
		if (jStatus.has("po")) {
			long videoPosition = jStatus.getLong("po");
			cmd.setVideoPosition(videoPosition);
		}
		if (jStatus.has("vol")) {
			// has() is true for an explicit JSON null, so the isNull check keeps "vol": null away
			// from getInt, which would throw; the volume then stays unset.
			if (jStatus.isNull("vol")) {
				// Do nothing
			} else {
				cmd.setVolumeLevel(jStatus.getInt("vol"));
			}
		}
		if (jStatus.has("ccavailable")) {
			cmd.setClosedAvailable(jStatus.getBoolean("ccavailable"));
		}
		if (jStatus.has("ccenabled")) {
			cmd.setClosedCaptionsEnabled(jStatus.getBoolean("ccenabled"));
		}
		if (jStatus.has("caps")) {
			cmd.setCapabilities(jStatus.getInt("caps"));
		}
		if (jStatus.has("islive")) {
			cmd.setIsLive(jStatus.getBoolean("islive"));
		}
	}
	
	/**
	 * Reads id, st, du, po and qu from the adstatus object, each only when present; du and po are
	 * read as longs and qu as an int.
	 */
	private void decodeAdStatus(ISyncAdStatus cmd, JSONObject adStatus) throws JSONException {
		if (adStatus.has("id")) {
			cmd.setAdID(adStatus.getString("id"));
		}
		if (adStatus.has("st")) {
			cmd.setAdStatus(adStatus.getString("st"));
		}
		if (adStatus.has("du")) {
			cmd.setAdDuration(adStatus.getLong("du"));
		}
		if (adStatus.has("po")) {
			cmd.setAdPosition(adStatus.getLong("po"));
		}
		if (adStatus.has("qu")) {
			cmd.setAdQuartile(adStatus.getInt("qu"));
		}
	}
	
}
