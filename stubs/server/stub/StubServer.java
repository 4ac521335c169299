// Replacement server, for this machine only: it stands in for the three outside services the app
// talks to (the app's own server, the 4shared REST API and Google's custom search), over the MP3
// files of one folder. Runs with the JDK alone:
//   java stubs/server/stub/StubServer.java [port] [samples folder]
// and the app reaches it through the JVM's http.proxyHost/http.proxyPort.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    static final String APP_SERVER = "server.forshared.app";
    static final String API = "api.4shared.com";
    static final String GOOGLE = "www.googleapis.com";
    static final String XCLIENT = "forshared-android";
    static final String[] GENRES = ("Blues,Classic Rock,Country,Dance,Disco,Funk,Grunge,Hip-Hop,Jazz,Metal,New Age,Oldies,"
            + "Other,Pop,R&B,Rap,Reggae,Rock,Techno,Industrial,Alternative,Ska,Death Metal,Pranks,Soundtrack,Euro-Techno,"
            + "Ambient,Trip-Hop,Vocal,Jazz+Funk,Fusion,Trance,Classical,Instrumental,Acid,House,Game,Sound Clip,Gospel,"
            + "Noise,AlternRock,Bass,Soul,Punk,Space,Meditative,Instrumental Pop,Instrumental Rock,Ethnic,Gothic,Darkwave,"
            + "Techno-Industrial,Electronic,Pop-Folk,Eurodance,Dream,Southern Rock,Comedy,Cult,Gangsta,Top 40,Christian Rap,"
            + "Pop/Funk,Jungle,Native American,Cabaret,New Wave,Psychadelic,Rave,Showtunes,Trailer,Lo-Fi,Tribal,Acid Punk,"
            + "Acid Jazz,Polka,Retro,Musical,Rock & Roll,Hard Rock").split(",");

    private final File folder;
    private final HttpServer server;
    /** Issued token -> secret, and the API credentials handed out with them. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> credentials = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();

    public StubServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/samples");
        StubServer stub = new StubServer(port, folder);
        System.out.println("Replacement server on 127.0.0.1:" + stub.port() + " over " + folder.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws Exception {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = uri.getRawPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        if (host.equals(APP_SERVER)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            json(exchange, 200, appServer(parseJson(body)));
        } else if (host.equals(GOOGLE) && path.equals("/customsearch/v1element")) {
            json(exchange, 200, google(query));
        } else if (host.equals(API)) {
            api(exchange, path, query);
        } else {
            send(exchange, 404, "text/plain", ("unknown host " + host).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- the app's own server

    private Map<String, Object> appServer(Map<String, String> request) {
        String action = String.valueOf(request.get("action"));
        Map<String, Object> answer = new TreeMap<>();
        if (action.equals("checkUpdate")) {
            answer.put("versionCode", Integer.getInteger("stub.versionCode", 2));
            answer.put("versionName", System.getProperty("stub.versionName", "2"));
            answer.put("info", System.getProperty("stub.info", "Bug fixes"));
            answer.put("forceupdate", Boolean.getBoolean("stub.forceupdate"));
            return answer;
        }
        if (action.equals("getToken")) {
            String token = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            tokens.put(token, secret);
            answer.put("error", false);
            answer.put("oauth_token", token);
            answer.put("oauth_token_secret", secret);
            return answer;
        }
        String token = request.get("oauth_token");
        if (token == null || !String.valueOf(request.get("oauth_token_secret")).equals(tokens.get(token))) {
            return error("unknown token, please log in again");
        }
        String credential = "OAuth " + UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8));
        credentials.add(credential);
        String base = "http://" + API + "/v1_2/files";
        switch (action) {
            case "searchFiles":
            case "listFiles":
                String paging = "offset=" + num(request.get("offset")) + "&limit=" + num(request.get("limit"));
                String search = action.equals("searchFiles") ? "query=" + encode(request.get("query")) + "&" : "";
                answer.put("apiurl", base + "?" + search + paging);
                break;
            case "viewFiles":
                String fileid = request.get("fileid");
                if (find(fileid) == null) {
                    return error("file " + fileid + " not found");
                }
                answer.put("url", base + "/" + fileid);
                answer.put("url_thumb", base + "/" + fileid + "/thumbnail");
                answer.put("oauth_thumb", credential);
                answer.put("url_qrcode", base + "/" + fileid + "/qrcode");
                break;
            default:
                return error("unknown action " + action);
        }
        answer.put("error", false);
        answer.put("oauth", credential);
        answer.put("xclient", XCLIENT);
        return answer;
    }

    // ---------------------------------------------------------------- the 4shared API

    private void api(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String[] parts = path.split("/");
        if (path.equals("/dev/ping.jsp")) {
            send(exchange, 200, "text/plain", "PONG".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/thumb/")) {
            File file = find(parts[2].replace(".png", ""));
            if (file == null) {
                json(exchange, 404, error("not found"));
                return;
            }
            send(exchange, 200, "image/png", thumbnail(id(file), "hd".equals(query.get("size")) ? 256 : 64));
            return;
        }
        if (path.startsWith("/preview/") || path.startsWith("/download/")) {
            File file = find(parts[2].replace(".mp3", ""));
            if (file == null) {
                json(exchange, 404, error("not found"));
                return;
            }
            bytes(exchange, file, path.startsWith("/download/"));
            return;
        }
        if (!path.startsWith("/v1_2/files")) {
            json(exchange, 404, error("unknown call " + path));
            return;
        }
        if (!credentials.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))
                || !XCLIENT.equals(exchange.getRequestHeaders().getFirst("X-Client"))) {
            json(exchange, 401, error("invalid credentials"));
            return;
        }
        if (parts.length == 3) {
            int offset = num(query.get("offset"));
            int limit = Math.max(1, num(query.get("limit")));
            List<Map<String, Object>> page = new ArrayList<>();
            List<File> matches = matching(query.getOrDefault("query", ""));
            for (int i = offset; i < Math.min(matches.size(), offset + limit); i++) {
                page.add(info(matches.get(i)));
            }
            Map<String, Object> answer = new TreeMap<>();
            answer.put("files", page);
            answer.put("total", matches.size());
            json(exchange, 200, answer);
            return;
        }
        File file = find(parts[3]);
        if (file == null) {
            json(exchange, 404, error("file " + parts[3] + " not found"));
        } else if (parts.length == 4) {
            json(exchange, 200, info(file));
        } else if (parts[4].equals("thumbnail")) {
            exchange.getResponseHeaders().add("Location", "http://" + API + "/thumb/" + id(file) + ".png?size=hd");
            send(exchange, 302, "text/plain", new byte[0]);
        } else {
            json(exchange, 404, error("unknown call " + path));
        }
    }

    private Map<String, Object> info(File file) throws Exception {
        String id = id(file);
        Map<String, Object> info = new TreeMap<>();
        info.put("id", id);
        info.put("name", file.getName());
        info.put("size", file.length());
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        info.put("modified", iso.format(new Date(file.lastModified())));
        byte[] data = Files.readAllBytes(file.toPath());
        info.put("md5", hex(MessageDigest.getInstance("MD5").digest(data)));
        info.put("mimeType", "audio/mpeg");
        info.put("downloads", downloads.getOrDefault(id, 0));
        Map<String, Object> id3 = id3(data);
        info.put("description", id3.get("artist") + " - " + id3.get("album"));
        info.put("thumbnailUrl", "http://" + API + "/thumb/" + id + ".png");
        info.put("previewUrl", "http://" + API + "/preview/" + id + ".mp3");
        info.put("downloadUrl", "http://" + API + "/download/" + id + "/" + encode(file.getName()).replace("+", "%20"));
        info.put("id3", id3);
        return info;
    }

    /** ID3v1 tag (last 128 bytes) and the first MPEG audio frame's header. */
    static Map<String, Object> id3(byte[] data) {
        Map<String, Object> id3 = new TreeMap<>();
        int tag = 0;
        if (data.length >= 128 && new String(data, data.length - 128, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
            tag = 128;
            int at = data.length - 125;
            id3.put("title", text(data, at, 30));
            id3.put("artist", text(data, at + 30, 30));
            id3.put("album", text(data, at + 60, 30));
            id3.put("year", text(data, at + 90, 4));
            int genre = data[data.length - 1] & 0xff;
            id3.put("genre", genre < GENRES.length ? GENRES[genre] : "");
        }
        int start = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            start = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        for (int i = start; i + 3 < data.length - tag; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0) {
                int version = (data[i + 1] >> 3) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
                int bitrateIndex = (data[i + 2] >> 4) & 15;
                int rateIndex = (data[i + 2] >> 2) & 3;
                if (version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) continue;
                int[] bitrates = version == 3 ? new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                        : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
                int bitrate = bitrates[bitrateIndex];
                int samplerate = new int[]{44100, 48000, 32000}[rateIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
                id3.put("bitrate", String.valueOf(bitrate));
                id3.put("samplerate", String.valueOf(samplerate));
                id3.put("length", String.valueOf((data.length - tag - i) * 8L / (bitrate * 1000L)));
                break;
            }
        }
        return id3;
    }

    private void bytes(HttpExchange exchange, File file, boolean counted) throws IOException {
        long length = file.length();
        long from = 0;
        long to = length - 1;
        // Only one range of the form bytes=first-last or bytes=first- is read. A suffix range such
        // as bytes=-500, or a list of ranges, fails the match and gets the whole file with 200,
        // while the HTTP range standard lets a server serve those with 206.
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        boolean partial = range.matches();
        if (partial) {
            from = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty()) to = Math.min(to, Long.parseLong(range.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + length);
        } else if (counted) {
            downloads.merge(id(file), 1, Integer::sum);
        }
        byte[] slice = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(slice);
        }
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        send(exchange, partial ? 206 : 200, "audio/mpeg", slice);
    }

    /** A square in a colour of the file's own, standing for its cover. */
    static byte[] thumbnail(String id, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((id.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---------------------------------------------------------------- Google's custom search

    private Map<String, Object> google(Map<String, String> query) {
        String q = query.getOrDefault("q", "").replace("site:4shared.com", "").trim();
        int start = num(query.get("start"));
        int count = Math.max(1, num(query.getOrDefault("num", "10")));
        List<File> matches = matching(q);
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = start; i < Math.min(matches.size(), start + count); i++) {
            File file = matches.get(i);
            String title = file.getName().replaceAll("\\.mp3$", "");
            Map<String, Object> result = new TreeMap<>();
            result.put("titleNoFormatting", title);
            result.put("unescapedUrl", "http://www.4shared.com/mp3/" + id(file) + "/" + title.replaceAll("\\W+", "_") + ".html");
            result.put("richSnippet", Map.of("cseImage", Map.of("src", "http://" + API + "/thumb/" + id(file) + ".png")));
            results.add(result);
        }
        Map<String, Object> answer = new TreeMap<>();
        answer.put("results", results);
        String corrected = spelling(q);
        if (corrected != null) {
            answer.put("spelling", Map.of("type", "SPELL_CORRECTED_RESULTS", "correctedQuery", corrected));
        }
        return answer;
    }

    /** The query with each word that no name holds replaced by the nearest word that one does. */
    private String spelling(String q) {
        Set<String> words = new HashSet<>();
        for (File file : files()) {
            words.addAll(Arrays.asList(file.getName().toLowerCase().replaceAll("\\.mp3$", "").split("\\W+")));
        }
        List<String> out = new ArrayList<>();
        boolean changed = false;
        for (String word : q.toLowerCase().split("\\s+")) {
            String best = word;
            int bestDistance = 3;
            if (!word.isEmpty() && !words.contains(word)) {
                for (String candidate : words) {
                    int distance = distance(word, candidate);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                }
            }
            changed |= !best.equals(word);
            out.add(best);
        }
        return changed ? String.join(" ", out) : null;
    }

    static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            previous = current;
        }
        return previous[b.length()];
    }

    // ---------------------------------------------------------------- the sample folder

    private List<File> files() {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
        List<File> list = new ArrayList<>(Arrays.asList(files != null ? files : new File[0]));
        list.sort(null);
        return list;
    }

    /** Files whose name holds every word of the query, ignoring case; all files for no query. */
    private List<File> matching(String query) {
        List<File> matches = new ArrayList<>();
        String[] words = query.toLowerCase().trim().split("\\s+");
        for (File file : files()) {
            String name = file.getName().toLowerCase();
            if (Arrays.stream(words).allMatch(name::contains)) {
                matches.add(file);
            }
        }
        return matches;
    }

    private File find(String id) {
        return files().stream().filter(file -> id(file).equals(id)).findFirst().orElse(null);
    }

    static String id(File file) {
        return UUID.nameUUIDFromBytes(file.getName().getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8);
    }

    // ---------------------------------------------------------------- JSON and HTTP

    static Map<String, Object> error(String msg) {
        Map<String, Object> error = new TreeMap<>();
        error.put("error", true);
        error.put("msg", msg);
        return error;
    }

    /** A flat JSON object of strings, numbers and booleans, as the app sends. */
    static Map<String, String> parseJson(String body) {
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(body);
        while (m.find()) {
            map.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        }
        return map;
    }

    static String unescape(String s) {
        Matcher m = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e;
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        return m.appendTail(out).toString();
    }

    static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(toJson(String.valueOf(entry.getKey()))).append(':').append(toJson(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(toJson(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static String encode(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    static int num(String s) {
        try {
            return Integer.parseInt(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String text(byte[] data, int at, int length) {
        return new String(data, at, length, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void json(HttpExchange exchange, int code, Map<String, Object> body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
