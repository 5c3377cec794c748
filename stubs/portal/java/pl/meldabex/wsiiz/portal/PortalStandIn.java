/*
 * Stand-in for the university portal's JSON API (api.aspx), which can't be had here. It answers
 * the requests the app sends, from its own data file (stubs/portal/portal-data.json, or the file
 * named by the system property portal.data) and per logged-in session, as a small HTTP/1.1
 * server on 127.0.0.1 only. POST /portal/api.aspx is the API; any GET under /portal/ returns the
 * placeholder photo.png that lies beside the data file (student photos).
 */
package pl.meldabex.wsiiz.portal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalStandIn {

    public static final int DEFAULT_PORT = 18480;
    private static final String COOKIE_NAME = "ASP.NET_SessionId";
    private static final String NO_SESSION = "No session for this request";
    private static final Locale PL = new Locale("pl", "PL");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");
    /** A timetable request is never expanded over more days than this. */
    private static final int MAX_RANGE_DAYS = 370;
    private static final Set<String> REQUESTS = new HashSet<String>(Arrays.asList("close_session",
            "choose_przyn", "rejestruj_urzadzenie_mobilne", "wyrejestruj_urzadzenie_mobilne",
            "get_dane_personalne_stud", "get_dane_personalne_prac", "get_dane_finansowe",
            "get_rok_akademicki", "get_plan_zajec", "get_plan_zajec_dydaktyk", "get_semestry",
            "get_oceny", "get_pracownik_tok", "get_grupy_prac", "get_oceny_prac", "get_ogloszenia",
            "ukryj_ogloszenie", "get_informacje", "szukaj_dydaktyka", "szukaj_studenta", "get_sale",
            "get_budynki", "get_gry"));

    /** One logged-in user; a student's field of study is the chosen one (the first until chosen). */
    private static class Session {
        final JSONObject mUser;
        final boolean mStudent;
        volatile JSONObject mField;

        Session(JSONObject user, boolean student) {
            mUser = user;
            mStudent = student;
            mField = student ? user.optJSONArray("kierunki").optJSONObject(0) : null;
        }

        String userKey() {
            return (mStudent ? "stud:" : "prac:") + mUser.optString("login");
        }
    }

    private final ServerSocket mSocket;
    private final ExecutorService mExecutor;
    private final Thread mAcceptor;
    private final JSONObject mData;
    private final byte[] mPhoto;
    private final List<JSONObject> mLessons = new ArrayList<JSONObject>();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Session> mSessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, Set<Integer>> mHiddenNews = new ConcurrentHashMap<String, Set<Integer>>();
    private final Map<String, Set<String>> mDevices = new ConcurrentHashMap<String, Set<String>>();
    /** The request keys received, in order, so a run can see what the app sent. */
    private final List<String> mReceived = new java.util.concurrent.CopyOnWriteArrayList<String>();

    private PortalStandIn(int port) throws IOException {
        Path dataFile = Paths.get(System.getProperty("portal.data", "stubs/portal/portal-data.json"));
        try {
            mData = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile, e);
        }
        mPhoto = Files.readAllBytes(dataFile.toAbsolutePath().resolveSibling("photo.png"));
        JSONArray lessons = mData.optJSONArray("zajecia");
        for (int i = 0; i < lessons.length(); i++) {
            mLessons.add(lessons.optJSONObject(i));
        }
        // Within a day, lessons come out in order of their start hour.
        mLessons.sort(Comparator.comparing((JSONObject l) -> l.optString("od")));

        mSocket = new ServerSocket();
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-stand-in-worker");
            t.setDaemon(true);
            return t;
        });
        mAcceptor = new Thread(this::acceptLoop, "portal-stand-in");
        mAcceptor.setDaemon(true);
        mAcceptor.start();
    }

    public static PortalStandIn start(int port) throws IOException {
        return new PortalStandIn(port);
    }

    /** The request keys received so far, in order. */
    public List<String> received() {
        return mReceived;
    }

    /** Returns once the port is free again. */
    public void stop() {
        try {
            mSocket.close();
            // The port is released only when the accepting thread has left accept().
            mAcceptor.join(5000);
        } catch (IOException | InterruptedException ignored) {
            // stopping anyway
        }
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        PortalStandIn portal = start(port);
        System.out.println("Portal stand-in at http://127.0.0.1:" + port + "/portal/api.aspx");
        portal.mAcceptor.join();
    }

    // ---- HTTP ----
    // A plain HTTP/1.1 server rather than com.sun.net.httpserver: that one sends "Set-cookie",
    // and the app looks the cookie up as "Set-Cookie" in a case-sensitive header map.

    private void acceptLoop() {
        while (!mSocket.isClosed()) {
            try {
                Socket socket = mSocket.accept();
                mExecutor.execute(() -> serve(socket));
            } catch (IOException | RejectedExecutionException e) {
                // closed by stop(), or a failed accept
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    String value = line.substring(colon + 1).trim();
                    headers.merge(name, value, (a, b) -> a + "; " + b);
                }
            }
            String path = requestLine.length > 1 ? requestLine[1].split("\\?")[0] : "";
            List<String> extraHeaders = new ArrayList<String>();
            if ("POST".equals(requestLine[0]) && path.equals("/portal/api.aspx")) {
                String body = new String(readBody(in, headers), StandardCharsets.UTF_8);
                JSONObject reply = api(body, sessionId(headers.get("cookie")), extraHeaders);
                respond(s, "200 OK", "application/json; charset=utf-8",
                        reply.toString().getBytes(StandardCharsets.UTF_8), extraHeaders);
            } else if ("GET".equals(requestLine[0]) && path.startsWith("/portal/")) {
                respond(s, "200 OK", "image/png", mPhoto, extraHeaders);
            } else {
                respond(s, "404 Not Found", "text/plain", new byte[0], extraHeaders);
            }
        } catch (IOException | RuntimeException e) {
            // a broken request: the connection is dropped
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) {
                // trailer lines
            }
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    private static void respond(Socket socket, String status, String type, byte[] body, List<String> extraHeaders)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        for (String header : extraHeaders) {
            head.append(header).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private JSONObject api(String body, String sessionId, List<String> extraHeaders) {
        try {
            JSONObject request = new JSONObject(body);
            if (request.length() != 1) {
                return status("bad request: one request key expected");
            }
            String key = request.keys().next();
            mReceived.add(key);
            Object arg = request.get(key);
            if (key.equals("open_session")) {
                return openSession(obj(arg), sessionId, extraHeaders);
            } else if (!REQUESTS.contains(key)) {
                return status("unknown request");
            }
            Session session = sessionId == null ? null : mSessions.get(sessionId);
            // Information is public: the app shows it in demo mode too, where nobody signs in.
            boolean open = key.equals("get_informacje");
            return session == null && !open ? status(NO_SESSION) : request(session, sessionId, key, arg);
        } catch (JSONException | DateTimeException | NumberFormatException e) {
            return status("bad request: " + e.getMessage());
        }
    }

    private static String sessionId(String cookieHeader) {
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(COOKIE_NAME)) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    // ---- requests ----

    private JSONObject openSession(JSONObject args, String oldId, List<String> extraHeaders) throws JSONException {
        String type = args.optString("type");
        JSONArray users = "stud".equals(type) ? mData.optJSONArray("studenci")
                : "prac".equals(type) ? mData.optJSONArray("dydaktycy") : new JSONArray();
        JSONObject user = null;
        for (int i = 0; i < users.length() && user == null; i++) {
            JSONObject u = users.optJSONObject(i);
            if (u.optString("login").equals(args.optString("login"))
                    && u.optString("password").equals(args.optString("password"))) {
                user = u;
            }
        }
        if (user == null) {
            return new JSONObject().put("not_passed", "Nieprawidłowy login lub hasło.");
        }
        if (oldId != null) {
            mSessions.remove(oldId);
        }
        String id = new BigInteger(120, mRandom).toString(32);
        Session session = new Session(user, "stud".equals(type));
        mSessions.put(id, session);
        extraHeaders.add("Set-Cookie: " + COOKIE_NAME + "=" + id + "; Path=/");

        JSONArray fields = user.optJSONArray("kierunki");
        if (session.mStudent && fields.length() > 1) {
            JSONArray choose = new JSONArray();
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                choose.put(new JSONObject().put("name", fieldName(field)).put("przyn", field.optInt("przyn")));
            }
            return new JSONObject().put("choose_przyn", choose);
        }
        return ok(true);
    }

    private JSONObject request(Session s, String sessionId, String key, Object arg) throws JSONException {
        switch (key) {
            case "close_session":
                mSessions.remove(sessionId);
                return ok(true);
            case "rejestruj_urzadzenie_mobilne":
            case "wyrejestruj_urzadzenie_mobilne": {
                String gcmId = obj(arg).optString("gcm_id");
                Set<String> devices = mDevices.computeIfAbsent(s.userKey(), k -> ConcurrentHashMap.newKeySet());
                if (key.startsWith("rejestruj")) {
                    devices.add(gcmId);
                } else {
                    devices.remove(gcmId);
                }
                return ok(!gcmId.isEmpty());
            }
            case "get_rok_akademicki":
                return new JSONObject().put("rok_akademicki", semesterOf(date(arg.toString())));
            case "get_ogloszenia":
                return new JSONObject().put("ogloszenia", news(s));
            case "ukryj_ogloszenie": {
                int newsId = toInt(arg);
                if (find(mData.optJSONArray("ogloszenia"), "id", newsId) == null) {
                    return status("unknown news");
                }
                mHiddenNews.computeIfAbsent(s.userKey(), k -> ConcurrentHashMap.newKeySet()).add(newsId);
                return ok(true);
            }
            case "get_informacje":
                return new JSONObject().put("informacje", copyAll(mData.optJSONArray("informacje")));
            case "get_gry":
                // All games, over or not: the app itself keeps those running now (Game.getAllGames).
                return new JSONObject().put("gry", copyAll(mData.optJSONArray("gry")));
            case "get_budynki":
                return new JSONObject().put("budynki", buildings());
            case "get_sale":
                return new JSONObject().put("sale", rooms(obj(arg)));
            case "szukaj_dydaktyka":
                return new JSONObject().put("dydaktycy", searchTeachers(arg.toString()));
            case "szukaj_studenta":
                return new JSONObject().put("studenci", searchStudents(arg.toString()));
            case "get_plan_zajec": {
                JSONObject args = obj(arg);
                String group;
                if (args.optInt("id", 0) != 0) {
                    JSONObject field = fieldById(args.optInt("id"));
                    group = field == null ? null : field.optString("grupa");
                } else if (s.mStudent) {
                    group = s.mField.optString("grupa");
                } else {
                    return status("wrong user type");
                }
                return new JSONObject().put("plan_zajec", timetable(args, "grupa", group, false));
            }
            case "get_plan_zajec_dydaktyk": {
                JSONObject args = obj(arg);
                int teacherId = args.optInt("id", 0);
                if (teacherId == 0) {
                    if (s.mStudent) {
                        return status("wrong user type");
                    }
                    teacherId = s.mUser.optInt("id");
                }
                return new JSONObject().put("plan_zajec_dydaktyk", timetable(args, "prowadzacy", teacherId, true));
            }
            default:
                return s.mStudent ? studentRequest(s, key, arg) : teacherRequest(s, key, arg);
        }
    }

    private JSONObject studentRequest(Session s, String key, Object arg) throws JSONException {
        JSONObject field = s.mField;
        switch (key) {
            case "choose_przyn": {
                JSONObject chosen = find(s.mUser.optJSONArray("kierunki"), "przyn", toInt(arg));
                if (chosen == null) {
                    return status("unknown field of study");
                }
                s.mField = chosen;
                return ok(true);
            }
            case "get_dane_personalne_stud": {
                JSONObject u = s.mUser;
                JSONObject data = copy(u, "login", "password", "kierunki", "photo");
                data.put("przyn", field.optInt("przyn"));
                data.put("wydzial", field.optString("wydzial"));
                data.put("kierunek", field.optString("kierunek"));
                data.put("adres_do_korespondencji_format", formatAddress(u.optJSONObject("adres_do_korespondencji")));
                return new JSONObject().put("dane_personalne_stud", data);
            }
            case "get_dane_finansowe":
                return new JSONObject().put("dane_finansowe", copy(field.optJSONObject("finanse")));
            case "get_semestry": {
                List<JSONObject> terms = list(field.optJSONArray("semestry"));
                // The app takes the last term as the current one.
                terms.sort(Comparator.comparingInt((JSONObject t) -> t.optInt("numer")));
                JSONArray result = new JSONArray();
                for (JSONObject term : terms) {
                    result.put(copy(term, "oceny"));
                }
                return new JSONObject().put("semestry", result);
            }
            case "get_oceny": {
                JSONObject term = find(field.optJSONArray("semestry"), "id", obj(arg).optInt("semester"));
                return term == null ? status("unknown semester") : new JSONObject().put("oceny", grades(field, term));
            }
            default:
                return status("wrong user type");
        }
    }

    private JSONObject teacherRequest(Session s, String key, Object arg) throws JSONException {
        JSONObject teacher = s.mUser;
        List<JSONObject> groups = list(teacher.optJSONArray("grupy"));
        switch (key) {
            case "get_dane_personalne_prac":
                return new JSONObject().put("dane_personalne_prac", copy(teacher, "login", "password", "grupy", "id"));
            case "get_pracownik_tok": {
                // The teacher's terms are those in which the teacher has groups.
                Set<Integer> terms = new TreeSet<Integer>();
                for (JSONObject group : groups) {
                    terms.add(group.optInt("rok") * 2 + (group.optBoolean("letni") ? 1 : 0));
                }
                JSONArray result = new JSONArray();
                for (int term : terms) {
                    boolean summer = term % 2 == 1;
                    result.put(new JSONObject().put("letni", summer ? "1" : "0")
                            .put("rok_akademicki", String.valueOf(term / 2))
                            .put("nazwa_pory_roku", summer ? "letni" : "zimowy"));
                }
                return new JSONObject().put("pracownik_tok", result);
            }
            case "get_grupy_prac": {
                JSONObject args = obj(arg);
                JSONArray result = new JSONArray();
                for (JSONObject group : groups) {
                    if (group.optInt("rok") == args.optInt("rok") && group.optBoolean("letni") == args.optBoolean("letni")) {
                        result.put(copy(group, "rok", "letni", "oceny"));
                    }
                }
                return new JSONObject().put("grupy_prac", result);
            }
            case "get_oceny_prac": {
                JSONObject args = obj(arg);
                JSONArray result = new JSONArray();
                for (JSONObject group : groups) {
                    if (group.optInt("id_grupy") == args.optInt("id_grupy")
                            && group.optInt("id_sprzedmiot") == args.optInt("id_sprzedmiot")
                            && group.optInt("id_zajęcia") == args.optInt("id_zajęcia")) {
                        JSONArray students = group.optJSONArray("oceny");
                        for (int i = 0; i < students.length(); i++) {
                            result.put(copy(students.optJSONObject(i)).put("lp", i + 1));
                        }
                    }
                }
                return new JSONObject().put("oceny_prac", result);
            }
            default:
                return status("wrong user type");
        }
    }

    // ---- the work behind the requests ----

    /** The semester holding the date: winter Oct 1 to the end of February, summer Mar 1 to Sep 30. */
    private static JSONObject semesterOf(LocalDate date) throws JSONException {
        LocalDate start;
        LocalDate end;
        int month = date.getMonthValue();
        if (month >= 3 && month <= 9) {
            start = LocalDate.of(date.getYear(), 3, 1);
            end = LocalDate.of(date.getYear(), 9, 30);
        } else {
            int autumnYear = month >= 10 ? date.getYear() : date.getYear() - 1;
            start = LocalDate.of(autumnYear, 10, 1);
            end = LocalDate.of(autumnYear + 1, 3, 1).minusDays(1);
        }
        return new JSONObject().put("poczatek_semestru", start.format(YYYYMMDD))
                .put("koniec_semestru", end.format(YYYYMMDD));
    }

    /**
     * Weekly lessons whose matchKey equals match, put on every date of the requested od..do range
     * that falls on their weekday, in order of date and hour.
     */
    private JSONArray timetable(JSONObject args, String matchKey, Object match, boolean forTeacher) throws JSONException {
        JSONArray result = new JSONArray();
        LocalDate from = date(args.getString("od"));
        LocalDate to = date(args.getString("do"));
        if (ChronoUnit.DAYS.between(from, to) > MAX_RANGE_DAYS) {
            to = from.plusDays(MAX_RANGE_DAYS);
        }
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            for (JSONObject lesson : mLessons) {
                if (lesson.optInt("dzien") != day.getDayOfWeek().getValue() || !String.valueOf(match).equals(lesson.optString(matchKey))) {
                    continue;
                }
                JSONObject room = find(mData.optJSONArray("sale"), "SalaID", lesson.optInt("sala"));
                JSONObject building = find(mData.optJSONArray("budynki"), "id", room.optInt("BudynekID"));
                JSONObject item = new JSONObject();
                // Unique per lesson and date: the app keeps timetable rows by this id.
                item.put("idZajElem", lesson.optInt("id") * 100000 + (int) day.toEpochDay());
                item.put("przedmiot", lesson.optString("przedmiot"));
                item.put("forma", lesson.optString("forma"));
                item.put("od", lesson.optString("od"));
                item.put("do", lesson.optString("do"));
                item.put("data", day.format(DAY));
                item.put("sala", room.optString("SkrotSali"));
                item.put("budynek", building.optString("nazwa"));
                item.put("idPietro", room.optInt("PietroID"));
                if (forTeacher) {
                    item.put("grupa", lesson.optString("grupa"));
                    item.put("idSala", room.optInt("SalaID"));
                    JSONObject field = fieldByGroup(lesson.optString("grupa"));
                    item.put("rodzaj", field == null ? "" : field.optString("rodzaj"));
                } else {
                    item.put("idSali", room.optInt("SalaID"));
                    item.put("prowadzacy", teacherName(lesson.optInt("prowadzacy")));
                }
                result.put(item);
            }
        }
        return result;
    }

    private JSONObject grades(JSONObject field, JSONObject term) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray grades = term.optJSONArray("oceny");
        for (int i = 0; i < grades.length(); i++) {
            JSONObject item = copy(grades.optJSONObject(i));
            String last = lastGrade(item);
            item.put("wystawil", teacherName(item.optInt("wystawil")));
            item.put("ocena", last);
            item.put("ocena_koncowa", last);
            items.put(item);
        }
        // The year's average takes the final grades of every term of the same academic year.
        List<JSONObject> sameYear = new ArrayList<JSONObject>();
        JSONArray terms = field.optJSONArray("semestry");
        for (int i = 0; i < terms.length(); i++) {
            JSONObject t = terms.optJSONObject(i);
            if (t.optString("rok_akademicki_norm").equals(term.optString("rok_akademicki_norm"))) {
                sameYear.add(t);
            }
        }
        return new JSONObject().put("srednia", average(Arrays.asList(term))).put("srednia_rok", average(sameYear))
                .put("dane", items);
    }

    private static String lastGrade(JSONObject grade) {
        JSONArray terms = grade.optJSONArray("terminy_oceny");
        String last = "";
        for (int i = 0; terms != null && i < terms.length(); i++) {
            String value = terms.optJSONObject(i).optString("Value");
            if (!value.isEmpty()) {
                last = value;
            }
        }
        return last;
    }

    /** Mean of the numeric final grades, as "4,25"; empty when there is none. */
    private static String average(List<JSONObject> terms) {
        double sum = 0;
        int count = 0;
        for (JSONObject term : terms) {
            JSONArray grades = term.optJSONArray("oceny");
            for (int i = 0; i < grades.length(); i++) {
                try {
                    sum += Double.parseDouble(lastGrade(grades.optJSONObject(i)).replace(',', '.'));
                    count++;
                } catch (NumberFormatException notNumeric) {
                    // e.g. "zal." or no grade yet
                }
            }
        }
        return count == 0 ? "" : String.format(Locale.ROOT, "%.2f", sum / count).replace('.', ',');
    }

    private JSONArray news(Session s) throws JSONException {
        Set<Integer> hidden = mHiddenNews.getOrDefault(s.userKey(), new HashSet<Integer>());
        List<JSONObject> news = list(mData.optJSONArray("ogloszenia"));
        news.sort(Comparator.comparing((JSONObject n) -> n.optString("od")).reversed());
        JSONArray result = new JSONArray();
        for (JSONObject item : news) {
            if (!hidden.contains(item.optInt("id"))) {
                result.put(copy(item));
            }
        }
        return result;
    }

    private JSONArray buildings() throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject building : list(mData.optJSONArray("budynki"))) {
            JSONObject item = copy(building, "pietra");
            JSONArray floors = new JSONArray();
            for (JSONObject floor : list(building.optJSONArray("pietra"))) {
                floors.put(copy(floor).put("IdBudynek", building.optInt("id")));
            }
            result.put(item.put("pietra", floors));
        }
        return result;
    }

    /** Rooms by idSala, by a piece of their name or short name, or all for id "0". */
    private JSONArray rooms(JSONObject query) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject room : list(mData.optJSONArray("sale"))) {
            boolean matches;
            if (query.has("idSala")) {
                matches = room.optInt("SalaID") == Integer.parseInt(query.getString("idSala").trim());
            } else if (query.has("nazwa")) {
                matches = contains(room.optString("NazwaSali"), query.getString("nazwa"))
                        || contains(room.optString("SkrotSali"), query.getString("nazwa"));
            } else {
                int id = Integer.parseInt(query.optString("id", "0").trim());
                matches = id == 0 || room.optInt("SalaID") == id;
            }
            if (!matches) {
                continue;
            }
            JSONObject building = find(mData.optJSONArray("budynki"), "id", room.optInt("BudynekID"));
            JSONObject floor = find(building.optJSONArray("pietra"), "IdPietro", room.optInt("PietroID"));
            result.put(copy(room).put("IdKampusu", building.optInt("id_kampusu"))
                    .put("NazwaBudynku", building.optString("nazwa")).put("SkrotBudynku", building.optString("skrot"))
                    .put("NazwaKampusu", building.optString("nazwa_kampusu"))
                    .put("NumerPietra", floor == null ? 0 : floor.optInt("Numer")));
        }
        return result;
    }

    private JSONArray searchTeachers(String text) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject t : list(mData.optJSONArray("dydaktycy"))) {
            if (contains(t.optString("imie") + " " + t.optString("nazwisko"), text)
                    || contains(t.optString("nazwisko") + " " + t.optString("imie"), text)) {
                result.put(new JSONObject().put("id", t.optInt("id")).put("nazwisko", t.optString("nazwisko"))
                        .put("imie", t.optString("imie")).put("tytul", t.optString("tytul"))
                        .put("stanowisko", t.optString("stanowisko")).put("email", t.optString("email"))
                        .put("telefon", t.optString("telefon_sluzbowy")));
            }
        }
        return result;
    }

    /** One hit per field of study; its id is the field's przyn, which get_plan_zajec takes as id. */
    private JSONArray searchStudents(String text) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject st : list(mData.optJSONArray("studenci"))) {
            if (!contains(st.optString("imie") + " " + st.optString("nazwisko"), text)
                    && !contains(st.optString("nazwisko") + " " + st.optString("imie"), text)
                    && !contains(st.optString("nr_albumu"), text)) {
                continue;
            }
            for (JSONObject field : list(st.optJSONArray("kierunki"))) {
                result.put(new JSONObject().put("id", field.optInt("przyn")).put("nazwisko", st.optString("nazwisko"))
                        .put("imie", st.optString("imie")).put("numer_albumu", st.optString("nr_albumu"))
                        .put("photo", st.optString("photo")).put("kierunek", field.optString("kierunek"))
                        .put("rodzaj", field.optString("rodzaj")).put("semestr", field.optString("semestr"))
                        .put("typ", field.optString("typ")).put("wydzial", field.optString("wydzial")));
            }
        }
        return result;
    }

    // ---- lookups ----

    private String teacherName(int teacherId) {
        JSONObject t = find(mData.optJSONArray("dydaktycy"), "id", teacherId);
        return t == null ? "" : t.optString("tytul") + " " + t.optString("imie") + " " + t.optString("nazwisko");
    }

    private JSONObject fieldById(int przyn) {
        for (JSONObject st : list(mData.optJSONArray("studenci"))) {
            JSONObject field = find(st.optJSONArray("kierunki"), "przyn", przyn);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    private JSONObject fieldByGroup(String group) {
        for (JSONObject st : list(mData.optJSONArray("studenci"))) {
            for (JSONObject field : list(st.optJSONArray("kierunki"))) {
                if (field.optString("grupa").equals(group)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static String fieldName(JSONObject field) {
        return field.optString("kierunek") + ", " + field.optString("rodzaj") + " " + field.optString("typ")
                + " (" + field.optString("wydzial") + ")";
    }

    private static String formatAddress(JSONObject a) {
        String flat = a.optString("nr_miesz");
        return a.optString("ulica") + " " + a.optString("nr_dom") + (flat.isEmpty() ? "" : "/" + flat) + ", "
                + a.optString("kod") + " " + a.optString("poczta");
    }

    // ---- JSON helpers ----

    private static JSONObject find(JSONArray array, String key, int value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optInt(key, Integer.MIN_VALUE) == value) {
                return item;
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optJSONObject(i));
        }
        return result;
    }

    /** A shallow copy of the object without the given keys. */
    private static JSONObject copy(JSONObject source, String... without) throws JSONException {
        JSONObject result = new JSONObject();
        List<String> skip = Arrays.asList(without);
        for (Iterator<String> keys = source.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!skip.contains(key)) {
                result.put(key, source.get(key));
            }
        }
        return result;
    }

    private static JSONArray copyAll(JSONArray array) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject item : list(array)) {
            result.put(copy(item));
        }
        return result;
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(PL).contains(part.trim().toLowerCase(PL));
    }

    /** The date of "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
    private static LocalDate date(String text) {
        return LocalDate.parse(text.trim().length() > 10 ? text.trim().substring(0, 10) : text.trim());
    }

    private static JSONObject obj(Object arg) throws JSONException {
        if (arg instanceof JSONObject) {
            return (JSONObject) arg;
        }
        throw new JSONException("an object argument was expected");
    }

    private static int toInt(Object arg) {
        return arg instanceof Number ? ((Number) arg).intValue() : Integer.parseInt(arg.toString().trim());
    }

    private static JSONObject ok(boolean ok) throws JSONException {
        return new JSONObject().put("OK", ok);
    }

    private static JSONObject status(String status) {
        try {
            return new JSONObject().put("Status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
