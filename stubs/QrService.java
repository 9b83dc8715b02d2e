// Stand-in of the QR image service (017 images.example, 018 qr-code.provider.example): answers
// GET <any path>?url=<text> with a real QR code PNG of <text>, made with zxing. The SDK reads its
// address from the system property tv.belsario.qr.serviceUrl (stubs/run.sh starts it and sets that).
// Run: java -cp <zxing core and javase jars> stubs/QrService.java PORT   (0 = a free port)
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class QrService {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String text = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("url=")) text = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
            byte[] body;
            int status = 200;
            try {
                if (text == null) throw new IllegalArgumentException("no url parameter");
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300), "PNG", png);
                body = png.toByteArray();
                exchange.getResponseHeaders().add("Content-Type", "image/png");
            } catch (Exception e) {
                status = 400;
                body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            System.out.println("QR " + status + " " + text);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("READY port=" + server.getAddress().getPort() + " url=http://127.0.0.1:" + server.getAddress().getPort() + "/generate");
    }
}
