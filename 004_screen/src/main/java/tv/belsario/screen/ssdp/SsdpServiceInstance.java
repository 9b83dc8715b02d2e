/*
 * Holds one SSDP discovery response together with the fields read from its device description, all
 * as public mutable fields. The main constructor sets controlUrl and every description field to
 * DEFAULT_VALUE and derives isDialService from the search target. The copy constructor and
 * copyFrom overwrite all sixteen fields from another instance. getUuid and getFireTvId build IDs
 * from a slice of the usn, and toString gives the multi-line dump used in logs.
 */
package tv.belsario.screen.ssdp;

import androidx.annotation.NonNull;

public class SsdpServiceInstance {

    public static final String TAG = "SSDPServiceInstance";

    /**
     * Marks a field not yet filled; ServiceInfoLoader's incomplete-DIAL check compares against it.
     */
    public static final String DEFAULT_VALUE = "UNKNOWN";

    // Basic attributes from discovery response
    public String searchTarget;
    /**
     * Computed once in the constructor; a later change to searchTarget does not update it.
     */
    public boolean isDialService;
    public String internalIp;
    public String usn;
    public String xmlUrl;
    public String server;
    public String controlUrl;

    // Additional attributes from the device service description
    public String serviceXml;
    public String deviceServiceType;
    public String manufacturer;
    public String modelName;
    public String modelNumber;
    public String modelDescription;
    public String friendlyName;
    public String serialNumber;
    public String deviceId;

    public SsdpServiceInstance() {
        // searchTarget, server, usn and xmlUrl get the default and internalIp is null, so
        // isDialService is false.
        this(DEFAULT_VALUE, null, DEFAULT_VALUE, DEFAULT_VALUE, DEFAULT_VALUE);
    }

    public SsdpServiceInstance(String searchTarget, String internalIp, String server, String usn, String xmlUrl) {
        // searchTarget must not be null, since equalsIgnoreCase is called on it.
        this.isDialService = searchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1");
        this.internalIp = internalIp;
        this.searchTarget = searchTarget;
        this.server = server;
        this.usn = usn;
        this.xmlUrl = xmlUrl;

        this.serviceXml = DEFAULT_VALUE;
        this.controlUrl = DEFAULT_VALUE;
        this.friendlyName = DEFAULT_VALUE;
        this.serialNumber = DEFAULT_VALUE;
        this.deviceId = DEFAULT_VALUE;
        this.deviceServiceType = DEFAULT_VALUE;
        this.modelName = DEFAULT_VALUE;
        this.modelNumber = DEFAULT_VALUE;
        this.modelDescription = DEFAULT_VALUE;
        this.manufacturer = DEFAULT_VALUE;
    }

    public SsdpServiceInstance(SsdpServiceInstance other) {
        // References are copied field by field, so other must not be null.
        copyFrom(other);
    }

    public void copyFrom(SsdpServiceInstance other) {
        this.isDialService = other.isDialService;
        this.internalIp = other.internalIp;
        this.searchTarget = other.searchTarget;
        this.server = other.server;
        this.usn = other.usn;
        this.xmlUrl = other.xmlUrl;

        this.serviceXml = other.serviceXml;
        this.controlUrl = other.controlUrl;
        this.friendlyName = other.friendlyName;
        this.serialNumber = other.serialNumber;
        this.deviceId = other.deviceId;
        this.deviceServiceType = other.deviceServiceType;
        this.modelName = other.modelName;
        this.modelNumber = other.modelNumber;
        this.modelDescription = other.modelDescription;
        this.manufacturer = other.manufacturer;
    }

    public String getUuid() {
        String uuid;
        // Trace: a usn of "x:" followed by 40 characters has a second token of length 40, passes
        // the check, and, being 42 long, yields "uuid:" plus its last 13 characters from index 29.
        // A usn with no colon, or with a second token under 32 characters, gives "NONE".
        String[] tokens = usn.split(":");
        if (tokens.length < 2 || tokens[1].length() < 32) {
            return "NONE";
        }

        // Passing the check means the usn holds a first token, a colon and at least 32 more
        // characters, so it is at least 33 long and index 29 is in range.
        uuid = "uuid:" + usn.substring(29, usn.length());

        return uuid;
    }

    /**
     * Same check and slice as getUuid, with a different prefix.
     */
    public String getFireTvId() {
        String uuid;
        String[] tokens = usn.split(":");
        if (tokens.length < 2 || tokens[1].length() < 32) {
            return "NONE";
        }

        uuid = "firetv:" + usn.substring(29, usn.length());

        return uuid;
    }

    @NonNull
    @Override
    public String toString() {

        // Puts each field on its own tab-indented line between braces; null fields print as null.
        return "{" + "\n" +
                (
                        "\t" + "mSearchTarget = '" + searchTarget + "'" + "\n" +
                                "\t" + "mUSN = '" + usn + "'" + "\n" +
                                "\t" + "mXMLURL = '" + xmlUrl + "'" + "\n" +
                                "\t" + "mServer='" + server + "'" + "\n" +
                                "\t" + "mInternalIP='" + internalIp + "'" + "\n" +
                                "\t" + "mControlURL='" + controlUrl + "'" + "\n" +
                                "\t" + "mServiceXML='" + serviceXml + "'" + "\n" +
                                "\t" + "mIsDIALService=" + isDialService + "\n" +
                                "\t" + "mDeviceServiceType='" + deviceServiceType + "'" + "\n" +
                                "\t" + "mManufacturer='" + manufacturer + "'" + "\n" +
                                "\t" + "mModelName='" + modelName + "'" + "\n" +
                                "\t" + "mModelNumber='" + modelNumber + "'" + "\n" +
                                "\t" + "mModelDescription='" + modelDescription + "'" + "\n" +
                                "\t" + "mFriendlyName='" + friendlyName + "'" + "\n" +
                                "\t" + "mDeviceID='" + deviceId + "'" + "\n" +
                                "\t" + "mSerialNumber='" + serialNumber + "'" + "\n"
                ) +
                '}';


    }
}
