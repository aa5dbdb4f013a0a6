package com.smart.android.ourstuccocolor.backend;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the company server behind api.ApiUtils (not available): a JDK HttpServer on 127.0.0.1 at the
 * port of the app's string resource server_url, with an in-memory H2 database (identifiers
 * case-insensitive). Replies are {Errno, Errmsg, Data}; Errno 0 is success.
 *
 * Routes (what ApiUtils sends):
 *   POST /api/T/List            body PagerFilter: list table T             -> {total, recordList}
 *   POST /api/T/A               body PagerFilter: list the view T_A (if it exists), e.g. Gy_CardType_ListExtend
 *   POST /api/T                 insert a row of T from the JSON body       -> the stored row
 *   PUT  /api/T                 update the row of T whose ID is in the body -> the stored row
 *   POST|PUT /api/T/A           named action: public static Object A(Backend.Call) in class T of this package
 * PagerFilter: strWhere is the server's SQL condition with # as the string quote (#ab# becomes 'ab', ## within is one #),
 * sortField/sortDirection (0 asc, 1 desc), pageSize, pageIndex from 1. Record fields are the column names
 * with the leading capitals lowered (OrgNum -> orgNum, ID -> id, VRRoomNum -> vrRoomNum).
 * JSON keys match columns case-insensitively, unknown keys are ignored, booleans are stored as 0/1; an empty
 * Number gets a new one (the capitals of the table name after its first '_', then the ID in six digits).
 *
 * Data: stubs/backend/resources/backend/*.sql run in name order (every table has "ID int auto_increment
 * primary key"; flags int 0/1; times bigint milliseconds). A list with joins or computed fields is a view
 * named Table_Action; an action with logic is public static Object Action(Backend.Call) in a class named
 * after the table in this package (throw call.fail(errno, msg) for errors).
 * Tests: Backend.startFor(context) (once per JVM, idempotent), Backend.reset() before each test to reload the
 * data, Backend.await(condition) to run the main looper until an answer has arrived, Backend.rows(sql, ...)
 * and Backend.exec(sql, ...) to read and write the data directly (use these, not a connection of your own),
 * stop() to test a missing connection.
 */
public class Backend {
    private static HttpServer server;
    private static Connection db;

    public static synchronized void startFor(Context context) throws Exception {
        start(URI.create(context.getString(R.string.server_url)).getPort());
    }

    public static synchronized void start(int port) throws Exception {
        if (server != null) {
            return;
        }
        if (db == null) {
            db = DriverManager.getConnection("jdbc:h2:mem:backend;DB_CLOSE_DELAY=-1;"
                    + "DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
            reset();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        ObjectStore.start(server);
    }

    /** stops answering (the next start(port) answers again with the same data) */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** drops every table and loads the schema and seed files again */
    public static synchronized void reset() throws Exception {
        try (Statement st = db.createStatement()) {
            st.execute("set mode regular");
            st.execute("drop all objects");
            URL first = Backend.class.getClassLoader().getResource("backend/00-schema.sql");
            File[] files = new File(first.toURI()).getParentFile().listFiles((d, n) -> n.endsWith(".sql"));
            Arrays.sort(files);
            for (File f : files) {
                st.execute("runscript from '" + f.getAbsolutePath().replace("'", "''") + "' charset 'UTF-8'");
            }
        }
    }

    /** runs the main looper until cond holds (10 s at most) */
    public static boolean await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public static synchronized int exec(String sql, Object... params) throws SQLException {
        return new Call(null, null).exec(sql, params);
    }

    public static synchronized List<JSONObject> rows(String sql, Object... params) throws SQLException {
        return new Call(null, null).query(sql, params);
    }

    private static void handle(HttpExchange ex) {
        JSONObject reply = new JSONObject(new LinkedHashMap<>());
        try {
            String[] path = ex.getRequestURI().getPath().substring(5).split("/");
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
            Object data;
            synchronized (Backend.class) {
                data = dispatch(ex.getRequestMethod(), path, body, ex.getRemoteAddress().getAddress().getHostAddress());
            }
            reply.put("Errno", 0);
            reply.put("Errmsg", "");
            reply.put("Data", data);
        } catch (Fail f) {
            reply.put("Errno", f.errno);
            reply.put("Errmsg", f.getMessage());
        } catch (Exception e) {
            reply.put("Errno", 500);
            reply.put("Errmsg", String.valueOf(e.getMessage()));
        }
        try {
            byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ignored) {
        }
    }

    private static Object dispatch(String method, String[] path, JSONObject body, String ip) throws Exception {
        String table = name(path[0]);
        Call call = new Call(body, ip);
        if (path.length == 1) {
            return "PUT".equals(method) ? call.update(table, body) : call.insert(table, body);
        }
        String action = name(path[1]);
        Method m = null;
        try {
            m = Class.forName(Backend.class.getName().replace("Backend", table)).getMethod(action, Call.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
        if (m != null) {
            db.setAutoCommit(false);
            try {
                Object data = m.invoke(null, call);
                db.commit();
                return data;
            } catch (InvocationTargetException e) {
                db.rollback();
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            } finally {
                db.setAutoCommit(true);
            }
        }
        if ("List".equals(action)) {
            return call.list(table, body);
        }
        if (call.exists(table + "_" + action)) {
            return call.list(table + "_" + action, body);
        }
        throw new Fail(404, "接口不存在：" + table + "/" + action);
    }

    private static String name(String s) {
        if (!s.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new Fail(400, "名称不正确：" + s);
        }
        return s;
    }

    /** OrgNum -> orgNum, ID -> id, SubId -> subId, VRRoomNum -> vrRoomNum */
    static String fieldName(String column) {
        int n = 0;
        while (n < column.length() && Character.isUpperCase(column.charAt(n))) {
            n++;
        }
        if (n > 1 && n < column.length()) {
            n--;
        }
        return column.substring(0, n).toLowerCase() + column.substring(n);
    }

    /** the strWhere condition with its #..# strings (## within them one #) as SQL string literals */
    static String condition(String strWhere) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < strWhere.length()) {
            int open = strWhere.indexOf('#', i);
            int close = open < 0 ? -1 : strWhere.indexOf('#', open + 1);
            while (close > 0 && close + 1 < strWhere.length() && strWhere.charAt(close + 1) == '#') {
                close = strWhere.indexOf('#', close + 2);
            }
            if (close < 0) {
                sb.append(strWhere.substring(i));
                break;
            }
            sb.append(strWhere, i, open).append('\'').append(strWhere.substring(open + 1, close).replace("##", "#").replace("'", "''")).append('\'');
            i = close + 1;
        }
        return sb.toString();
    }

    public static class Fail extends RuntimeException {
        final int errno;

        Fail(int errno, String message) {
            super(message);
            this.errno = errno;
        }
    }

    /** one request: its JSON body, the caller's address and helpers over the database */
    public static class Call {
        public final JSONObject body;
        public final String remoteIp;

        Call(JSONObject body, String remoteIp) {
            this.body = body;
            this.remoteIp = remoteIp;
        }

        public Fail fail(int errno, String message) {
            return new Fail(errno, message);
        }

        public List<JSONObject> query(String sql, Object... params) throws SQLException {
            try (PreparedStatement ps = db.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                List<JSONObject> list = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        JSONObject row = new JSONObject(new LinkedHashMap<>());
                        for (int c = 1; c <= md.getColumnCount(); c++) {
                            row.put(fieldName(md.getColumnLabel(c)), rs.getObject(c));
                        }
                        list.add(row);
                    }
                }
                return list;
            }
        }

        /** the first row, or null */
        public JSONObject one(String sql, Object... params) throws SQLException {
            List<JSONObject> list = query(sql, params);
            return list.isEmpty() ? null : list.get(0);
        }

        public int exec(String sql, Object... params) throws SQLException {
            try (PreparedStatement ps = db.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                return ps.executeUpdate();
            }
        }

        boolean exists(String table) throws SQLException {
            return one("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where upper(TABLE_NAME) = upper(?)", table) != null;
        }

        /** a PagerFilter list of a table or view -> {total, recordList} */
        public JSONObject list(String from, JSONObject filter) throws SQLException {
            String where = filter.getString("strWhere");
            where = where == null || where.trim().isEmpty() ? "" : " where " + condition(where);
            String sql = "select * from " + from + where;
            String sort = filter.getString("sortField");
            if (sort != null && !sort.isEmpty()) {
                sql += " order by " + name(sort) + (filter.getIntValue("sortDirection") == 1 ? " desc" : " asc");
            }
            int size = filter.getIntValue("pageSize");
            List<JSONObject> records;
            if (size > 0) {
                int index = Math.max(1, filter.getIntValue("pageIndex"));
                records = query(sql + " offset ? rows fetch next ? rows only", (index - 1) * size, size);
            } else {
                records = query(sql);
            }
            JSONObject ret = new JSONObject(new LinkedHashMap<>());
            ret.put("total", ((Number) one("select count(*) as N from " + from + where).get("n")).intValue());
            ret.put("recordList", records);
            return ret;
        }

        /** the table's columns by upper-case name */
        private Map<String, String> columns(String table) throws SQLException {
            Map<String, String> cols = new LinkedHashMap<>();
            try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("select * from " + table + " where 1=0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    cols.put(md.getColumnLabel(c).toUpperCase(), md.getColumnLabel(c));
                }
            }
            return cols;
        }

        private static Object value(Object v) {
            if (v instanceof Boolean) {
                return (Boolean) v ? 1 : 0;
            }
            if (v instanceof JSONObject || v instanceof JSONArray || v instanceof Map || v instanceof List) {
                return JSON.toJSONString(v);
            }
            return v;
        }

        /** inserts a row of table from the JSON keys that are its columns (ID is generated) -> the stored row */
        public JSONObject insert(String table, JSONObject row) throws SQLException {
            Map<String, String> cols = columns(table);
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                String col = cols.get(e.getKey().toUpperCase());
                if (col != null && !"ID".equals(col.toUpperCase()) && !names.contains(col)) {
                    names.add(col);
                    values.add(value(e.getValue()));
                }
            }
            String sql = names.isEmpty() ? "insert into " + table + " default values"
                    : "insert into " + table + " (" + String.join(",", names) + ") values (" + "?,".repeat(names.size() - 1) + "?)";
            int id;
            try (PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                for (int i = 0; i < values.size(); i++) {
                    ps.setObject(i + 1, values.get(i));
                }
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    rs.next();
                    id = rs.getInt(1);
                }
            }
            if (cols.containsKey("NUMBER")) {
                String prefix = table.substring(table.indexOf('_') + 1).replaceAll("[^A-Z]", "");
                exec("update " + table + " set Number = ? where ID = ? and (Number is null or Number = '')",
                        String.format("%s%06d", prefix, id), id);
            }
            return one("select * from " + table + " where ID = ?", id);
        }

        /** updates the columns given in the JSON of the row whose ID it holds -> the stored row */
        public JSONObject update(String table, JSONObject row) throws SQLException {
            Map<String, String> cols = columns(table);
            Object id = null;
            List<String> sets = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                String col = cols.get(e.getKey().toUpperCase());
                if (col == null) {
                    continue;
                }
                if ("ID".equals(col.toUpperCase())) {
                    id = e.getValue();
                } else if (!sets.contains(col + " = ?")) {
                    sets.add(col + " = ?");
                    values.add(value(e.getValue()));
                }
            }
            if (id == null || one("select ID from " + table + " where ID = ?", id) == null) {
                throw new Fail(40400, "记录不存在");
            }
            if (!sets.isEmpty()) {
                values.add(id);
                exec("update " + table + " set " + String.join(", ", sets) + " where ID = ?", values.toArray());
            }
            return one("select * from " + table + " where ID = ?", id);
        }
    }
}
