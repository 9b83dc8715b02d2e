/*
 * Fills the given SsdpServiceInstance from a UPnP device description as a SAX parser walks it.
 * startElement and endElement track which element is open and how deeply <device> elements nest.
 * characters copies the text of known elements, such as friendlyName or UDN, onto the device, but
 * only inside the root device. Element names are matched case-insensitively.
 */
package tv.belsario.screen.ssdp;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ServiceDescriptionHandler extends DefaultHandler {

    public static final String TAG = "SSDPXMLParser";

    // ===========================================================
    // Fields
    // ===========================================================

    private SsdpServiceInstance device;

    /**
     * True only inside the root <device>, outside any nested device, so nested values never
     * overwrite the root's and root fields after a nested device are still read.
     */
    boolean insideDevice = false;

    /**
     * Number of <device> elements now open; 1 means only the root device is open.
     */
    private int deviceDepth = 0;

    /**
     * Local name of the open element. It is null between a closing tag and the next opening tag,
     * so whitespace after a closing tag is never stored.
     */
    private String currentElement = null;

    /**
     * Text of the open element so far, because SAX may split one element's text over several
     * characters calls.
     */
    private final StringBuilder currentText = new StringBuilder();

    private String dialDeviceId, dialDeviceType;

    private String productCap;

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public SsdpServiceInstance getDevice() {
        return device;
    }

    // ===========================================================
    // Constructor
    // ===========================================================

    /** The Handler for SAX Events. */
    public ServiceDescriptionHandler(SsdpServiceInstance device) {
        this.device = device;
        // These stay "UNKNOWN" when the description has no such element.
        dialDeviceId = "UNKNOWN";
        dialDeviceType = "UNKNOWN";
        productCap = "UNKNOWN";
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public void startDocument() {

    }

    @Override
    public void endDocument() {

    }

    /** Gets be called on opening tags like: <tag> Can provide attribute(s), when xml was like: <tag
     * attribute="attributeValue">*/
    @Override
    public void startElement(String namespaceURI, String localName, String qName,
                             Attributes attributes) {
        currentElement = localName;
        // Cleared so that text from the previous element is not carried into this one.
        currentText.setLength(0);

        if (localName.equalsIgnoreCase("device")) {
            deviceDepth++;
            // The root <device> gives depth 1 and true; a device nested under it gives depth 2 and
            // false.
            insideDevice = (deviceDepth == 1);
        }
    }

    /** Gets be called on closing tags like: </tag> */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {

        if (localName.equalsIgnoreCase("device")) {
            deviceDepth--;
            // Closing a nested device returns to depth 1 and true; closing the root gives depth 0
            // and false.
            insideDevice = (deviceDepth == 1);
        }

        currentElement = null;
    }

    /** Gets be called on the following structure: <tag>characters</tag> */
    @Override
    public void characters(char[] ch, int start, int length) {

        if (!insideDevice || currentElement == null)
            return;

        // For "Test TV" delivered as "Test " and then "TV", the first call stores "Test " and the
        // second overwrites it with "Test TV".
        currentText.append(ch, start, length);
        String chars = currentText.toString();

        if (currentElement.equalsIgnoreCase("deviceType")) {

            device.deviceServiceType = chars;

        } else if (currentElement.equalsIgnoreCase("manufacturer")) {
            device.manufacturer = chars;
        } else if (currentElement.equalsIgnoreCase("modelName")) {
            device.modelName = chars;
        } else if (currentElement.equalsIgnoreCase("modelNumber")) {
            device.modelNumber = chars;
        } else if (currentElement.equalsIgnoreCase("modelDescription")) {
            device.modelDescription = chars;
        } else if (currentElement.equalsIgnoreCase("friendlyName")) {
            device.friendlyName = chars;
        } else if (currentElement.equalsIgnoreCase("UDN")) {
            device.deviceId = chars;
        } else if (currentElement.equalsIgnoreCase("serialNumber")) {
            device.serialNumber = chars;
        } else if (currentElement.equalsIgnoreCase("ProductCap")) {
            // These three values go into this handler's fields, not onto the device.
            productCap = chars;
        } else if (currentElement.equalsIgnoreCase("X_DIALEX_DeviceID")) {
            dialDeviceId = chars;
        } else if (currentElement.equalsIgnoreCase("X_DIALEX_DeviceType")) {
            dialDeviceType = chars;
        }

    }

}
