/*
 * Stand-in for the company portal (Network.BASE_URL) and its map tile server, which can't be had
 * here: a small HTTP server on 127.0.0.1 that answers the app's requests from the data in
 * stubs/portal/portal.json (read again at each start). Tests and the start command call start().
 * It speaks plain HTTP/1.1 on a ServerSocket, not through the JDK's HttpServer, because that one
 * sends "Content-disposition" and the app looks up the header "Content-Disposition" exactly.
 */
package portal;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class PortalServer {

    private static final String DIR = "stubs/portal";
    private static final String MAIN = "/main_new_29.php";
    private static final String DOC = MAIN + "?action_type=download_doc&doc_id=";
    /** Where the upload queue's tasks may send their files (a task names its own URL). */
    private static final String UPLOAD = "/upload.php";
    private static final String[] COLORS = {"0x2E7D32", "0x1565C0", "0xEF6C00", "0x6A1B9A", "0xC62828", "0x00838F"};

    private static ServerSocket server;
    private static String url;
    private static JSONObject data;
    /** Users logged in since the last start; the others get result 4 (session expired). */
    private static final Set<String> sessions = new HashSet<>();
    /** What the portal would mail (password reminders, communication e-mails), and the app's logs. */
    private static final List<String> outbox = new ArrayList<>();
    private static final List<String> logs = new ArrayList<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static byte[] tile;

    private PortalServer() {
    }

    /**
     * Starts the stand-in once per class loader (each Robolectric sandbox has its own), reloads its
     * data, forgets sessions, mails and logs, and points the app at it through the system
     * properties apex.base_url and apex.tile_url. Call it before Network is first loaded, e.g. in
     * each test's @Before. Returns the base URL.
     */
    public static synchronized String start() {
        try {
            if (server == null) {
                server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                url = "http://127.0.0.1:" + server.getLocalPort();
                daemon(PortalServer::accept);
            }
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "portal.json")), UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("portal stand-in", e);
        }
        sessions.clear();
        outbox.clear();
        logs.clear();
        uploads.clear();
        System.setProperty("apex.base_url", url);
        System.setProperty("apex.tile_url", url);
        return url;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "portal stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                daemon(() -> serve(client));
            }
        } catch (IOException e) {
            // the socket is gone: the stand-in ends with the JVM
        }
    }

    /** One request a connection: request line, headers, a Content-Length body. */
    private static void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] request = line(in).split(" ");
            int length = 0;
            String boundary = null;
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                if (h.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(h.substring(15).trim());
                } else if (h.toLowerCase().startsWith("content-type:") && h.contains("boundary=")) {
                    boundary = h.substring(h.indexOf("boundary=") + 9).trim();
                }
            }
            byte[] raw = in.readNBytes(length);
            String[] target = (request[1] + "?").split("\\?", 2);
            Map<String, String> p = new HashMap<>();
            for (String pair : (target[1] + "&" + (boundary == null ? new String(raw, UTF_8) : "")).split("[&?]")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
                }
            }
            if (boundary != null) {
                p.putAll(parts(new String(raw, ISO_8859_1), boundary));
            }
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", "application/json; charset=UTF-8");
            Object reply;
            try {
                synchronized (PortalServer.class) {
                    reply = answer(request[0], target[0], p, headers);
                }
            } catch (Exception e) {
                reply = e;
            }
            int code = reply == null ? 404 : reply instanceof Exception ? 500 : 200;
            byte[] body = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply == null ? "" : reply).getBytes(UTF_8);
            headers.put("Content-Length", String.valueOf(body.length));
            headers.put("Connection", "close");
            StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            OutputStream out = c.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(UTF_8));
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    /** The fields of a multipart/form-data body; a file part also gives [name]_filename. Its bytes stay ISO-8859-1 chars. */
    private static Map<String, String> parts(String body, String boundary) {
        Map<String, String> p = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) {
                continue;
            }
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2)); // the CRLF before the next boundary
            if (name.group(3) != null) {
                p.put(name.group(1) + "_filename", name.group(3));
            } else {
                value = new String(value.getBytes(ISO_8859_1), UTF_8);
            }
            p.put(name.group(1), value);
        }
        return p;
    }

    private static Object answer(String method, String path, Map<String, String> p, Map<String, String> headers) throws Exception {
        String action = get(p, "action");
        String module = get(p, "module_name");
        String type = get(p, "action_type");
        // Every tile path gets the same cached image, whatever zoom and coordinates it names,
        // where a tile server sends a different tile for each.
        if (path.startsWith("/osmhd/") && path.endsWith(".png")) {
            headers.put("Content-Type", "image/png");
            return tile();
        }
        if (path.equals("/mobile_news.php") && method.equals("GET")) {
            JSONObject a = find(data.getJSONObject("news").optJSONArray(module), "id", p.get("id"));
            headers.put("Content-Type", "text/html; charset=UTF-8");
            return a == null ? null : "<html><body><h3>" + a.get("title") + "</h3><p>" + a.get("content") + "</p></body></html>";
        }
        if (path.equals("/mobile_news.php") && module.equals("Log")) {
            logs.add(p.toString());
            return obj("result", 2);
        }
        if (path.equals("/mobile_news.php")) {
            return news(module, p);
        }
        if (path.equals("/mobile_news26.php")) {
            return module.equals("Location") ? serviceLocations(p) : "";
        }
        if (path.equals(UPLOAD)) {
            return upload(p);
        }
        if (!path.equals(MAIN)) {
            return null;
        }
        if (type.equals("download_doc")) {
            return document(headers, p);
        }
        if (action.equals("handset_login")) {
            return login(p);
        }
        if (action.equals("current_ver")) {
            return version(p);
        }
        JSONObject u = find(data.getJSONArray("users"), "user", get(p, "user").toLowerCase());
        if (module.equals("Retrieve Password")) {
            if (u == null || !u.getString("email").equalsIgnoreCase(get(p, "email"))) {
                return obj("result", 0).put("msg", "No user with this e-mail.");
            }
            outbox.add("to " + u.get("email") + ": your password is " + u.get("password"));
            return obj("result", 1);
        }
        if (u == null || !u.getString("password").equals(p.get("pwd"))) {
            return obj("result", 0).put("err_msg", "User name or password is not right.");
        }
        switch (action) {
            case "hand_new_home_list":
            case "hand_new_home_list_all":
                return homeList(u, p, action.endsWith("all"));
            case "hand_new_kpi":
                return kpi(u, p);
            case "handset_search":
                if (type.equals("save_communication_email")) {
                    return email(u, p);
                }
                if (module.equals("Change Password")) {
                    return changePassword(u, p);
                }
                return module.isEmpty() ? detail(u, p, type) : search(u, p, module);
            default:
                return ""; // like the portal's script, an unknown action prints nothing
        }
    }

    /** Keeps the file a known user sends as upfile: result 2, else result 0 with the reason in msg. */
    private static JSONObject upload(Map<String, String> p) throws Exception {
        JSONObject u = find(data.getJSONArray("users"), "user", get(p, "user").toLowerCase());
        if (u == null || !u.getString("password").equals(p.get("pwd"))) {
            return obj("result", 0).put("msg", "User name or password is not right.");
        }
        if (get(p, "upfile").isEmpty()) {
            return obj("result", 0).put("msg", "No file was sent.");
        }
        uploads.put(p.get("upfile_filename"), p.get("upfile").getBytes(ISO_8859_1));
        return obj("result", 2);
    }

    // ---- login and password

    private static JSONObject login(Map<String, String> p) throws Exception {
        JSONObject u = find(data.getJSONArray("users"), "user", get(p, "user").toLowerCase());
        if (u == null || !u.getString("password").equals(p.get("password"))) {
            return obj("result", 0).put("msg", "Wrong user name or password.");
        }
        sessions.add(u.getString("user"));
        int ver = data.getInt("auth_ver");
        boolean update = number(p.get("auth_ver"), 0) < ver;
        JSONObject reply = obj("result", 1).put("header",
                obj("client_ver", data.get("client_ver")).put("update", update).put("ver", ver));
        if (update) {
            JSONObject functions = new JSONObject();
            JSONObject modules = data.getJSONObject("modules");
            for (Iterator<String> it = modules.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject m = modules.getJSONObject(name);
                functions.put(name, obj("search", fields(m.getJSONArray("search")))
                        .put("result", fields(m.getJSONArray("result"))).put("actions", m.get("actions")));
            }
            reply.put("functions", functions);
        }
        return reply;
    }

    /** [name, type, alias, priority?] lists as {name: {name, type, alias, priority}}; priority defaults to the place. */
    private static JSONObject fields(JSONArray list) throws Exception {
        JSONObject out = new JSONObject();
        for (int i = 0; i < list.length(); i++) {
            JSONArray f = list.getJSONArray(i);
            out.put(f.getString(0), obj("name", f.get(0)).put("type", f.get(1)).put("alias", f.get(2)).put("priority", f.optInt(3, i + 1)));
        }
        return out;
    }

    private static JSONObject changePassword(JSONObject u, Map<String, String> p) throws Exception {
        if (!sessions.contains(u.getString("user"))) {
            return obj("result", 4);
        }
        if (!u.getString("password").equals(p.get("oldpass")) || get(p, "newpass").length() < 6) {
            return obj("result", 0).put("msg", "Wrong old password, or a new one shorter than six characters.");
        }
        u.put("password", p.get("newpass"));
        return obj("result", 1);
    }

    // ---- shipments: home, history, KPI

    /** The shipments of the user's company, or in person mode those the user handles. */
    private static List<JSONObject> shipments(JSONObject u, boolean own) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray("shipments");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (s.get("co").equals(u.get("co")) && (!own || s.get("person").equals(u.get("user")))) {
                list.add(s);
            }
        }
        return list;
    }

    /** Home: the shipments not yet delivered; history: all, paged by offset and limit. Newest first. */
    private static JSONObject homeList(JSONObject u, Map<String, String> p, boolean all) throws Exception {
        List<JSONObject> list = shipments(u, "true".equals(p.get("personal_mode")));
        list.sort(Comparator.comparing((JSONObject s) -> s.optString("etd")).reversed());
        int offset = all ? number(p.get("offset"), 0) : 0;
        int limit = all ? number(p.get("limit"), 10) : Integer.MAX_VALUE;
        JSONArray out = new JSONArray();
        int n = 0;
        for (JSONObject s : list) {
            int stage = s.getInt("stage");
            if ((!all && stage == 3) || n++ < offset || out.length() == limit) {
                continue;
            }
            out.put(obj("title", s.get("h_bol")).put("date", "ETA " + s.get("eta"))
                    .put("description", s.get("shipper") + " to " + s.get("consignee")).put("po_no", s.get("po_no"))
                    .put("detail", (s.get("vessel") + " " + s.optString("voyage")).trim()).put("port", route(s))
                    .put("icon", s.get("mode").equals("air") ? "mode_air_search" : "mode_bl")
                    .put("transport_stage", String.valueOf(stage)).put("hbol", s.get("h_bol")).put("serial_no", s.get("id"))
                    .put("locations", locations(s)).put("location_eta", stage >= 2).put("location_etd", stage < 2));
        }
        return obj("result", 2).put("container_list", out).put("err_msg", "");
    }

    /** This month's departures, then one chart per KPI of the data, counted over its module's rows. */
    private static JSONObject kpi(JSONObject u, Map<String, String> p) throws Exception {
        List<JSONObject> mine = shipments(u, "true".equals(p.get("personal_mode")));
        int[] counts = new int[3];
        for (JSONObject s : mine) {
            JSONArray c = s.optJSONArray("ctnrs");
            if (s.getString("etd").startsWith(data.getString("today").substring(0, 7))) {
                counts[0]++;
                for (int i = 0; c != null && i < c.length(); i++) {
                    counts[1]++;
                    counts[2] += c.getJSONObject(i).getString("size").startsWith("20") ? 1 : 2;
                }
            }
        }
        JSONArray months = new JSONArray();
        String[] keys = {"Shipment", "Container", "TEU"};
        for (int i = 0; i < 3; i++) {
            months.put(obj("key", keys[i]).put("val", "" + counts[i]).put("color", COLORS[i]));
        }
        JSONArray charts = new JSONArray();
        JSONArray defs = data.getJSONArray("kpi");
        for (int k = 0; k < defs.length(); k++) {
            JSONObject def = defs.getJSONObject(k);
            Map<String, Integer> sectors = new LinkedHashMap<>();
            List<JSONObject> rows = rows(module(def.getString("module")).getString("from"), mine);
            for (JSONObject row : rows) {
                sectors.merge(sector(row, def.getString("by")), 1, Integer::sum);
            }
            JSONArray values = new JSONArray();
            for (Map.Entry<String, Integer> e : sectors.entrySet()) {
                values.put(obj("A_val", "" + e.getValue()).put("full_title", e.getKey()).put("title", e.getKey())
                        .put("color", COLORS[values.length() % COLORS.length]).put("display", true));
            }
            charts.put(obj("name", def.get("name")).put("total", rows.size()).put("module_name", def.get("module")).put("arr_val", values));
        }
        return obj("result", 2).put("month", months).put("KPI", charts);
    }

    private static String sector(JSONObject row, String by) throws Exception {
        return by.equals("stage") ? data.getJSONArray("stages").getString(row.getInt("stage")) : port(row.getString(by)).getString(0);
    }

    // ---- search

    private static JSONObject module(String name) throws Exception {
        return data.getJSONObject("modules").optJSONObject(name);
    }

    /** One row per shipment (ocean, air), or per container or document with its shipment's fields. */
    private static List<JSONObject> rows(String from, List<JSONObject> ships) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : ships) {
            JSONArray parts = s.optJSONArray(from.equals("container") ? "ctnrs" : "docs");
            if (s.get("mode").equals(from)) {
                rows.add(s);
            }
            for (int i = 0; parts != null && (from.equals("container") || from.equals("document")) && i < parts.length(); i++) {
                rows.add(merge(s, parts.getJSONObject(i)));
            }
        }
        return rows;
    }

    private static JSONObject search(JSONObject u, Map<String, String> p, String name) throws Exception {
        JSONObject m = module(name);
        if (m == null) {
            return obj("result", 0).put("err_msg", "No module " + name + ".");
        }
        JSONObject kpi = "true".equals(p.get("is_kpi")) ? find(data.getJSONArray("kpi"), "name", p.get("name")) : null;
        String keyword = get(p, "keyword").trim().toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows(m.getString("from"), shipments(u, false))) {
            if ((kpi == null || sector(row, kpi.getString("by")).equals(p.get("sector")))
                    && (keyword.isEmpty() || hasKeyword(m, row, keyword)) && matches(m.getJSONArray("search"), row, p)) {
                found.add(row);
            }
        }
        int offset = number(p.get("offset"), 0);
        JSONArray items = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + number(p.get("limit"), 20); i++) {
            items.put(item(name, m, found.get(i), get(p, "columns")));
        }
        if (found.isEmpty()) {
            return obj("result", 0).put("err_msg", "No " + name + " matches the search.");
        }
        return obj("result", 2).put("title", name).put("items", items)
                .put("row_actions", m.getJSONObject("actions").names()).put("menu", data.getJSONArray("result_menu"));
    }

    private static boolean hasKeyword(JSONObject m, JSONObject row, String keyword) throws Exception {
        for (String list : new String[]{"search", "result"}) {
            for (int i = 0; i < m.getJSONArray(list).length(); i++) {
                if (value(row, m.getJSONArray(list).getJSONArray(i).getString(0)).toLowerCase().contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Text fields match a part, ints and booleans the whole value, times their _from/_to range (M/D/YYYY). */
    private static boolean matches(JSONArray fields, JSONObject row, Map<String, String> p) throws Exception {
        for (int i = 0; i < fields.length(); i++) {
            String name = fields.getJSONArray(i).getString(0);
            String type = fields.getJSONArray(i).getString(1);
            String v = value(row, name);
            String want = get(p, name).trim();
            String from = date(p.get(name + "_from"));
            String to = date(p.get(name + "_to"));
            if ((type.equals("time") && ((from != null && v.compareTo(from) < 0) || (to != null && v.compareTo(to) > 0)))
                    || (!type.equals("time") && !want.isEmpty()
                    && (type.equals("string") ? !v.toLowerCase().contains(want.toLowerCase()) : !v.equals(want)))) {
                return false;
            }
        }
        return true;
    }

    private static String date(String mdy) {
        String[] d = mdy == null ? new String[0] : mdy.trim().split("/");
        return d.length == 3 ? String.format("%04d-%02d-%02d", number(d[2], 0), number(d[0], 0), number(d[1], 0)) : null;
    }

    private static JSONObject item(String name, JSONObject m, JSONObject row, String columns) throws Exception {
        JSONObject it = obj("type", m.getInt("type"));
        if (m.getString("from").equals("document")) {
            return it.put("fileName", row.get("file_name")).put("fileType", row.get("file_type"))
                    .put("po", row.get("po_no")).put("bol", row.get("h_bol")).put("rowActionParameters",
                            new JSONArray().put(obj("url", url + DOC + row.get("doc_id")).put("file_name", row.get("file_name"))));
        }
        JSONArray show = m.getJSONArray("show");
        JSONArray result = m.getJSONArray("result");
        JSONArray addition = new JSONArray();
        for (String column : columns.split(",")) {
            for (int i = 0; i < result.length(); i++) {
                if (result.getJSONArray(i).getString(0).equals(column)) {
                    addition.put(obj("name", result.getJSONArray(i).get(2)).put("value", value(row, column)));
                }
            }
        }
        boolean box = m.getString("from").equals("container");
        return it.put("title", value(row, show.getString(0))).put("desc", value(row, show.getString(1)))
                .put("detail", value(row, show.getString(2))).put("date", value(row, show.getString(3)))
                .put("port", route(row)).put("consignee", row.get("consignee")).put("icon", m.get("icon"))
                .put("transport_stage", row.getInt("stage")).put("addition", addition)
                .put("rowActionParameters", new JSONArray().put(obj("function_name", name)
                        .put("cargo_criterion", row.get(box ? "ctnr" : "h_bol")).put("criterion_type", box ? 1 : 0).put("_id", row.get("id"))));
    }

    // ---- detail of one shipment

    /** Finds the shipment by H B/L (criterion_type 0) or container number (1) and builds the groups of the action. */
    private static JSONObject detail(JSONObject u, Map<String, String> p, String type) throws Exception {
        if (!sessions.contains(u.getString("user"))) {
            return obj("result", 4);
        }
        boolean byBox = "1".equals(p.get("criterion_type"));
        String criterion = get(p, "cargo_criterion").trim();
        JSONObject s = null;
        JSONObject row = null;
        for (JSONObject x : shipments(u, false)) {
            if (!byBox && x.getString("h_bol").equalsIgnoreCase(criterion)) {
                s = row = x;
            }
            JSONArray boxes = x.optJSONArray("ctnrs");
            for (int i = 0; byBox && boxes != null && i < boxes.length(); i++) {
                if (boxes.getJSONObject(i).getString("ctnr").equalsIgnoreCase(criterion)) {
                    s = x;
                    row = merge(x, boxes.getJSONObject(i));
                }
            }
        }
        JSONObject reply = obj("result", 1);
        List<JSONObject> groups = new ArrayList<>();
        if (s != null) {
            boolean air = s.get("mode").equals("air");
            String name = module(get(p, "function_name")) != null ? get(p, "function_name")
                    : air ? "Air AWB Info." : byBox ? "Container detail" : "Ocean B/L info.";
            JSONObject summary = obj("_name", "Shipment").put("_type", "mapping");
            JSONArray f = module(name).getJSONArray("result");
            int n = 0;
            for (int i = 0; i < f.length(); i++) {
                String v = value(row, f.getJSONArray(i).getString(0));
                if (!v.isEmpty()) {
                    summary.put("item" + n++, obj(f.getJSONArray(i).getString(2), v));
                }
            }
            summary.put("item" + n++, obj("Status", sector(s, "stage"))).put("count", n);
            if (type.equals("Tracking") || type.equals("Tracing")) {
                groups.add(summary);
                groups.add(tracking(s));
            } else if (type.equals("Detail")) {
                groups.add(summary);
                groups.add(cargo(s, air));
                groups.add(communication(u, s));
            } else if (type.equals("Document") || type.equals("Download")) {
                groups.add(documents(s));
                reply.put("email", u.get("email")).put("email_subject", "Documents of " + s.get("h_bol"))
                        .put("email_content", "Please find the document of " + s.get("h_bol") + " attached.");
            }
            reply.put("backup_port", s.getInt("stage") >= 2 ? "pod" : "pol");
        }
        reply.put("count", groups.size());
        for (int i = 0; i < groups.size(); i++) {
            reply.put("group" + i, groups.get(i));
        }
        return reply;
    }

    /** The events, latest first, and the shipment's places for the map. */
    private static JSONObject tracking(JSONObject s) throws Exception {
        JSONArray events = s.getJSONArray("events");
        JSONObject g = obj("_name", "Tracking").put("_type", "tracking").put("count", events.length()).put("location", locations(s));
        for (int i = 0; i < events.length(); i++) {
            JSONArray e = events.getJSONArray(events.length() - 1 - i);
            g.put("item" + i, obj("icon", e.get(1)).put("msg", e.get(0) + "  " + e.get(2)));
        }
        return g;
    }

    private static JSONObject cargo(JSONObject s, boolean air) throws Exception {
        JSONObject g = obj("_name", air ? "Cargo" : "Containers").put("_type", "list");
        if (air) {
            return g.put("count", 1).put("line0", s.get("pieces") + " pieces, " + s.get("weight"));
        }
        JSONArray boxes = s.getJSONArray("ctnrs");
        for (int i = 0; i < boxes.length(); i++) {
            JSONObject b = boxes.getJSONObject(i);
            g.put("line" + i, b.get("ctnr") + "  " + b.get("size") + "  seal " + b.get("seal"));
        }
        return g.put("count", boxes.length());
    }

    private static JSONObject communication(JSONObject u, JSONObject s) throws Exception {
        JSONArray thread = s.getJSONArray("comm");
        JSONObject g = obj("_name", "Communication").put("_type", "communication").put("receipt", data.get("service_email"))
                .put("cc", u.get("email")).put("edit_content", "").put("serial_no", s.get("id")).put("count", thread.length());
        for (int i = 0; i < thread.length(); i++) {
            JSONArray m = thread.getJSONArray(i);
            g.put("item" + i, obj("Sender", m.get(0)).put("mst_time", m.get(1)).put("msg", m.get(2)).put("email_url", "mailto:" + m.get(0)));
        }
        return g;
    }

    private static JSONObject documents(JSONObject s) throws Exception {
        StringBuilder html = new StringBuilder("<table border=\"1\"><tr><th>Document</th><th>Type</th><th>Issued</th></tr>");
        JSONArray docs = s.getJSONArray("docs");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            html.append("<tr><td><a href=\"").append(url).append(DOC).append(d.get("doc_id")).append("\">").append(d.get("file_name"))
                    .append("</a></td><td>").append(d.get("file_type")).append("</td><td>").append(d.get("file_date")).append("</td></tr>");
        }
        html.append(docs.length() == 0 ? "<tr><td colspan=\"3\">No document yet.</td></tr></table>" : "</table>");
        return obj("_name", "Documents").put("_type", "table").put("content", html.toString());
    }

    /** The file of a document of the user's company, named in Content-Disposition. */
    private static Object document(Map<String, String> headers, Map<String, String> p) throws Exception {
        JSONObject u = find(data.getJSONArray("users"), "user", get(p, "user").toLowerCase());
        for (JSONObject s : u == null || !u.get("password").equals(p.get("pwd")) ? new ArrayList<JSONObject>() : shipments(u, false)) {
            JSONObject d = find(s.getJSONArray("docs"), "doc_id", p.get("doc_id"));
            if (d != null) {
                headers.put("Content-Type", "application/pdf");
                headers.put("Content-Disposition", "attachment; filename=\"" + d.get("file_name") + "\"");
                return Files.readAllBytes(Paths.get(DIR, d.getString("file")));
            }
        }
        return null;
    }

    /** Adds the message to the shipment's communication thread and to the outbox. */
    private static JSONObject email(JSONObject u, Map<String, String> p) throws Exception {
        String msg = get(p, "msg").trim();
        JSONObject s = null;
        for (JSONObject x : shipments(u, false)) {
            s = x.get("id").equals(p.get("serial_no")) ? x : s;
        }
        if (msg.isEmpty() || s == null) {
            return obj("result", 0).put("err_msg", msg.isEmpty() ? "The message is empty." : "No such shipment.");
        }
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        s.getJSONArray("comm").put(new JSONArray().put(u.get("email")).put(time).put(msg));
        outbox.add("to " + data.get("service_email") + " cc " + get(p, "cc") + ": " + msg);
        return obj("result", 2);
    }

    // ---- news, locations, version, tiles

    /** One page of the newest items whose id is below the cursor. */
    private static JSONObject news(String module, Map<String, String> p) throws Exception {
        JSONArray all = data.getJSONObject("news").optJSONArray(module);
        String cursor = get(p, "id");
        JSONObject records = new JSONObject();
        int n = 0;
        for (int i = 0; all != null && i < all.length() && n < number(p.get("limit"), 10); i++) {
            JSONObject a = all.getJSONObject(i);
            if (cursor.isEmpty() || number(a.getString("id"), 0) < number(cursor, 0)) {
                records.put("record" + n++, merge(obj("image", "").put("url",
                        url + "/mobile_news.php?module_name=" + URLEncoder.encode(module, UTF_8) + "&id=" + a.get("id")), a));
            }
        }
        return obj("result", 2).put("total", n).put("records", records);
    }

    private static JSONObject serviceLocations(Map<String, String> p) throws Exception {
        JSONArray all = data.getJSONArray("locations");
        JSONObject records = new JSONObject();
        for (int i = 0; i < all.length() && i < number(p.get("limit"), 999); i++) {
            records.put("record" + i, all.get(i));
        }
        return obj("result", 2).put("total", records.length()).put("records", records);
    }

    private static JSONObject version(Map<String, String> p) throws Exception {
        JSONObject latest = data.getJSONObject("latest");
        String[] have = (get(p, "ver") + ".0.0").split("\\.");
        String[] last = (latest.getString("ver") + ".0.0").split("\\.");
        int diff = 0;
        for (int i = 0; diff == 0 && i < 3; i++) {
            diff = number(last[i], 0) - number(have[i], 0);
        }
        JSONObject reply = obj("result", diff > 0 ? 2 : 1).put("ver", latest.get("ver"));
        return diff > 0 ? reply.put("url", url + latest.get("url")).put("change_log", latest.get("change_log")) : reply;
    }

    /** A plain land-coloured 512 px tile with a thin border; no map is drawn. */
    private static byte[] tile() throws IOException {
        if (tile == null) {
            BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 512; x++) {
                for (int y = 0; y < 512; y++) {
                    image.setRGB(x, y, x % 511 == 0 || y % 511 == 0 ? 0xC9C3B3 : 0xECE8DC);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            tile = out.toByteArray();
        }
        return tile;
    }

    // ---- small helpers

    /** Where the shipment is: a position of the data while it travels, else the port of its stage. */
    private static JSONObject locations(JSONObject s) throws Exception {
        int stage = s.getInt("stage");
        JSONArray at = s.optJSONArray("cur");
        JSONObject current = at == null ? place(s.getString(stage < 2 ? "pol" : stage == 2 ? "pod" : "del"))
                : obj("name", at.get(2)).put("addr", at.get(2)).put("lat", at.get(0)).put("lon", at.get(1));
        return obj("por", place(s.getString("por"))).put("pol", place(s.getString("pol"))).put("pod", place(s.getString("pod")))
                .put("destination", place(s.getString("del"))).put("current", current);
    }

    private static JSONObject place(String code) throws Exception {
        JSONArray p = port(code);
        return obj("name", p.get(0)).put("addr", p.get(1)).put("lat", p.get(2)).put("lon", p.get(3));
    }

    private static JSONArray port(String code) throws Exception {
        return data.getJSONObject("ports").getJSONArray(code);
    }

    private static String route(JSONObject s) throws Exception {
        return port(s.getString("pol")).getString(0) + " - " + port(s.getString("pod")).getString(0);
    }

    /** A field's text; a port code also shows its name, e.g. "Shanghai (CNSHA)". */
    private static String value(JSONObject row, String name) throws Exception {
        String v = row.optString(name);
        JSONArray p = data.getJSONObject("ports").optJSONArray(v);
        return p == null ? v : p.getString(0) + " (" + v + ")";
    }

    private static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject merge(JSONObject a, JSONObject b) throws Exception {
        JSONObject m = new JSONObject();
        for (JSONObject o : new JSONObject[]{a, b}) {
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, o.get(k));
            }
        }
        return m;
    }

    private static JSONObject obj(String key, Object value) throws Exception {
        return new JSONObject().put(key, value);
    }

    private static String get(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
