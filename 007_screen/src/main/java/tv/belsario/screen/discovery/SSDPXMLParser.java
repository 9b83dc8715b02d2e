package tv.belsario.screen.discovery;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Parses ssdp service xml url and set properties of SSDPServiceInstance using metadata from service xml
public class SSDPXMLParser extends DefaultHandler {

    /**
     * SAX handler that writes device description fields straight into the instance passed to the
     * constructor.
     */
    public static final String LOG_TAG = "SSDPXMLParser";
    private SSDPServiceInstance mServiceInstance;

    // Parsing related variables
    boolean mInDeviceNode = false;
    private int mDeviceDepth = 0;
    private final StringBuilder mText = new StringBuilder();
    private String mLastTagName = null;
    private String mProductCap;
    private String mSonyDIALEX_DeviceID;
    private String mSonyDIALEX_DeviceType;

    public SSDPXMLParser(SSDPServiceInstance ssdpService) {
        mServiceInstance = ssdpService;

        mSonyDIALEX_DeviceID = SSDPServiceInstance.UNKNOWN;
        mSonyDIALEX_DeviceType = SSDPServiceInstance.UNKNOWN;
        mProductCap = SSDPServiceInstance.UNKNOWN;
    }

    public SSDPServiceInstance getServiceInstance() {
        return mServiceInstance;
    }


    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    /**
     * Uses localName, which SAX leaves empty without namespace processing; then no tag matches and
     * nothing is filled. Only the root device element opens the device scope; embedded device
     * elements do not overwrite its fields.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // try to get first element tag
        mLastTagName = localName;
        mText.setLength(0);

        if (mLastTagName.equalsIgnoreCase("device")) {
            mDeviceDepth++;
            mInDeviceNode = (mDeviceDepth == 1);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase("device")) {
            mDeviceDepth--;
            mInDeviceNode = (mDeviceDepth == 1);
        }

        // Clearing the tag keeps whitespace between elements from overwriting the last field read.
        mLastTagName = null;
    }

    /**
     * SAX may split one text node across several calls. The pieces are collected and the field
     * holds the whole text read so far. Root device text after a nested device closes is still read.
     */
    @Override
    public void characters(char ch[], int start, int length) throws SAXException {

        if (!mInDeviceNode || (null == mLastTagName)) {
            return;
        }

        String value = mText.append(ch, start, length).toString();
        if (mLastTagName.equalsIgnoreCase("deviceType")) {
            mServiceInstance.mDeviceServiceType = value;
        } else if (mLastTagName.equalsIgnoreCase("manufacturer")) {
            mServiceInstance.mManufacturer = value;
        } else if (mLastTagName.equalsIgnoreCase("modelName")) {
            mServiceInstance.mModelName = value;
        } else if (mLastTagName.equalsIgnoreCase("modelNumber")) {
            mServiceInstance.mModelNumber = value;
        } else if (mLastTagName.equalsIgnoreCase("modelDescription")) {
            mServiceInstance.mModelDescription = value;
        } else if (mLastTagName.equalsIgnoreCase("friendlyName")) {
            mServiceInstance.mFriendlyName = value;
        } else if (mLastTagName.equalsIgnoreCase("UDN")) {
            mServiceInstance.mDeviceID = value;
        } else if (mLastTagName.equalsIgnoreCase("serialNumber")) {
            mServiceInstance.mSerialNumber = value;
        } else if (mLastTagName.equalsIgnoreCase("ProductCap")) {
            mProductCap = value;
        } else if (mLastTagName.equalsIgnoreCase("X_DIALEX_DeviceID")) {
            mSonyDIALEX_DeviceID = value;
        } else if (mLastTagName.equalsIgnoreCase("X_DIALEX_DeviceType")) {
            mSonyDIALEX_DeviceType = value;
        }

    }


}
