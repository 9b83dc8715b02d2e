/*
 * Holds one media track's fixed id and type plus optional descriptive fields, all filled through
 * the nested Builder. The Builder creates the instance at once and writes its private fields
 * directly, and build hands out that same instance.
 */
package tv.belsario.sync.message;

import java.util.Locale;

import org.json.JSONObject;

/**
 * One media track of a video (text, audio or video, by type), built with its Builder.
 */
public class VideoTrackInfo {

	/**
	 * Set only by the constructor; the other fields stay null or 0 unless the Builder sets them.
	 */
	private final long id;
	private final int type;
	private String contentId;
	private String contentType;
	private String language;
	private String name;
	private int subtype;
	private JSONObject customData;

	/**
	 * Private, so code outside this class can get an instance only through Builder.
	 */
	private VideoTrackInfo(long id, int type) {
		this.id = id;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Language code, for example "en"; null when none was set.
	 */
	public String getLanguage() {
		return language;
	}

	public String getName() {
		return name;
	}

	public int getSubtype() {
		return subtype;
	}

	public JSONObject getCustomData() {
		return customData;
	}

	@Override
	public String toString() {
		// Fields that were never set print as "null", e.g. id 3, type 1, language "en" and no name
		// give "Track(3 type=1 en null)".
		return String.format(Locale.US, "Track(%d type=%d %s %s)", id, type, language, name);
	}

	public static class Builder {

		private final VideoTrackInfo track;

		public Builder(long id, int type) {
			track = new VideoTrackInfo(id, type);
		}

		public Builder setContentId(String contentId) {
			track.contentId = contentId;
			return this;
		}

		public Builder setContentType(String contentType) {
			track.contentType = contentType;
			return this;
		}

		public Builder setLanguage(String language) {
			track.language = language;
			return this;
		}

		/**
		 * Stores the locale's language code, for example "en".
		 */
		public Builder setLanguage(Locale locale) {
			// A locale of English in the US gives "en", without the country part.
			track.language = locale.getLanguage();
			return this;
		}

		public Builder setName(String name) {
			track.name = name;
			return this;
		}

		public Builder setSubtype(int subtype) {
			track.subtype = subtype;
			return this;
		}

		public Builder setCustomData(JSONObject customData) {
			track.customData = customData;
			return this;
		}

		/**
		 * Returns the object the Builder keeps writing to, so setters called after build change
		 * the built track, and every build call returns the same instance.
		 */
		public VideoTrackInfo build() {
			return track;
		}
	}
}
