/*
 * Holds one applet's UI and ad settings as plain mutable fields, each with a getter and setter
 * pair. The string fields start as empty strings and the counts start at zero, so a value the
 * parser never sets reads back as "" or 0 rather than null.
 */
package tv.belsario.config.api;

/**
 * Every setter stores its argument as given, with no check for null, format or range. A null
 * string or a negative count passed in is returned unchanged by the getter.
 */
public class AppletConfig {

    /**
     * Defines the applets look and feel
     */

    // Applet Name
    private String appletName = "";

    // Applet splash URL
    private String splashScreenURL = "";

    // Applet's primary color
    private String primaryColor= "";

    // Applet's secondary color
    private String secondaryColor= "";

    // Applet's tertiary color
    private String tertiaryColor= "";

    // Ad tag URL
    private String adTagURL= "";

    // Type of the ad tag URL
    private String adTagURLType= "";

    // Ad system type
    private String adSystemType= "";

    // Number of pre roll ads
    private int preRollAdCount = 0;

    //Number of mid roll ads
    private int midRollAdCount = 0;

    //Number of post roll ads
    private int postRollAdCount = 0;

    /**
     * Returns "" until a name is set; the parser only sets it when the response's uiInfo object
     * carries the name key.
     */
    public String getAppletName() {
        return appletName;
    }

    public void setAppletName(String appletName) {
        this.appletName = appletName;
    }

    public String getSplashScreenURL() {
        return splashScreenURL;
    }

    public void setSplashScreenURL(String splashScreenURL) {
        this.splashScreenURL = splashScreenURL;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public String getTertiaryColor() {
        return tertiaryColor;
    }

    public void setTertiaryColor(String tertiaryColor) {
        this.tertiaryColor = tertiaryColor;
    }

    /**
     * The tag URL, its type and the ad system type are set independently, so any of them can be
     * empty while the others are filled.
     */
    public String getAdTagURL() {
        return adTagURL;
    }

    public void setAdTagURL(String adTagURL) {
        this.adTagURL = adTagURL;
    }

    public String getAdTagURLType() {
        return adTagURLType;
    }

    public void setAdTagURLType(String adTagURLType) {
        this.adTagURLType = adTagURLType;
    }

    public String getAdSystemType() {
        return adSystemType;
    }

    public void setAdSystemType(String adSystemType) {
        this.adSystemType = adSystemType;
    }

    /**
     * The counts come from integer JSON values. A response that omits a count leaves the previous
     * value, which is 0 on a new instance.
     */
    public int getPreRollAdCount() {
        return preRollAdCount;
    }

    public void setPreRollAdCount(int preRollAdCount) {
        this.preRollAdCount = preRollAdCount;
    }

    public int getMidRollAdCount() {
        return midRollAdCount;
    }

    public void setMidRollAdCount(int midRollAdCount) {
        this.midRollAdCount = midRollAdCount;
    }

    public int getPostRollAdCount() {
        return postRollAdCount;
    }

    public void setPostRollAdCount(int postRollAdCount) {
        this.postRollAdCount = postRollAdCount;
    }
}
