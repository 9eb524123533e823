// Stand-in for the cross-promotion (more-games) list server at DownPhoto.allurl. It serves, on
// loopback only, the files DownPhoto reads under the list address:
//   VersionAndCount.txt          "<version>-<count>"
//   item<i>/mypackageName.txt    "<Name>-<enName>-<PackageName>" (GBK)
//   item<i>/icon.png             the icon
// Start: java -cp target/classes -Dmoregames.port=PORT moregames.ListServer (a random port without the setting).
// It prints the list address; pass it to the app as the system property moregames.url.
package moregames;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class ListServer {

    static final String VERSION = "9";
    public static final String[][] ITEMS = {
            {"桌球", "Snooker", "com.example.snooker"},
            {"象棋", "Chess", "com.example.chess"},
            {"飞镖", "Darts", "com.example.darts"}};
    private static final Pattern ITEM = Pattern.compile(".*/item(\\d+)/(mypackageName\\.txt|icon\\.png)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger("moregames.port", 0));
        System.out.println("moregames.url=" + url(server));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            Matcher m = ITEM.matcher(path);
            int i = m.matches() ? Integer.parseInt(m.group(1)) : 0;
            byte[] body = null;
            if (path.endsWith("/VersionAndCount.txt")) {
                body = (VERSION + "-" + ITEMS.length).getBytes("GBK");
            } else if (i >= 1 && i <= ITEMS.length) {
                body = m.group(2).endsWith(".png") ? icon(i) : String.join("-", ITEMS[i - 1]).getBytes("GBK");
            }
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/android/newapps/CPicon7";
    }

    private static byte[] icon(int i) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(i / (float) ITEMS.length, 0.7f, 0.9f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
