/*
 * Wraps the two UDP sockets that SSDP discovery uses. A DatagramSocket on a system-chosen port
 * multicasts M-SEARCH requests and receives the unicast replies sent back to that port. A
 * MulticastSocket bound to the SSDP port joins the group to hear NOTIFY announcements. send and
 * both receive methods run init first if it has not succeeded. Each received datagram is decoded
 * as text and its headers are turned into a new SSDPServiceInstance. A message that is empty, is
 * an M-SEARCH, or carries an unsupported target gives null instead.
 */
package tv.belsario.screen.discovery;

import android.net.Uri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Scanner;

import tv.belsario.utils.Logger;

// Responsible for sending SSDP Request and parsing responses
public class SSDPSocket {

    public static final String LOG_TAG = SSDPSocket.class.getSimpleName();
    private static final String SSDP_SOCK_LOG_TAG = "BelsarioSSDPSocket";

    // Constants
    public static final String SSDP_ADDR = "239.255.255.250";
    /**
     * Standard SSDP port: the multicast socket binds it, and requests are sent to the group
     * address at this port.
     */
    public static final int SSDP_PORT = 1900;

    public static final int MAX_SEARCH_TARGETS = 20;
    /**
     * Search target strings. Only the five listed in isValidSearchTarget produce an instance, so
     * replies for the others, such as ssdp:all, are dropped in processData.
     */
    public static final String SEARCH_TARGET_ALL = "ssdp:all";
    public static final String SEARCH_TARGET_ROOT_DEVICE = "upnp:rootdevice";
    public static final String SEARCH_TARGET_LG_WEB_OS = "urn:lge-com:service:webos-second-screen:1";
    public static final String SEARCH_TARGET_LG_UDAP = "udap:rootservice";
    public static final String SEARCH_TARGET_DIAL = "urn:dial-multiscreen-org:service:dial:1";
    public static final String SEARCH_TARGET_ECP = "roku:ecp";

    public static final String SEARCH_TARGET_SONY_IRCC = "urn:schemas-sony-com:service:IRCC:1";
    public static final String SEARCH_TARGET_SONY_SCALAR_WEB_API = "urn:schemas-sony-com:service:ScalarWebAPI:1";

    public static final String SEARCH_TARGET_AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String SEARCH_TARGET_MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String SEARCH_TARGET_CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    public static final String SEARCH_TARGET_RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    /**
     * Start lines. processData drops messages beginning with M-SEARCH and compares against
     * SL_NOTIFY only for logging.
     */
    public static final String SL_NOTIFY = "NOTIFY * HTTP/1.1";
    public static final String SL_MSEARCH = "M-SEARCH * HTTP/1.1";
    public static final String SL_OK = "HTTP/1.1 200 OK";

    /**
     * SSDP messages are HTTP-style text over UDP, so lines end in CRLF and a message ends with an
     * empty line.
     */
    public static final String NEWLINE = "\r\n";
    public static final String ALIVE = "ssdp:alive";
    public static final String BYEBYE = "ssdp:byebye";
    public static final String UPDATE = "ssdp:update";

    /**
     * Header names, matched case-insensitively against the text before the first colon of each
     * line.
     */
    public static final String HEADER_ST = "ST";
    public static final String HEADER_NT = "NT";
    public static final String HEADER_NTS = "NTS";
    public static final String HEADER_LOCATION = "LOCATION";
    public static final String HEADER_SERVER = "SERVER";
    public static final String HEADER_USN = "USN";
    public static final String HEADER_APPLICATION_URL = "Application-URL";
    public static final String CACHE_CONTROL = "CACHE-CONTROL";

    // Variables
    private DatagramSocket mDatagramSocket;

    /**
     * Joined to the group in init, so it receives all traffic sent to the group on the SSDP port,
     * including other clients' M-SEARCH requests.
     */
    private MulticastSocket mMulticastSocket;
    private InetAddress mMulticastSSDPAddress;

    /**
     * Set only after every step of init succeeds; send and the receive methods check it to decide
     * whether to run init again.
     */
    private boolean mInitialized = false;


    public void init() throws IOException {

        try {

            // Bound to a system-chosen port. Replies to M-SEARCH come back unicast to this port,
            // which unicastRecv reads.
            mDatagramSocket = new DatagramSocket();
            mDatagramSocket.setReuseAddress(true);

            // setup multicast socket
            mMulticastSSDPAddress = InetAddress.getByName(SSDP_ADDR);
            mMulticastSocket = new MulticastSocket(SSDP_PORT);
            mMulticastSocket.setReuseAddress(true);
            // Joining the group is what makes NOTIFY announcements reach this socket.
            mMulticastSocket.joinGroup(mMulticastSSDPAddress);
            mMulticastSocket.setBroadcast(true);

            mInitialized = true;

        } catch (SocketException e) {
            // Only SocketException is logged here. Other IOExceptions, such as an unknown host
            // from getByName, propagate without logging, and both kinds still pass through the
            // finally block.
            Logger.w(LOG_TAG, "Could not create SSDP client socket. " + e.toString());
            throw e;
        } finally {
            // On any failure the partly built sockets are closed so their ports are released; the
            // exception keeps propagating.
            if (!mInitialized) {
                close();
            }
        }

    }

    public void send(String searchTarget) throws IOException {

        if (!mInitialized) {
            init();
        }

        try {
            String searchMessage = getSearchMessage(searchTarget);

            Logger.v(LOG_TAG, "Sending search message =" + searchMessage);

            // The whole request fits in one datagram. It goes to the group address at port 1900,
            // and matching devices reply to this socket's own port.
            byte[] buf = searchMessage.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, mMulticastSSDPAddress, SSDP_PORT);
            mDatagramSocket.send(packet);

        } catch (IOException e) {
            Logger.w(LOG_TAG, "Could not send SSDP request " + e.toString());
            throw e;
        }

    }

    public SSDPServiceInstance unicastRecv() throws IOException {

        if (!mInitialized) {
            init();
        }

        // receive cuts a datagram longer than 4096 bytes to the buffer size, so an oversized reply
        // is parsed from its first 4096 bytes only.
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        Logger.v(SSDP_SOCK_LOG_TAG, "Waiting for unicast SSDP response");
        // Blocks until a reply arrives, or throws once the socket is closed.
        mDatagramSocket.receive(packet);
        Logger.v(SSDP_SOCK_LOG_TAG, "Received unicast SSDP response");

        // getLength is the number of bytes received, so only this datagram's bytes are decoded.
        return processData(new String(packet.getData(), 0, packet.getLength()));

    }

    public SSDPServiceInstance multicastRecv() throws IOException {

        if (!mInitialized) {
            init();
        }

        byte[] buffer = new byte[4096];
        // Blocks until a packet arrives on the multicast socket
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        Logger.v(SSDP_SOCK_LOG_TAG, "Waiting for multicast SSDP response");
        // Blocks like unicastRecv. All group traffic arrives here, including M-SEARCH requests
        // from other clients, which processData discards.
        mMulticastSocket.receive(packet);
        Logger.v(SSDP_SOCK_LOG_TAG, "Received multicast SSDP response");

        return processData(new String(packet.getData(), 0, packet.getLength()));

    }

    // Return new SSDPServiceInstance starting with data from SSDP packet
    private SSDPServiceInstance processData(final String msg) {

        // First line:
        // NOTIFY * HTTP/1.1
        // or
        // M-SEARCH * HTTP/1.1

        boolean isNotifyMessage;

        // Trimming drops leading blank lines and the trailing CRLFs, so an all-whitespace datagram
        // has no line and yields null.
        Scanner s = new Scanner(msg.trim());
        if (!s.hasNextLine()) {
            return null;
        }
        String firstLine = s.nextLine();

        // Case-sensitive prefix test: a search request is not a service, so it is dropped.
        if (firstLine.startsWith("M-SEARCH")) {
            Logger.v(LOG_TAG, "Received M-SEARCH message - ignoring.");
            return null;
        }

        // Start lines other than NOTIFY, such as a 200 OK reply, are parsed the same way; the flag
        // only affects logging.
        if (firstLine.equalsIgnoreCase(SL_NOTIFY)) {
            Logger.v(LOG_TAG, "Received multicast NOTIFY");
            isNotifyMessage = true;
        } else {
            isNotifyMessage = false;
        }

        // Headers missing from the message stay "NONE"; the scanner's getServiceInfo uses this
        // value to skip a missing location.
        String location = "NONE";
        String st = "NONE";
        String nts = "NONE";
        String server = "NONE";
        String usn = "NONE";

        // get the data
        while (s.hasNextLine()) {
            String line = s.nextLine();
            int div = line.indexOf(':');
            if (div < 0) {
                continue;
            }
            String header = line.substring(0, div);
            String value = line.substring(div + 1).trim();

            if (header.equalsIgnoreCase(HEADER_LOCATION)) {
                location = value;
            } else if (header.equalsIgnoreCase(HEADER_ST) || header.equalsIgnoreCase(HEADER_NT)) {
                // NOTIFY carries NT where a search reply carries ST. Both fill st, and the later
                // line wins if a message has both.
                st = value;
            } else if (header.equalsIgnoreCase(HEADER_NTS)) {
                nts = value;
            } else if (header.equalsIgnoreCase(HEADER_SERVER)) {
                server = value;
            } else if (header.equalsIgnoreCase(HEADER_USN)) {
                usn = value;
            }

        }

        // Get IP address from location
        String ip = null;
        // With no LOCATION header, "NONE" parses as a relative URI without a host, so ip is null.
        Uri uri = Uri.parse(location);
        ip = uri.getHost();

        // Check if we got a valid response
        Logger.v(LOG_TAG, "==========SSDP multicast message========");
        Logger.v(LOG_TAG, "firstLine:" + firstLine);
        Logger.v(LOG_TAG, "location:" + location);
        Logger.v(LOG_TAG, "st:" + st);
        Logger.v(LOG_TAG, "nts:" + nts);
        Logger.v(LOG_TAG, "usn:" + usn);
        Logger.v(LOG_TAG, "server:" + server);
        Logger.v(LOG_TAG, "ip:" + (null == ip ? "null" : ip));
        Logger.v(LOG_TAG, "=======================================");

        SSDPServiceInstance ssdpService = null;
        // Exact, case-sensitive comparison. NTS is only logged, so a NOTIFY with a supported NT
        // yields an instance whatever its NTS, byebye included.
        if (isValidSearchTarget(st)) {
            ssdpService = new SSDPServiceInstance(st, ip, server, usn, location);
        }

        return ssdpService;

    }

    /**
     * Returns at once if the datagram socket was never created. Otherwise it closes that socket,
     * then leaves the group and closes the multicast socket if it exists; a leaveGroup failure is
     * logged without stopping the close.
     */
    public void close() {
        if (null == mDatagramSocket) {
            return;
        }
        mDatagramSocket.close();

        if (null == mMulticastSocket) {
            return;
        }
        try {
            mMulticastSocket.leaveGroup(mMulticastSSDPAddress);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "IOException " + e.toString());
        }
        mMulticastSocket.close();
    }

    public static String getSearchMessage(String searchTarget) {

        String ssdpSearchMessage =
                SL_MSEARCH + NEWLINE +
                        "HOST: " + SSDP_ADDR + ":" + SSDP_PORT + NEWLINE +
                        "MAN: \"ssdp:discover\"" + NEWLINE +
                        "MX: 3" + NEWLINE +
                        HEADER_ST + ": " + searchTarget +
                        NEWLINE +
                        NEWLINE;

        return ssdpSearchMessage;

    }

    /**
     * processData never passes null, because st starts as "NONE" and header values come from trim.
     */
    private boolean isValidSearchTarget(String searchTarget) {
        // Currently only filter on search targets that we support
        if (searchTarget.equals(SEARCH_TARGET_DIAL) ||
                searchTarget.equals(SEARCH_TARGET_ECP) ||
                searchTarget.equals(SEARCH_TARGET_LG_WEB_OS) ||
                searchTarget.equals(SEARCH_TARGET_MEDIA_RENDERER) ||
                searchTarget.equals(SEARCH_TARGET_SONY_SCALAR_WEB_API)
                ) {
            return true;
        }
        return false;
    }


}
