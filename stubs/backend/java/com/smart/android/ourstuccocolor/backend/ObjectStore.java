package com.smart.android.ourstuccocolor.backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Blob;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the object storage behind modules.OssObj (an OSS service, not available) and for the company's
 * image host https://images.example (bucket tutue) and page host http://vr.example (buckets tutue-vr and
 * example-bucket), which read the stored objects back. Objects live in the table Oss_Object of the Backend's
 * database, so Backend.reset() clears them.
 *   PUT    /oss/BUCKET/KEY                      store the body (Content-Type kept)
 *   PUT    /oss/BUCKET/KEY?copyFrom=BUCKET/KEY  copy an object
 *   DELETE /oss/BUCKET/KEY[?prefix=true]        delete the object (or every object under the prefix)
 *   GET    http(s)://HOST/KEY                   the object, 404 if none
 * The hosts are reached through the JVM's hosts file (images.example and vr.example -> 127.0.0.1): the page host
 * listens on port 80 of the address vr.example resolves to, the image host on port 443 of images.example's, over
 * TLS with a certificate made by keytool at start, which this JVM's HttpsURLConnection is set to trust.
 */
public class ObjectStore {

    private static boolean hostsStarted;

    /** adds the store to the Backend's server; the two hosts start once per JVM */
    static void start(HttpServer server) throws Exception {
        server.createContext("/oss/", ObjectStore::store);
        if (hostsStarted) {
            return;
        }
        hostsStarted = true;
        try {
            startHosts();
        } catch (BindException e) {
            // another JVM on this machine already serves the hosts at these addresses
            System.err.println("ObjectStore: image and page hosts not started: " + e.getMessage());
        }
    }

    private static void startHosts() throws Exception {
        HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getByName("vr.example"), 80), 0);
        pages.createContext("/", ex -> serve(ex, "tutue-vr", "example-bucket"));
        pages.setExecutor(Executors.newCachedThreadPool());
        pages.start();

        HttpsServer images = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("images.example"), 443), 0);
        images.setHttpsConfigurator(new HttpsConfigurator(tls()));
        images.createContext("/", ex -> serve(ex, "tutue"));
        images.setExecutor(Executors.newCachedThreadPool());
        images.start();
    }

    /** a self-signed certificate for the two hosts, trusted by this JVM's HttpsURLConnection */
    private static SSLContext tls() throws Exception {
        File dir = Files.createTempDirectory("objectstore").toFile();
        File file = new File(dir, "hosts.p12");
        char[] pass = "objectstore".toCharArray();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "hosts", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=images.example", "-ext", "SAN=dns:images.example,dns:vr.example",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(pass))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool: " + out);
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);

        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return server;
    }

    private static void store(HttpExchange ex) {
        int code = 200;
        try {
            String[] parts = ex.getRequestURI().getPath().substring("/oss/".length()).split("/", 2);
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            Backend.Call call = new Backend.Call(new JSONObject(), null);
            synchronized (Backend.class) {
                if ("DELETE".equals(ex.getRequestMethod())) {
                    if ("prefix=true".equals(query)) {
                        call.exec("delete from Oss_Object where Bucket = ? and ObjectKey like ?",
                                parts[0], parts[1].replace("%", "\\%").replace("_", "\\_") + "%");
                    } else {
                        call.exec("delete from Oss_Object where Bucket = ? and ObjectKey = ?", parts[0], parts[1]);
                    }
                } else if (query != null && query.startsWith("copyFrom=")) {
                    String[] src = URLDecoder.decode(query.substring(9), "UTF-8").split("/", 2);
                    JSONObject obj = call.one("select ContentType, Data from Oss_Object where Bucket = ? and ObjectKey = ?", src[0], src[1]);
                    if (obj == null) {
                        code = 404;
                    } else {
                        put(call, parts[0], parts[1], obj.getString("contentType"), bytes(obj.get("data")));
                    }
                } else {
                    put(call, parts[0], parts[1], ex.getRequestHeaders().getFirst("Content-Type"), body);
                }
            }
        } catch (Exception e) {
            code = 500;
        }
        reply(ex, code, null, new byte[0]);
    }

    private static void put(Backend.Call call, String bucket, String key, String type, byte[] data) throws Exception {
        call.exec("delete from Oss_Object where Bucket = ? and ObjectKey = ?", bucket, key);
        call.exec("insert into Oss_Object (Bucket, ObjectKey, ContentType, Data, CreateTime) values (?, ?, ?, ?, ?)",
                bucket, key, type, data, System.currentTimeMillis());
    }

    private static void serve(HttpExchange ex, String... buckets) {
        try {
            String key = ex.getRequestURI().getPath().substring(1);
            Backend.Call call = new Backend.Call(new JSONObject(), null);
            synchronized (Backend.class) {
                for (String bucket : buckets) {
                    JSONObject obj = call.one("select ContentType, Data from Oss_Object where Bucket = ? and ObjectKey = ?", bucket, key);
                    if (obj != null) {
                        reply(ex, 200, obj.getString("contentType"), bytes(obj.get("data")));
                        return;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        reply(ex, 404, null, new byte[0]);
    }

    private static byte[] bytes(Object data) throws Exception {
        return data instanceof Blob ? ((Blob) data).getBytes(1, (int) ((Blob) data).length()) : (byte[]) data;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] data) {
        try {
            if (type != null) {
                ex.getResponseHeaders().set("Content-Type", type);
            }
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        } catch (Exception ignored) {
        }
    }
}
