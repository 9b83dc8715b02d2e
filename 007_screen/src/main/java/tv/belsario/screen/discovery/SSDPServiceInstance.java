package tv.belsario.screen.discovery;

// This class represents a TV Service (i.e. Roku, Netcast, etc.)
public class SSDPServiceInstance {

    public static final String LOG_TAG = "SSDPServiceInstance";
    public final static String UNKNOWN = "UNKNOWN";

    // Data from SSDPSocket
    public String mUSN;
    public String mXMLURL;
    public String mSearchTarget;
    public String mServer;
    public String mInternalIP;

    // Data from SSDPXMLParser
    public String mServiceXML;
    public String mControlURL;

    public boolean mIsDIALService;
    public String mDeviceServiceType;

    public String mFriendlyName;
    public String mManufacturer;
    public String mModelName;
    public String mModelNumber;
    public String mModelDescription;
    public String mDeviceID;
    public String mSerialNumber;


    /**
     * searchTarget must not be null. The XML fields stay UNKNOWN until SSDPXMLParser fills them.
     */
    public SSDPServiceInstance(String searchTarget, String IP, String server, String usn, String url) {
        mIsDIALService = searchTarget.equalsIgnoreCase(SSDPSocket.SEARCH_TARGET_DIAL);

        // From SSDP Socket
        mInternalIP = IP;
        mSearchTarget = searchTarget;
        mServer = server;
        mUSN = usn;
        mXMLURL = url;

        // From XML Parser
        mServiceXML = UNKNOWN;
        mControlURL = UNKNOWN;
        mFriendlyName = UNKNOWN;
        mSerialNumber = UNKNOWN;
        mDeviceID = UNKNOWN;
        mDeviceServiceType = UNKNOWN;
        mModelName = UNKNOWN;
        mModelNumber = UNKNOWN;
        mModelDescription = UNKNOWN;
        mManufacturer = UNKNOWN;
    }

    /**
     * Leaves the IP null; every other field is UNKNOWN.
     */
    public SSDPServiceInstance() {
        this(UNKNOWN, null, UNKNOWN, UNKNOWN, UNKNOWN);
    }

    public SSDPServiceInstance(final SSDPServiceInstance copy) {
        update(copy);
    }

    public void update(final SSDPServiceInstance copy) {
        mIsDIALService = copy.mIsDIALService;

        // From SSDP Socket
        mInternalIP = copy.mInternalIP;
        mSearchTarget = copy.mSearchTarget;
        mServer = copy.mServer;
        mUSN = copy.mUSN;
        mXMLURL = copy.mXMLURL;

        // From XML Parser
        mServiceXML = copy.mServiceXML;
        mControlURL = copy.mControlURL;
        mFriendlyName = copy.mFriendlyName;
        mSerialNumber = copy.mSerialNumber;
        mDeviceID = copy.mDeviceID;
        mDeviceServiceType = copy.mDeviceServiceType;
        mModelName = copy.mModelName;
        mModelNumber = copy.mModelNumber;
        mModelDescription = copy.mModelDescription;
        mManufacturer = copy.mManufacturer;

    }

    /**
     * Index 29 counts from the start of the whole USN, including the 5-character "uuid:". With a
     * 32-character id the USN is 37 long, and the result is "uuid:" plus the id's last 8
     * characters and any suffix. Both samples below have ids under 32 characters (22 and 27) and
     * return NONE.
     */
    public String getShortUSN() {
        // we assume USN is in the following format
        // Version 1:
        // uuid:OzeLna-NBeRYl8ZMY7vZwA
        //
        // Version 2
        // uuid:5w6JWCdNNb4nttx0uDUiJj5dRGV:dial::urn:dial-multiscreen-org:service:dial:1
        // uuid:5w6JWCdNNb4nttx0uDUiJj5dRGV:dial::urn:netflix-com:service:plexmp:1
        //

        String[] tokens = mUSN.split(":");
        // The length test guarantees at least 37 characters, so substring(29) stays in range. mUSN
        // must not be null.
        if ((tokens.length >= 2) && (tokens[1].length() >= 32)) {
            // keep the tail of the USN from index 29 on
            return "uuid:" + mUSN.substring(29, mUSN.length());
        } else {
            return "NONE";
        }

    }

    /**
     * Same rule as getShortUSN with a different prefix; a 32-character id again keeps only its
     * last 8 characters.
     */
    public String getMetricsUSN() {
        // we assume USN is in the following format
        // Version 1:
        // uuid:OzeLna-NBeRYl8ZMY7vZwA
        //
        // Version 2
        // uuid:5w6JWCdNNb4nttx0uDUiJj5dRGV:dial::urn:dial-multiscreen-org:service:dial:1
        // uuid:5w6JWCdNNb4nttx0uDUiJj5dRGV:dial::urn:netflix-com:service:plexmp:1
        //

        String[] tokens = mUSN.split(":");
        if ((tokens.length >= 2) && (tokens[1].length() >= 32)) {
            // keep the tail of the USN from index 29 on
            return "firetv:" + mUSN.substring(29, mUSN.length());
        } else {
            return "NONE";
        }

    }



}
