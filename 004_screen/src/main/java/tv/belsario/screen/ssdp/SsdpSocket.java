package tv.belsario.screen.ssdp;

import android.net.Uri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Scanner;

import tv.belsario.utils.Logger;

/**
 * SSDP socket related operations.
 */

public class SsdpSocket {

    /**
     * TAG is used by the parsing, send and close paths; LOG_TAG is used only by the two receive
     * methods.
     */
    public static final String TAG = "e";
    private static final String LOG_TAG = "BelsarioSSDPSocket";

    public static final String MULTICAST_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;

    /**
     * System properties that send the search to another address and port instead, e.g. a DIAL
     * service on this machine. While the address is set, the search goes out by unicast only and
     * no multicast socket is opened, and the address counts as this device's own (SsdpIdManager).
     * Both are absent by default.
     */
    public static final String ADDRESS_PROPERTY = "tv.belsario.ssdp.address";
    public static final String PORT_PROPERTY = "tv.belsario.ssdp.port";

    /**
     * The methods shown here do not read this value.
     */
    public static final int MAX_RESPONSES = 20;

    // Define search targets for search query

    /** Wildcard to search for all device types */
    public static final String ST_ALL = "ssdp:all";
    /** Match root UPnP devices */
    public static final String ST_ROOT_DEVICE = "upnp:rootdevice";
    /** WebOS second screen service */
    public static final String ST_WEBOS = "urn:lge-com:service:webos-second-screen:1";
    /** UDAP root service */
    public static final String ST_UDAP = "udap:rootservice";
    /** DIAL service */
    public static final String ST_DIAL = "urn:dial-multiscreen-org:service:dial:1";
    /** Roku ECP */
    public static final String ST_ROKU = "roku:ecp";
    /** Sony IRCC service */
    public static final String ST_SONY_IRCC = "urn:schemas-sony-com:service:IRCC:1";

    /**
     * Accepted by isSupportedSearchTarget, unlike the Sony IRCC target above.
     */
    public static final String ST_SONY_SCALAR = "urn:schemas-sony-com:service:ScalarWebAPI:1";


    /**
     * Of these four UPnP targets, only ST_MEDIA_RENDERER passes isSupportedSearchTarget. Messages
     * for the other three make parseMessage return null.
     */
    public static final String ST_AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String ST_MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String ST_CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    public static final String ST_RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    public static final String NOTIFY_FIRST_LINE = "NOTIFY * HTTP/1.1";
    public static final String M_SEARCH_FIRST_LINE = "M-SEARCH * HTTP/1.1";
    public static final String RESPONSE_FIRST_LINE = "HTTP/1.1 200 OK";
    public static final String CRLF = "\r\n";

    public static final String NTS_ALIVE = "ssdp:alive";
    public static final String NTS_BYEBYE = "ssdp:byebye";
    public static final String NTS_UPDATE = "ssdp:update";

    public static final String HEADER_ST = "ST";
    public static final String HEADER_NT = "NT";
    public static final String HEADER_NTS = "NTS";
    public static final String HEADER_LOCATION = "LOCATION";
    public static final String HEADER_SERVER = "SERVER";
    public static final String HEADER_USN = "USN";
    public static final String HEADER_APPLICATION_URL = "Application-URL";
    public static final String HEADER_CACHE_CONTROL = "CACHE-CONTROL";

    private boolean initialized = false;

    private DatagramSocket unicastSocket;
    private MulticastSocket multicastSocket;
    private InetAddress multicastAddress;

    /**
     * Build a SSDPServiceInstance object from SSDP packet string.
     *
     * @param packet the received SSDP message
     * @return the service instance, or null if the message is ignored or its search target is unsupported
     */
    private SsdpServiceInstance parseMessage(String packet) {
        // "NONE" defaults keep every field non-null when a header is missing. Without LOCATION,
        // Uri.parse("NONE") has no host, so ip is null.
        String location = "NONE",
                st = "NONE",
                nts = "NONE",
                server = "NONE",
                usn = "NONE";

        // trim() drops leading blank lines and the trailing CRLF pair, so the first nextLine() is
        // the start line. Scanner also strips the "\r" of each CRLF.
        Scanner scanner = new Scanner(packet.trim());

        // The first line tells the message type; the remaining lines are headers
        if (!scanner.hasNextLine()) {
            return null;
        }
        String firstLine = scanner.nextLine();

        // M-SEARCH queries heard on the group are dropped, including ones this host sends.
        if (firstLine.startsWith("M-SEARCH")) {
            Logger.v(TAG, "Received M-SEARCH message - ignoring.");
            return null;
        }

        // Only logged. Everything except M-SEARCH, such as NOTIFY or a search reply, is parsed the
        // same way.
        if (firstLine.equalsIgnoreCase(NOTIFY_FIRST_LINE)) {
            Logger.v(TAG, "Received multicast NOTIFY");
        }

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            int index = line.indexOf(':');
            if (index < 0) {
                continue;
            }
            // The key is not trimmed, so a space before the colon makes it match no header.
            String key = line.substring(0, index);
            String value = line.substring(index + 1).trim();

            // A repeated header overwrites the earlier one. ST and NT share st, so whichever comes
            // last wins.
            if (key.equalsIgnoreCase(HEADER_LOCATION)) {
                location = value;
            } else if (key.equalsIgnoreCase(HEADER_ST) || key.equalsIgnoreCase(HEADER_NT)) {
                //some service will return NT header instead of ST header
                st = value;
            } else if (key.equalsIgnoreCase(HEADER_NTS)) {
                nts = value;
            } else if (key.equalsIgnoreCase(HEADER_SERVER)) {
                server = value;
            } else if (key.equalsIgnoreCase(HEADER_USN)) {
                usn = value;
            }

        }

        // Get the IP address

        String ip = Uri.parse(location).getHost();

        Logger.v(TAG, "==========SSDP multicast message========");
        Logger.v(TAG, "firstLine:" + firstLine);
        Logger.v(TAG, "location:" + location);
        Logger.v(TAG, "st:" + st);
        Logger.v(TAG, "nts:" + nts);
        Logger.v(TAG, "usn:" + usn);
        Logger.v(TAG, "server:" + server);
        Logger.v(TAG, "ip:" + (ip == null?"null":ip));
        Logger.v(TAG, "=======================================");

        // Return null if the search target is not supported

        if (!isSupportedSearchTarget(st)) {
            return null;
        }

        return new SsdpServiceInstance(st, ip, server, usn, location);
    }

    /**
     * Build M-SEARCH message for the given search target.
     *
     * @return search message
     */
    public static String buildSearchMessage(String searchTarget) {
        // Builds the start line, HOST, MAN, MX and ST lines, each ending in CRLF, then a blank
        // line that ends the message. MX: 3 lets responders spread their replies over up to 3
        // seconds.
        StringBuilder msg = new StringBuilder();
        msg.append(M_SEARCH_FIRST_LINE + CRLF);
        msg.append("HOST: " + MULTICAST_ADDRESS + ":" + SSDP_PORT + CRLF);
        msg.append("MAN: \"ssdp:discover\"" + CRLF);
        msg.append("MX: 3" + CRLF);
        msg.append("ST: " + searchTarget + CRLF);
        msg.append(CRLF);
        return msg.toString();
    }

    private boolean isSupportedSearchTarget(String st) {
        // Exact, case-sensitive comparison. st is never null here because of the "NONE" default.
        return st.equals(ST_DIAL)
                || st.equals(ST_ROKU)
                || st.equals(ST_WEBOS)
                || st.equals(ST_MEDIA_RENDERER)
                || st.equals(ST_SONY_SCALAR)
                ;
    }

    /**
     * Opens and initialized sockets
     */
    public void openSockets() throws IOException {
        // The unicast socket binds an ephemeral port, and replies to an M-SEARCH sent from it come
        // back to that port. The multicast socket binds 1900 and joins the group to hear
        // announcements.
        try {
            unicastSocket = new DatagramSocket();
            unicastSocket.setReuseAddress(true);
            multicastAddress = InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, MULTICAST_ADDRESS));
            if (System.getProperty(ADDRESS_PROPERTY) == null) {
                multicastSocket = new MulticastSocket(SSDP_PORT);
                multicastSocket.setReuseAddress(true);
                multicastSocket.joinGroup(multicastAddress);
                multicastSocket.setBroadcast(true);
            }
            // Set only after every step succeeds, so a failed open is attempted again on the next
            // send or receive.
            initialized = true;
        }
        catch(SocketException ex) {
            Logger.w(TAG, "Could not create SSDP client socket. " + ex.toString());
            closeSockets();
            // Only SocketException is logged; other IOExceptions, such as from joinGroup,
            // propagate unlogged.
            throw ex;
        }
        catch(IOException ex) {
            closeSockets();
            throw ex;
        }
    }

    /**
     * Sends multicast M-SEARCH packet.
     */
    public void sendSearch(String searchTarget) throws IOException {

        // Sockets are opened lazily on first use.
        if(!initialized) {
            openSockets();
        }
        try {

            String mSearch = buildSearchMessage(searchTarget);

            Logger.v(TAG, "Sending search message =" + mSearch);

            // Uses the platform default charset; the message is plain ASCII.
            byte[] buf = mSearch.getBytes();
            //Prepare a packet with destination IP as multicast IP , port as 1900 (SSDP), unless the properties set others.

            DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length,multicastAddress,Integer.getInteger(PORT_PROPERTY, SSDP_PORT));

            //send this packet over the unicast socket

            unicastSocket.send(datagramPacket);

        } catch (IOException e) {
            Logger.w(TAG, "Could not send SSDP request " + e.toString());
            throw e;
        }

    }

    /**
     * Waits for a unicast response, such as a reply to a search.
     *
     * @return the parsed service instance, or null if it is ignored
     */
    public SsdpServiceInstance receiveUnicast() throws IOException {

        if(!initialized) {
            openSockets();
        }

        // Datagrams longer than 4096 bytes are truncated to the buffer.
        byte[] buf = new byte[4096];
        final DatagramPacket packet = new DatagramPacket(buf, buf.length);
        // No timeout is set here, so receive blocks until a datagram arrives.
        Logger.v(LOG_TAG, "Waiting for unicast SSDP response");
        //Receive the packet from the unicast socket
        unicastSocket.receive(packet);
        Logger.v(LOG_TAG, "Received unicast SSDP response");
        // Only getLength() bytes are decoded, not the whole buffer.
        String message = new String(packet.getData(), 0, packet.getLength());
        return parseMessage(message);
    }

    /**
     * Waits for a multicast message. This could be
     * a notify message or a search message.
     *
     * @return the parsed service instance, or null if it is ignored
     */
    public SsdpServiceInstance receiveMulticast() throws IOException {

        if(!initialized) {
            openSockets();
        }

        // Same 4096-byte limit as the unicast receive; this call also blocks without a timeout.
        byte[] buffer = new byte[4096];
        //prepare Packet
        final DatagramPacket packet = new DatagramPacket(buffer,buffer.length);

        Logger.v(LOG_TAG, "Waiting for multicast SSDP response");
        //Receive the packet from Socket connected with MulticastGroup
        multicastSocket.receive(packet);
        Logger.v(LOG_TAG, "Received multicast SSDP response");
        String message = new String(packet.getData(), 0, packet.getLength());

        return parseMessage(message);
    }

    /**
     * Closes sockets
     */
    public void closeSockets() {
        // If the unicast socket was never created, the multicast socket is left untouched.
        if (unicastSocket == null) {
            return;
        } else {
            unicastSocket.close();
            if (multicastSocket == null) {
                return;
            } else {
                try {
                    // A leaveGroup failure is only logged; the socket is still closed below.
                    multicastSocket.leaveGroup(multicastAddress);
                } catch (IOException e) {
                    Logger.w(TAG, "IOException " + e.toString());
                }
                multicastSocket.close();
            }
        }
    }
}
