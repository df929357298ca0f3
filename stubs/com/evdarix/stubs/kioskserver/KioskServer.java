/*
 * A single context on "/" sends every request to handle, which picks the API, access, cover or
 * video branch by path; a throwable becomes a 500 carrying its text, and the exchange is closed in
 * every case. An API call is dispatched by service and method to a handler whose return value is
 * wrapped as result.value, while a CallError becomes a JSON-RPC error object. Catalog files are
 * read once in the constructor; rights, tickets, push tokens and built archives sit in concurrent
 * maps shared by the pool threads, and each issue's archive is built once and then reused.
 */
package com.evdarix.stubs.kioskserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.arnx.jsonic.JSON;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * STAND-IN for the kiosk platform: its JSON-RPC 2.0 API, its content host, its cover host, and the
 * video service's find_video_by_id call. A small HTTP server bound to 127.0.0.1 that answers from
 * its data files (a folder, stubs/kioskserver by default: catalog.json, members.json, terms.json,
 * consumables.json, videos.json, covers/ and the sample-issue/ folder every issue archive is built
 * from). Rights live in memory: they start from the members' grants and follow what is registered,
 * used or granted while it runs.
 *
 * Endpoints, under http://127.0.0.1:PORT/ :
 * - api/4.0/SERVICE (POST, JSON-RPC): member/authenticate, push/register, catalog/retrieve,
 *   category/retrieve, issue/retrieve, right/retrieve, ticket/create, consumable/use,
 *   inapppurchase/register_issue, inapppurchase/register_term, consumable/retrieve, term/retrieve.
 * - access/TICKET (GET, Range honoured): the ticket's issue as a gzip-compressed tar.
 * - covers/ISSUE.png and thumbnail/issue/ISSUE/front/ANY (GET): the issue's cover.
 * - services/library?command=find_video_by_id&video_id=ID&token=T (GET): {"name","FLVURL"}.
 */
public class KioskServer {

    private static final String API_PATH = "/api/4.0/";
    private static final String ACCESS_PATH = "/access/";
    private static final String COVERS_PATH = "/covers/";
    private static final String THUMBNAILS_PATH = "/thumbnail/issue/";
    private static final String VIDEO_PATH = "/services/library";

    private final File mDataDir;
    private final HttpServer mServer;
    private final List<Map<String, Object>> mCategories;
    private final List<Map<String, Object>> mTitles;
    private final List<Map<String, Object>> mMembers;
    private final List<Map<String, Object>> mTerms;
    private final List<Map<String, Object>> mConsumables;
    private final List<Map<String, Object>> mVideos;
    /** Issue rights and term rights by holder (a member mid, or "device:" + device id). */
    private final Map<String, Set<String>> mIssueRights = new ConcurrentHashMap<String, Set<String>>();
    private final Map<String, Set<String>> mTermRights = new ConcurrentHashMap<String, Set<String>>();
    private final Map<String, Map<String, Object>> mTickets = new ConcurrentHashMap<String, Map<String, Object>>();
    private final Map<String, byte[]> mArchives = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> mPushTokens = new ConcurrentHashMap<String, String>();

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) with the data in stubs/kioskserver. */
    public static KioskServer start(int port) throws IOException {
        return start(new File("stubs/kioskserver"), port);
    }

    public static KioskServer start(File dataDir, int port) throws IOException {
        KioskServer server = new KioskServer(dataDir, port);
        server.mServer.start();
        return server;
    }

    /** Runs a server until the process ends: arguments [port [data folder]]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        KioskServer server = args.length > 1 ? start(new File(args[1]), port) : start(port);
        System.out.println("Kiosk platform stand-in: " + server.getPlatformBaseURL() + " , content: " + server.getDownloadURL());
    }

    @SuppressWarnings("unchecked")
    private KioskServer(File dataDir, int port) throws IOException {
        mDataDir = dataDir;
        Map<String, Object> catalog = (Map<String, Object>) readJSON("catalog.json");
        mCategories = (List<Map<String, Object>>) catalog.get("categories");
        mTitles = (List<Map<String, Object>>) catalog.get("titles");
        mMembers = (List<Map<String, Object>>) readJSON("members.json");
        mTerms = (List<Map<String, Object>>) readJSON("terms.json");
        mConsumables = (List<Map<String, Object>>) readJSON("consumables.json");
        mVideos = (List<Map<String, Object>>) readJSON("videos.json");
        for (Map<String, Object> member : mMembers) {
            rightsOf(mIssueRights, (String) member.get("mid")).addAll((List<String>) member.get("issues"));
            rightsOf(mTermRights, (String) member.get("mid")).addAll((List<String>) member.get("terms"));
        }

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Throwable e) {
                send(exchange, 500, "text/plain", ("" + e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** The platform base URL the API services are appended to. */
    public String getPlatformBaseURL() {
        return getBaseURL() + API_PATH.substring(1);
    }

    /** The download URL ticket mids are appended to. */
    public String getDownloadURL() {
        return getBaseURL() + ACCESS_PATH.substring(1);
    }

    public void stop() {
        mServer.stop(0);
    }

    private Object readJSON(String name) throws IOException {
        InputStream in = new FileInputStream(new File(mDataDir, name));
        try {
            return JSON.decode(in);
        } finally {
            in.close();
        }
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(API_PATH) && "POST".equals(exchange.getRequestMethod())) {
            handleCall(exchange, path.substring(API_PATH.length()));
        } else if (path.startsWith(ACCESS_PATH)) {
            handleAccess(exchange, path.substring(ACCESS_PATH.length()));
        } else if ((path.startsWith(COVERS_PATH) && path.endsWith(".png")) || (path.startsWith(THUMBNAILS_PATH) && path.indexOf("/front/") > 0)) {
            String mid = path.startsWith(COVERS_PATH) ? path.substring(COVERS_PATH.length(), path.length() - 4) : path.substring(THUMBNAILS_PATH.length(), path.indexOf("/front/"));
            File cover = new File(mDataDir, "covers/" + mid + ".png");
            if (findIssue(mid) == null) {
                send(exchange, 404, "text/plain", "Unknown issue".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/png", Files.readAllBytes((cover.exists() ? cover : new File(mDataDir, "covers/default.png")).toPath()));
            }
        } else if (path.equals(VIDEO_PATH)) {
            handleVideo(exchange);
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void handleCall(HttpExchange exchange, String service) throws IOException {
        Map<String, Object> request = JSON.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, Object> params = request.get("params") instanceof Map ? (Map<String, Object>) request.get("params") : new HashMap<String, Object>();
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("jsonrpc", "2.0");
        reply.put("id", request.get("id"));
        try {
            reply.put("result", Collections.singletonMap("value", call(service + "/" + request.get("method"), params)));
        } catch (CallError e) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("code", e.code);
            error.put("message", e.getMessage());
            reply.put("error", error);
        }
        send(exchange, 200, "application/json;charset=UTF-8", JSON.encode(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the ticket's archive, or the part of it a "Range: bytes=N-[M]" header asks for. */
    private void handleAccess(HttpExchange exchange, String ticketMid) throws IOException {
        Map<String, Object> ticket = mTickets.get(ticketMid);
        if (ticket == null || ((Number) ticket.get("expires")).longValue() < System.currentTimeMillis()) {
            send(exchange, 403, "text/plain", "Invalid or expired ticket".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] archive = archiveFor(findIssue((String) ticket.get("issue")));
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, "application/x-gzip", archive);
            return;
        }
        String[] bounds = range.substring(6).split("-", 2);
        long from = Long.parseLong(bounds[0].trim());
        long to = bounds.length > 1 && bounds[1].trim().length() > 0 ? Math.min(Long.parseLong(bounds[1].trim()), archive.length - 1) : archive.length - 1;
        if (from >= archive.length || from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + archive.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + archive.length);
        send(exchange, 206, "application/x-gzip", Arrays.copyOfRange(archive, (int) from, (int) to + 1));
    }

    private void handleVideo(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw != null ? raw : "").split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (!"find_video_by_id".equals(query.get("command"))) {
            answer.put("error", "Unknown command: " + query.get("command"));
        } else {
            for (Map<String, Object> video : mVideos) {
                if (video.get("id").equals(query.get("video_id"))) {
                    answer.put("name", video.get("name"));
                    answer.put("FLVURL", getBaseURL() + "media/" + video.get("file"));
                }
            }
            if (answer.isEmpty()) {
                answer.put("error", "Unknown video: " + query.get("video_id"));
            }
        }
        send(exchange, 200, "application/json;charset=UTF-8", JSON.encode(answer).getBytes(StandardCharsets.UTF_8));
    }

    // JSON-RPC calls

    private static class CallError extends Exception {
        final int code;

        CallError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Object call(String call, Map<String, Object> params) throws CallError {
        switch (call) {
            case "member/authenticate": return authenticate(params);
            case "push/register": return pushRegister(params);
            case "catalog/retrieve": return catalogRetrieve(params);
            case "category/retrieve": return categoryRetrieve(params);
            case "issue/retrieve": return issueRetrieve(params);
            case "right/retrieve": return rightRetrieve(params);
            case "ticket/create": return ticketCreate(params);
            case "consumable/use": return consumableUse(params);
            case "consumable/retrieve": return consumableRetrieve(params);
            case "term/retrieve": return termRetrieve(params);
            case "inapppurchase/register_issue": return registerIssue(params);
            case "inapppurchase/register_term": return registerTerm(params);
            default: throw new CallError(-32601, "Method not found: " + call);
        }
    }

    @SuppressWarnings("unchecked")
    private Object authenticate(Map<String, Object> params) throws CallError {
        Map<String, Object> sync = params.get("sync") instanceof Map ? (Map<String, Object>) params.get("sync") : new HashMap<String, Object>();
        Map<String, Object> login = sync.get("params") instanceof Map ? (Map<String, Object>) sync.get("params") : new HashMap<String, Object>();
        String database = (String) params.get("database");
        for (Map<String, Object> member : mMembers) {
            if (member.get("login").equals(login.get("login")) && member.get("password").equals(login.get("password"))
                    && (database == null || database.length() == 0 || database.equals(member.get("database")))) {
                Map<String, Object> value = new LinkedHashMap<String, Object>();
                value.put("mid", member.get("mid"));
                value.put("info", member.get("info"));
                return value;
            }
        }
        throw new CallError(1001, "Invalid login or password");
    }

    @SuppressWarnings("unchecked")
    private Object pushRegister(Map<String, Object> params) throws CallError {
        Map<String, Object> extra = params.get("params") instanceof Map ? (Map<String, Object>) params.get("params") : null;
        if (extra == null || !(extra.get("token") instanceof String)) {
            throw new CallError(-32602, "A push token is required");
        }
        mPushTokens.put("" + params.get("device_id"), (String) extra.get("token"));
        return Collections.singletonMap("registered", true);
    }

    @SuppressWarnings("unchecked")
    private Object categoryRetrieve(Map<String, Object> params) {
        List<Object> value = new ArrayList<Object>();
        for (Map<String, Object> category : mCategories) {
            Map<String, Object> view = new LinkedHashMap<String, Object>();
            view.put("mid", category.get("mid"));
            view.put("name", category.get("name"));
            if (Boolean.TRUE.equals(params.get("with_titles"))) {
                view.put("titles", category.get("titles"));
            }
            value.add(view);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private Object catalogRetrieve(Map<String, Object> params) {
        Set<String> holders = holders(params);
        String depth = params.get("depth") != null ? (String) params.get("depth") : "issue";
        int perVersion = intParam(params, "issues_by_version");
        List<Object> value = new ArrayList<Object>();
        for (Map<String, Object> title : mTitles) {
            if (!matches(params, "titles", title.get("mid")) || !matchesAny(params, "categories", (List<String>) title.get("categories"))) {
                continue;
            }
            Map<String, Object> titleView = titleView(title);
            if (!"title".equals(depth)) {
                List<Object> versions = new ArrayList<Object>();
                for (Map<String, Object> version : (List<Map<String, Object>>) title.get("versions")) {
                    if (!matches(params, "versions", version.get("mid"))) {
                        continue;
                    }
                    Map<String, Object> versionView = versionView(version);
                    if ("issue".equals(depth)) {
                        versionView.put("issues", issues(Collections.singletonList(version), params, holders, perVersion, false));
                    }
                    versions.add(versionView);
                }
                titleView.put("versions", versions);
            }
            value.add(titleView);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private Object issueRetrieve(Map<String, Object> params) {
        List<Map<String, Object>> versions = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> title : mTitles) {
            for (Map<String, Object> version : (List<Map<String, Object>>) title.get("versions")) {
                if (params.get("version") == null || params.get("version").equals(version.get("mid"))) {
                    versions.add(version);
                }
            }
        }
        return issues(versions, params, holders(params), intParam(params, "max_issues"), false);
    }

    @SuppressWarnings("unchecked")
    private Object rightRetrieve(Map<String, Object> params) {
        Set<String> holders = holders(params);
        List<Object> value = new ArrayList<Object>();
        for (Map<String, Object> title : mTitles) {
            if (!matches(params, "titles", title.get("mid")) || !matchesAny(params, "categories", (List<String>) title.get("categories"))) {
                continue;
            }
            List<Object> versions = new ArrayList<Object>();
            for (Map<String, Object> version : (List<Map<String, Object>>) title.get("versions")) {
                if (!matches(params, "versions", version.get("mid"))) {
                    continue;
                }
                List<Map<String, Object>> owned = issues(Collections.singletonList(version), params, holders, 0, true);
                if (!owned.isEmpty()) {
                    Map<String, Object> versionView = versionView(version);
                    versionView.put("issues", owned);
                    versions.add(versionView);
                }
            }
            if (!versions.isEmpty()) {
                Map<String, Object> titleView = titleView(title);
                titleView.put("versions", versions);
                value.add(titleView);
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private Object ticketCreate(Map<String, Object> params) throws CallError {
        Map<String, Object> issue = requireIssue(params.get("issue"));
        String format = (String) params.get("format");
        if (acceptedReleases(issue, format == null ? null : Collections.singletonList(format)).isEmpty()) {
            throw new CallError(1006, "No release of issue " + issue.get("mid") + " in format " + format);
        }
        if (!hasRight(issue, holders(params))) {
            throw new CallError(1002, "No right on issue " + issue.get("mid"));
        }
        int lifetime = intParam(params, "lifetime");
        Map<String, Object> ticket = new LinkedHashMap<String, Object>();
        ticket.put("mid", UUID.randomUUID().toString().replace("-", ""));
        ticket.put("issue", issue.get("mid"));
        ticket.put("format", format);
        ticket.put("expires", System.currentTimeMillis() + 1000L * (lifetime > 0 ? lifetime : 600));
        mTickets.put((String) ticket.get("mid"), ticket);
        return ticket;
    }

    @SuppressWarnings("unchecked")
    private Object consumableUse(Map<String, Object> params) throws CallError {
        Map<String, Object> issue = requireIssue(params.get("issue"));
        Set<String> holders = holders(params);
        for (Map<String, Object> consumable : mConsumables) {
            if (consumable.get("mid").equals(params.get("consumable")) && holders.contains(consumable.get("holder"))) {
                synchronized (consumable) {
                    int count = ((Number) consumable.get("count")).intValue();
                    if (count <= 0) {
                        throw new CallError(1004, "No unit left on consumable " + consumable.get("mid"));
                    }
                    consumable.put("count", count - 1);
                }
                rightsOf(mIssueRights, (String) consumable.get("holder")).add((String) issue.get("mid"));
                Map<String, Object> value = new LinkedHashMap<String, Object>();
                value.put("issue", issue.get("mid"));
                value.put("consumable", consumable.get("mid"));
                value.put("remaining", consumable.get("count"));
                return value;
            }
        }
        throw new CallError(1003, "Unknown consumable for these members: " + params.get("consumable"));
    }

    /** The consumables held by the device or the call's members, with their units left. */
    private Object consumableRetrieve(Map<String, Object> params) {
        Set<String> holders = holders(params);
        List<Object> value = new ArrayList<Object>();
        for (Map<String, Object> consumable : mConsumables) {
            if (holders.contains(consumable.get("holder"))) {
                Map<String, Object> view = new LinkedHashMap<String, Object>();
                view.put("mid", consumable.get("mid"));
                view.put("name", consumable.get("name"));
                view.put("count", consumable.get("count"));
                value.add(view);
            }
        }
        return value;
    }

    /** The terms on sale, with the product ids of the providers "with_product_ids" names. */
    @SuppressWarnings("unchecked")
    private Object termRetrieve(Map<String, Object> params) {
        List<Object> value = new ArrayList<Object>();
        for (Map<String, Object> term : mTerms) {
            Map<String, Object> view = new LinkedHashMap<String, Object>();
            view.put("mid", term.get("mid"));
            view.put("name", term.get("name"));
            view.put("versions", term.get("versions"));
            putProductIds(view, term, params);
            value.add(view);
        }
        return value;
    }

    private Object registerIssue(Map<String, Object> params) throws CallError {
        Map<String, Object> issue = requireIssue(params.get("issue"));
        checkPurchase(issue, params);
        rightsOf(mIssueRights, purchaser(params)).add((String) issue.get("mid"));
        Map<String, Object> value = new LinkedHashMap<String, Object>();
        value.put("issue", issue.get("mid"));
        value.put("price", params.get("price"));
        return value;
    }

    private Object registerTerm(Map<String, Object> params) throws CallError {
        Map<String, Object> term = null;
        for (Map<String, Object> candidate : mTerms) {
            if (candidate.get("mid").equals(params.get("term"))) {
                term = candidate;
            }
        }
        if (term == null) {
            throw new CallError(1003, "Unknown term: " + params.get("term"));
        }
        checkPurchase(term, params);
        rightsOf(mTermRights, purchaser(params)).add((String) term.get("mid"));
        return Collections.singletonMap("term", term.get("mid"));
    }

    /** A receipt is required, and the product must be one the provider sells this item as. */
    @SuppressWarnings("unchecked")
    private void checkPurchase(Map<String, Object> item, Map<String, Object> params) throws CallError {
        Object receipt = params.get("receipt");
        if (!(receipt instanceof String) || ((String) receipt).length() == 0) {
            throw new CallError(1005, "A receipt is required");
        }
        Map<String, List<String>> productIds = (Map<String, List<String>>) item.get("product_ids");
        List<String> ids = productIds.get(params.get("payment_service_provider"));
        if (ids == null || !ids.contains(params.get("product_id"))) {
            throw new CallError(1005, "Product " + params.get("product_id") + " is not sold as " + item.get("mid"));
        }
    }

    // Rights

    private static Set<String> rightsOf(Map<String, Set<String>> rights, String holder) {
        Set<String> set = rights.get(holder);
        if (set == null) {
            set = Collections.synchronizedSet(new HashSet<String>());
            rights.put(holder, set);
        }
        return set;
    }

    /** The device and the known members a call speaks for. */
    @SuppressWarnings("unchecked")
    private Set<String> holders(Map<String, Object> params) {
        Set<String> holders = new HashSet<String>();
        if (params.get("device_id") != null) {
            holders.add("device:" + params.get("device_id"));
        }
        if (params.get("members") instanceof List) {
            for (Object mid : (List<Object>) params.get("members")) {
                if (findMember(mid) != null) {
                    holders.add((String) mid);
                }
            }
        }
        return holders;
    }

    /** A purchase goes to the main member when it is a known one, else to the device. */
    private String purchaser(Map<String, Object> params) {
        return findMember(params.get("main_member")) != null ? (String) params.get("main_member") : "device:" + params.get("device_id");
    }

    private Map<String, Object> findMember(Object mid) {
        for (Map<String, Object> member : mMembers) {
            if (member.get("mid").equals(mid)) {
                return member;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private boolean hasRight(Map<String, Object> issue, Set<String> holders) {
        if (Boolean.TRUE.equals(issue.get("free"))) {
            return true;
        }
        return ownsIssue(issue, holders);
    }

    /** True when a holder registered, used or was granted the issue, or holds a term of its version. */
    @SuppressWarnings("unchecked")
    private boolean ownsIssue(Map<String, Object> issue, Set<String> holders) {
        String versionMid = (String) findVersionOf(issue).get("mid");
        for (String holder : holders) {
            if (rightsOf(mIssueRights, holder).contains(issue.get("mid"))) {
                return true;
            }
            for (Map<String, Object> term : mTerms) {
                if (rightsOf(mTermRights, holder).contains(term.get("mid")) && ((List<String>) term.get("versions")).contains(versionMid)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Catalog

    @SuppressWarnings("unchecked")
    private Map<String, Object> findIssue(String mid) {
        for (Map<String, Object> title : mTitles) {
            for (Map<String, Object> version : (List<Map<String, Object>>) title.get("versions")) {
                for (Map<String, Object> issue : (List<Map<String, Object>>) version.get("issues")) {
                    if (issue.get("mid").equals(mid)) {
                        return issue;
                    }
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> findVersionOf(Map<String, Object> issue) {
        for (Map<String, Object> title : mTitles) {
            for (Map<String, Object> version : (List<Map<String, Object>>) title.get("versions")) {
                if (((List<Object>) version.get("issues")).contains(issue)) {
                    return version;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> findTitleOf(Map<String, Object> version) {
        for (Map<String, Object> title : mTitles) {
            if (((List<Object>) title.get("versions")).contains(version)) {
                return title;
            }
        }
        return null;
    }

    private Map<String, Object> requireIssue(Object mid) throws CallError {
        Map<String, Object> issue = mid instanceof String ? findIssue((String) mid) : null;
        if (issue == null) {
            throw new CallError(1003, "Unknown issue: " + mid);
        }
        return issue;
    }

    /**
     * The versions' issues that pass the call's filters (issue mids, dates, accepted formats, and
     * only owned ones when asked), newest first, at most limit of them when limit is above 0.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> issues(List<Map<String, Object>> versions, Map<String, Object> params, Set<String> holders, int limit, boolean ownedOnly) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> version : versions) {
            for (Map<String, Object> issue : (List<Map<String, Object>>) version.get("issues")) {
                String date = (String) issue.get("date");
                if (!matches(params, "issues", issue.get("mid"))
                        || (params.get("start_date") instanceof String && date.compareTo((String) params.get("start_date")) < 0)
                        || (params.get("end_date") instanceof String && date.compareTo((String) params.get("end_date")) > 0)
                        || acceptedReleases(issue, (List<String>) params.get("accept_formats")).isEmpty()
                        || (ownedOnly && !ownsIssue(issue, holders))) {
                    continue;
                }
                found.add(issue);
            }
        }
        found.sort((a, b) -> ((String) b.get("date")).compareTo((String) a.get("date")));
        if (limit > 0 && found.size() > limit) {
            found = found.subList(0, limit);
        }
        List<Map<String, Object>> views = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> issue : found) {
            views.add(issueView(issue, params, holders));
        }
        return views;
    }

    @SuppressWarnings("unchecked")
    private List<Object> acceptedReleases(Map<String, Object> issue, List<String> formats) {
        List<Object> releases = new ArrayList<Object>();
        for (Map<String, Object> release : (List<Map<String, Object>>) issue.get("releases")) {
            if (formats == null || formats.contains(release.get("format"))) {
                releases.add(release);
            }
        }
        return releases;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> issueView(Map<String, Object> issue, Map<String, Object> params, Set<String> holders) {
        Map<String, Object> view = new LinkedHashMap<String, Object>();
        view.put("mid", issue.get("mid"));
        view.put("name", issue.get("name"));
        view.put("date", issue.get("date"));
        view.put("has_right", hasRight(issue, holders));
        view.put("releases", acceptedReleases(issue, (List<String>) params.get("accept_formats")));
        view.put("cover", getBaseURL() + COVERS_PATH.substring(1) + issue.get("mid") + ".png");
        if (Boolean.TRUE.equals(params.get("with_price"))) {
            view.put("price", issue.get("price"));
        }
        if (Boolean.TRUE.equals(params.get("with_number_of_pages"))) {
            view.put("number_of_pages", issue.get("number_of_pages"));
        }
        if (Boolean.TRUE.equals(params.get("with_size"))) {
            view.put("size", archiveFor(issue).length);
        }
        if (Boolean.TRUE.equals(params.get("with_add_ins"))) {
            view.put("add_ins", issue.get("add_ins"));
        }
        if (params.get("with_description") instanceof List) {
            Map<String, Object> description = new LinkedHashMap<String, Object>();
            for (String language : (List<String>) params.get("with_description")) {
                if (((Map<String, Object>) issue.get("description")).containsKey(language)) {
                    description.put(language, ((Map<String, Object>) issue.get("description")).get(language));
                }
            }
            view.put("description", description);
        }
        putProductIds(view, issue, params);
        return view;
    }

    /** Puts the item's product ids at the providers "with_product_ids" names; the key is left out when there are none. */
    @SuppressWarnings("unchecked")
    private static void putProductIds(Map<String, Object> view, Map<String, Object> item, Map<String, Object> params) {
        List<String> productIds = new ArrayList<String>();
        if (params.get("with_product_ids") instanceof List) {
            for (String provider : (List<String>) params.get("with_product_ids")) {
                Collection<String> ids = ((Map<String, List<String>>) item.get("product_ids")).get(provider);
                if (ids != null) {
                    productIds.addAll(ids);
                }
            }
        }
        if (!productIds.isEmpty()) {
            view.put("product_ids", productIds);
        }
    }

    private static Map<String, Object> titleView(Map<String, Object> title) {
        Map<String, Object> view = new LinkedHashMap<String, Object>();
        view.put("mid", title.get("mid"));
        view.put("title", title.get("title"));
        view.put("periodicity", title.get("periodicity"));
        return view;
    }

    private static Map<String, Object> versionView(Map<String, Object> version) {
        Map<String, Object> view = new LinkedHashMap<String, Object>();
        view.put("mid", version.get("mid"));
        view.put("name", version.get("name"));
        return view;
    }

    /** A list filter passes when the call doesn't give it, or when it holds the value. */
    @SuppressWarnings("unchecked")
    private static boolean matches(Map<String, Object> params, String key, Object value) {
        return !(params.get(key) instanceof List) || ((List<Object>) params.get(key)).contains(value);
    }

    @SuppressWarnings("unchecked")
    private static boolean matchesAny(Map<String, Object> params, String key, List<String> values) {
        if (!(params.get(key) instanceof List)) {
            return true;
        }
        for (String value : values) {
            if (((List<Object>) params.get(key)).contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static int intParam(Map<String, Object> params, String key) {
        return params.get(key) instanceof Number ? ((Number) params.get(key)).intValue() : 0;
    }

    // Archives

    /**
     * The issue's archive: the sample issue folder as a gzip-compressed tar, each folder's entry
     * before its files, with the issue's title and date put into its text files.
     */
    private byte[] archiveFor(Map<String, Object> issue) {
        return mArchives.computeIfAbsent((String) issue.get("mid"), mid -> {
            try {
                Map<String, Object> version = findVersionOf(issue);
                String title = findTitleOf(version).get("title") + " " + issue.get("name");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes));
                addToTar(tar, new File(mDataDir, "sample-issue"), "", title, (String) issue.get("date"));
                tar.close();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static void addToTar(TarArchiveOutputStream tar, File dir, String prefix, String title, String date) throws IOException {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                tar.putArchiveEntry(new TarArchiveEntry(name + "/"));
                tar.closeArchiveEntry();
                addToTar(tar, child, name + "/", title, date);
            } else {
                byte[] content = Files.readAllBytes(child.toPath());
                if (name.endsWith(".xml") || name.endsWith(".plist") || name.endsWith(".html")) {
                    content = new String(content, StandardCharsets.UTF_8).replace("{{TITLE}}", title).replace("{{DATE}}", date).getBytes(StandardCharsets.UTF_8);
                }
                TarArchiveEntry entry = new TarArchiveEntry(name);
                entry.setSize(content.length);
                tar.putArchiveEntry(entry);
                tar.write(content);
                tar.closeArchiveEntry();
            }
        }
    }
}
