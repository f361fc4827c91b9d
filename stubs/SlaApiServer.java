/*
 * Stand-in for the SLA API server, which can't be had here. It is not the real server: it serves
 * the app's four endpoints (login_api.asp, company_api.asp, sla_api.asp, version_api.asp) under
 * /html/widget/ with the JDK alone, from two accounts and three companies kept in memory, and
 * computes every answer from their counts.
 *
 *   java stubs/SlaApiServer.java [port]     (port 8080 by default)
 *
 * The tests start it in-process. The app reaches it through -Dslawidget.baseUrl=http://127.0.0.1:PORT/html/widget/.
 * The latest version it offers is the app's own (1, "1.0") unless -Dstub.versionCode / -Dstub.versionName say otherwise.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SlaApiServer {
    /** The value the app sends in X-Api-Key (ApiConfig.APP_API_KEY); any other is refused. */
    static final String API_KEY = "YOUR_API_KEY";
    static final String[] PEAKS = {"morning", "afternoon", "evening", "night"};

    /** codes == null: every company (login type "admin"). */
    record Account(String id, String pw, String adminId, String loginType, List<String> codes) {}

    static final class Company {
        final String code, name;
        int running, target, done, denied, weekAllow, weekDone, weekComplete;
        final int[][] peaks; // {done, target} for morning, afternoon, evening, night

        Company(String code, String name, int running, int target, int done, int denied,
                int weekAllow, int weekDone, int weekComplete, int[][] peaks) {
            this.code = code; this.name = name; this.running = running; this.target = target;
            this.done = done; this.denied = denied; this.weekAllow = weekAllow;
            this.weekDone = weekDone; this.weekComplete = weekComplete; this.peaks = peaks;
        }
    }

    private final List<Account> accounts = List.of(
            new Account("admin", "admin1234", "A001", "admin", null),
            new Account("manager", "manager1234", "M001", "manager", List.of("DP02", "DP03")));
    private final Map<String, Company> companies = new LinkedHashMap<>();
    private int latestVersionCode = Integer.getInteger("stub.versionCode", 1);
    private String latestVersionName = System.getProperty("stub.versionName", "1.0");
    private final HttpServer server;

    public SlaApiServer(int port) throws IOException {
        add(new Company("DP01", "강남점", 12, 150, 120, 0, 95, 88, 1234,
                new int[][] {{40, 40}, {30, 45}, {35, 50}, {15, 20}}));
        add(new Company("DP02", "서초점", 8, 100, 100, 5, 90, 92, 870,
                new int[][] {{30, 25}, {20, 25}, {45, 50}, {5, 0}}));
        add(new Company("DP03", "송파점", 5, 80, 20, 2, 85, 70, 455,
                new int[][] {{10, 20}, {5, 20}, {5, 25}, {0, 15}}));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/html/widget/", this::handle);
        server.start();
    }

    private void add(Company c) { companies.put(c.code, c); }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/html/widget/"; }

    public void stop() { server.stop(0); }

    /** Changes a company's counts of the day while the server runs. */
    public synchronized void setCounts(String dpCode, int done, int denied) {
        Company c = companies.get(dpCode);
        c.done = done;
        c.denied = denied;
    }

    public synchronized void setLatestVersion(int code, String name) {
        latestVersionCode = code;
        latestVersionName = name;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String json;
        if (!API_KEY.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
            json = fail("API 키가 올바르지 않습니다");
        } else {
            json = switch (endpoint) {
                case "login_api.asp" -> login(p.get("id"), p.get("pw"));
                case "company_api.asp" -> companies(p.get("admin_id"));
                case "sla_api.asp" -> sla(p.get("admin_id"), p.get("dpcode"));
                case "version_api.asp" -> "{\"result\":\"ok\",\"version_code\":" + latestVersionCode
                        + ",\"version_name\":" + str(latestVersionName) + ",\"download_url\":"
                        + str("http://" + ex.getRequestHeaders().getFirst("Host") + "/html/widget/download/slawidget.apk") + "}";
                default -> null;
            };
        }
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(json == null ? 404 : 200, json == null ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String login(String id, String pw) {
        for (Account a : accounts) {
            if (a.id().equals(id) && a.pw().equals(pw)) {
                String codes = a.codes() == null ? "" : ",\"dp_codes\":[" + String.join(",", a.codes().stream().map(SlaApiServer::str).toList()) + "]";
                return "{\"result\":\"ok\",\"admin_id\":" + str(a.adminId()) + ",\"login_type\":" + str(a.loginType()) + codes + "}";
            }
        }
        return fail("아이디 또는 비밀번호가 올바르지 않습니다");
    }

    private Account account(String adminId) {
        return accounts.stream().filter(a -> a.adminId().equals(adminId)).findFirst().orElse(null);
    }

    private List<Company> visible(Account a) {
        List<Company> list = new ArrayList<>();
        for (Company c : companies.values()) if (a.codes() == null || a.codes().contains(c.code)) list.add(c);
        return list;
    }

    private String companies(String adminId) {
        Account a = account(adminId);
        if (a == null) return fail("인증 실패: 알 수 없는 계정");
        List<String> items = visible(a).stream()
                .map(c -> "{\"dp_code\":" + str(c.code) + ",\"dp_name\":" + str(c.name) + "}").toList();
        return "{\"result\":\"ok\",\"list\":[" + String.join(",", items) + "]}";
    }

    private String sla(String adminId, String dpCode) {
        Account a = account(adminId);
        if (a == null) return fail("인증 실패: 알 수 없는 계정");
        Company c = visible(a).stream().filter(x -> x.code.equals(dpCode)).findFirst().orElse(null);
        if (c == null) return fail("접근 권한 없음: " + dpCode);
        int answered = c.done + c.denied;
        StringBuilder peaks = new StringBuilder();
        for (int i = 0; i < PEAKS.length; i++) {
            int done = c.peaks[i][0], target = c.peaks[i][1];
            peaks.append(i == 0 ? "" : ",").append('"').append(PEAKS[i]).append("\":{\"done\":").append(done)
                    .append(",\"target\":").append(target).append(",\"pct\":").append(target == 0 ? 0 : done * 100 / target).append('}');
        }
        return "{\"result\":\"ok\",\"data\":{\"dp_code\":" + str(c.code) + ",\"dp_name\":" + str(c.name)
                + ",\"today\":" + str(LocalDate.now().toString()) + ",\"running\":" + c.running
                + ",\"set_count\":" + c.target + ",\"remain\":" + Math.max(0, c.target - c.done)
                + ",\"total_done\":" + c.done + ",\"total_deny\":" + c.denied
                + ",\"accept_rate\":" + (answered == 0 ? 0 : c.done * 100 / answered)
                + ",\"week_allow\":" + c.weekAllow + ",\"week_done\":" + c.weekDone
                + ",\"week_complete\":" + c.weekComplete + ",\"peaks\":{" + peaks + "}}}";
    }

    private static String fail(String message) {
        return "{\"result\":\"fail\",\"message\":" + str(message) + "}";
    }

    private static String str(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        SlaApiServer s = new SlaApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SLA API stand-in serving " + s.baseUrl());
    }
}
