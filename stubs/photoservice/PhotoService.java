/*
 * Stand-in for the online photo service (http://upload.photo-service.example/int/upload/login.php and
 * the URLs that its login hands out): a small HTTP server of this machine, which the phone reaches
 * through the JVM's proxy setting (http.proxyHost, http.proxyPort). It keeps one album a user, the
 * folder <albums>/<Username>, and answers every request from what that folder holds.
 * Start: java -cp picup-stubs.jar photoservice.PhotoService <port> <albums folder>
 * It answers over plain sockets, each answer in one write with its headers: the phone reads some
 * answers with available(), and JDK's HttpServer sends the headers apart from the body.
 * Answers: first line the status (0 ok, 2 refused, 3 upload not stored), else the message on line 2.
 */
package photoservice;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Serves each accepted loopback connection on its own thread: serve reads the request line and
 * headers byte by byte through readLine, reads exactly Content-Length bytes of body, and merges
 * the query fields with any multipart fields before handing them to answer. A login creates the
 * user's album folder and stores a random hex session id in the shared sessions map, which later
 * requests look up by their sid field under a lock on that map. An unknown sid is refused before
 * any path other than login is matched. getitem scales the picture to fit the Resolution field and
 * returns JPEG bytes, which serve labels image/jpg, while every other answer is UTF-8 text. The
 * reply is built whole in memory, headers and body, and sent with a single write before the socket
 * is closed.
 */
public class PhotoService implements Runnable {

    private static final String PATH = "/int/upload/";

    private final ServerSocket server;
    private final File albums;
    private final Map<String, File> sessions = new HashMap<String, File>();   // session id: the user's album

    public PhotoService(int port, File albums) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.albums = albums;
    }

    public static void main(String[] args) throws IOException {
        PhotoService service = new PhotoService(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Photo service on 127.0.0.1:" + service.getPort() + ", albums in " + args[1]);
        service.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread() {
                    public void run() {
                        serve(socket);
                    }
                }.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            new DataInputStream(in).readFully(body);
            URI uri = URI.create(request[1]);
            Map<String, String> fields = uri.getRawQuery() == null ? new HashMap<String, String>() : query(uri.getRawQuery());
            String type = headers.get("content-type");
            if (type != null && type.startsWith("multipart/form-data")) {
                fields.putAll(multipart(body, type.substring(type.indexOf("boundary=") + 9)));
            }
            Object answer = answer(uri.getPath(), fields, "http://" + headers.get("host"));
            byte[] content = answer instanceof byte[] ? (byte[]) answer : ((String) answer).getBytes("UTF-8");
            String head = "HTTP/1.1 200 OK\r\nContent-Type: " + (answer instanceof byte[] ? "image/jpg" : "text/plain")
                    + "\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(head.getBytes("ISO-8859-1"));
            out.write(content);
            OutputStream os = socket.getOutputStream();
            os.write(out.toByteArray());
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // gone
            }
        }
    }

    // the answer to a request: a text, or a picture as JPEG bytes
    Object answer(String path, Map<String, String> fields, String base) throws IOException {
        if (path.equals(PATH + "login.php")) {
            String user = fields.get("Username");
            if (user == null || user.length() == 0 || new File(user).getName().startsWith(".")) {
                return "2\nLogin refused: no user name.\n";
            }
            File album = new File(albums, new File(user).getName());
            album.mkdirs();
            String sid = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
            synchronized (sessions) {
                sessions.put(sid, album);
            }
            String url = base + PATH;
            return "0\nuploadurl=" + url + "upload.php\ndirlisturl=" + url + "dirlist.php\ndircontentsurl=" + url
                    + "dircontents.php\ngetitemurl=" + url + "getitem.php\ndeleteitemurl=" + url + "deleteitem.php\nsid=sid="
                    + sid + "\n";
        }
        File album;
        synchronized (sessions) {
            album = sessions.get(fields.get("sid"));
        }
        if (album == null) {
            return "2\nUnknown session.\n";
        }
        if (path.equals(PATH + "dirlist.php")) {
            return "0\n1\n4\ndid=1\npid=0\ndirname=" + album.getName() + "\nsid=sid=" + fields.get("sid") + "\n";
        }
        if (path.equals(PATH + "upload.php")) {
            if (!"1".equals(fields.get("DirId"))) {
                return "2\nUnknown album.\n";
            }
            String name = new File(String.valueOf(fields.get("Filename"))).getName();
            if (name.length() == 0 || name.startsWith(".") || !fields.containsKey("Data")) {
                return "3\nNo file name or data.\n";
            }
            FileOutputStream out = new FileOutputStream(new File(album, name));
            out.write(fields.get("Data").getBytes("ISO-8859-1"));
            out.close();
            return "0\n";
        }
        if (path.equals(PATH + "dircontents.php")) {
            if (!"1".equals(fields.get("did"))) {
                return "2\nUnknown album.\n";
            }
            String[] names = album.list();
            Arrays.sort(names);
            StringBuilder answer = new StringBuilder("0\n" + names.length + "\ndid=1\n");
            for (int i = 0; i < names.length; i++) {
                answer.append("4\nid=").append(URLEncoder.encode(names[i], "UTF-8")).append("\nname=").append(names[i])
                        .append("\nsize=").append(new File(album, names[i]).length()).append("\nmimetype=")
                        .append(URLConnection.guessContentTypeFromName(names[i])).append('\n');
            }
            return answer.toString();
        }
        File item = new File(album, new File(String.valueOf(fields.get("id"))).getName());
        if (!item.isFile()) {
            return "2\nNo such picture: " + fields.get("id") + "\n";
        }
        if (path.equals(PATH + "deleteitem.php")) {
            return item.delete() ? "0\n" : "2\nCannot delete " + item.getName() + "\n";
        }
        if (path.equals(PATH + "getitem.php")) {
            BufferedImage source = ImageIO.read(item);
            String[] size = String.valueOf(fields.get("Resolution")).split("x");
            if (source == null || size.length != 2) {
                return "2\nNot a picture, or no Resolution.\n";
            }
            double scale = Math.min(Double.parseDouble(size[0]) / source.getWidth(), Double.parseDouble(size[1]) / source.getHeight());
            int w = Math.max(1, (int) (source.getWidth() * scale));
            int h = Math.max(1, (int) (source.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(source, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(scaled, "jpg", jpeg);
            return jpeg.toByteArray();
        }
        return "2\nUnknown request: " + path + "\n";
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int equals = pairs[i].indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pairs[i].substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
            }
        }
        return fields;
    }

    // the fields of a multipart/form-data body; their values as ISO-8859-1 text (one char a byte)
    private static Map<String, String> multipart(byte[] body, String boundary) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        String[] parts = new String(body, "ISO-8859-1").split("--" + boundary);
        for (int i = 1; i < parts.length; i++) {
            int end = parts[i].indexOf("\r\n\r\n");
            int name = parts[i].indexOf("name=\"");
            if (end < 0 || name < 0 || name > end) {
                continue;
            }
            String value = parts[i].substring(end + 4);
            fields.put(parts[i].substring(name + 6, parts[i].indexOf('"', name + 6)),
                    value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return fields;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
