/*
 * Stand-in for the registration server, which can't be had here. It serves HTTPS on localhost
 * with the self-signed certificate in stubs/localhost.p12, verifies the detached JWS of each
 * request against the body, and keeps agents, authorizations and identities in memory.
 * Start: main [port], port 8443 unless given.
 */
package org.obvitia.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.HashUtil;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class RegistrationServerStub implements HttpHandler
{
    // by path: "agents/{kid}", "authz/{id}", "identities/{identifier}"
    private final Map<String, JSONObject> store = new HashMap<>();
    private final Map<String, PublicJsonWebKey> keys = new HashMap<>();
    private int lastId;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
    }

    public static HttpsServer start(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new RegistrationServerStub());
        server.start();
        return server;
    }

    public synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().substring(1);
        JSONObject found = store.get(path);
        JSONObject answer = found;
        int code = 200;
        try {
            JsonWebSignature jws = new JsonWebSignature();
            jws.setCompactSerialization(ex.getRequestHeaders().getFirst("jws-detached-signature"));
            jws.setPayload(body);
            boolean newAgent = method.equals("POST") && path.equals("agents");
            PublicJsonWebKey key = newAgent ? jws.getJwkHeader() : keys.get(jws.getKeyIdHeaderValue());
            String signedMethod = jws.getHeader("method");
            String url = "https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
            jws.setKey(key == null ? null : key.getPublicKey());
            if (key == null || !jws.verifySignature() || !url.equals(jws.getHeader("url"))
                    || (signedMethod != null && !signedMethod.equals(method))) {
                code = 401;
                answer = null;
            } else if (newAgent) {
                String kid = key.calculateBase64urlEncodedThumbprint(HashUtil.SHA_256);
                keys.put(kid, key);
                answer = new JSONObject(body).put("kid", kid);
                store.put("agents/" + kid, answer);
                code = 201;
            } else if (method.equals("POST") && path.equals("authz")) {
                answer = new JSONObject(new JSONObject(body), "identifier", "locale")
                        .put("id", ++lastId).put("status", "pending").put("agent", jws.getKeyIdHeaderValue());
                store.put("authz/" + lastId, answer);
                code = 201;
            } else if (found == null) {
                code = 404;
            } else if (method.equals("PUT") && path.startsWith("agents/")) {
                answer = new JSONObject(body).put("kid", found.get("kid"));
                store.put(path, answer);
            } else if (method.equals("POST") && path.startsWith("authz/")) {
                // No DNS server can be asked here: the notice is taken as proof.
                found.put("status", "valid");
                store.put("identities/" + found.get("identifier"),
                        new JSONObject(found, "identifier", "locale", "agent"));
            } else if (!method.equals("GET")) {
                code = 405;
                answer = null;
            }
        } catch (Exception e) {
            code = 400;
            answer = null;
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
