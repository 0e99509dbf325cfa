// Stand-in for the add-on pack download servers (not part of the app): a small HTTP server on 127.0.0.1.
package com.ixlevia.stubs.packserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for the add-on pack download servers (not part of the app). It answers GET /<name>
 * with the bytes of the file <root>/<name>: a pack's body, that is the pack's files stored back to
 * back, in the order and sizes DownloadTaskBase.getPackFileNames/getPackFileSizes give. Unknown
 * names get 404. It listens on the loopback address only.
 *
 * Run: java -cp target/classes com.ixlevia.stubs.packserver.PackServer 8765 /path/to/bodies
 * and point the app at it with the setting DOWNLOAD_SERVER_URL = http://127.0.0.1:8765/
 */
public final class PackServer {
    private final HttpServer server;

    private PackServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts serving root on the given port (0 picks a free one).
     */
    public static PackServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(1);
                File file = new File(root, name);
                if (!"GET".equals(exchange.getRequestMethod()) || name.isEmpty() || name.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.sendResponseHeaders(200, file.length());
                InputStream in = new FileInputStream(file);
                OutputStream out = exchange.getResponseBody();
                try {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        });
        server.start();
        return new PackServer(server);
    }

    /** The base URL the app's DOWNLOAD_SERVER_URL setting takes, ending in "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Writes a pack body: for each file its bytes, padded to its size. A .svg file is a small
     * coloured SVG, a .jpg file a small coloured JPEG, a .ttf file a copy of fonts/Arvo-Regular.ttf
     * from Robolectric's native runtime jar, which must be on the class path (the padding follows
     * the image's or font's end), any other file is filled with a repeating byte pattern.
     */
    public static void writeBody(File body, String[] names, int[] sizes) throws IOException {
        FileOutputStream out = new FileOutputStream(body);
        try {
            for (int i = 0; i < names.length; i++) {
                Color color = Color.getHSBColor((i * 37 % 360) / 360f, 0.7f, 0.9f);
                byte[] content;
                if (names[i].endsWith(".svg")) {
                    content = String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\">"
                            + "<circle cx=\"50\" cy=\"50\" r=\"40\" fill=\"#%06X\"/></svg>\n", color.getRGB() & 0xFFFFFF)
                            .getBytes(StandardCharsets.UTF_8);
                } else if (names[i].endsWith(".jpg")) {
                    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = image.createGraphics();
                    g.setColor(color);
                    g.fillRect(0, 0, 64, 64);
                    g.dispose();
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    ImageIO.write(image, "jpg", jpeg);
                    content = jpeg.toByteArray();
                } else if (names[i].endsWith(".ttf")) {
                    content = PackServer.class.getResourceAsStream("/fonts/Arvo-Regular.ttf").readAllBytes();
                } else {
                    content = new byte[]{(byte) i, 0x50, 0x53};
                }
                byte[] file = new byte[sizes[i]];
                if (names[i].endsWith(".svg")) {
                    Arrays.fill(file, (byte) ' ');
                } else if (!names[i].endsWith(".jpg") && !names[i].endsWith(".ttf")) {
                    for (int b = 0; b < file.length; b++) {
                        file[b] = content[b % content.length];
                    }
                }
                System.arraycopy(content, 0, file, 0, Math.min(content.length, file.length));
                out.write(file);
            }
        } finally {
            out.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File root = new File(args.length > 1 ? args[1] : ".");
        PackServer server = start(port, root);
        System.out.println("Serving pack bodies from " + root.getAbsolutePath() + " at " + server.getBaseUrl());
    }
}
