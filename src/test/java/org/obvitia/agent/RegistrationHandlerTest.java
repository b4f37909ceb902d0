/*
 * JUnit 4 tests that run RegistrationHandler against the in-process HTTPS stub server, which is
 * started once on a free port for the whole class. Before each test, a fresh temporary folder gets
 * an agent.json pointing at that port, so every test begins with a new, unregistered agent. The
 * tests check both the parsed answers and the handler's status code after each call.
 */
package org.obvitia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obvitia.server.RegistrationServerStub;

import com.sun.net.httpserver.HttpsServer;

public class RegistrationHandlerTest
{
    private static HttpsServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String dataPath;
    private RegistrationHandler handler;

    @BeforeClass
    public static void startServer() throws Exception {
        // Lets the client side trust the stub's self-signed certificate, from the same PKCS12 file
        // the server loads, and is set before any handler makes a connection.
        System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Port 0 lets the system pick a free port, which newAgent reads back through getAddress to
        // build the postUrl.
        server = RegistrationServerStub.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void newAgent() throws Exception {
        // TemporaryFolder gives each test its own empty folder, so no agent.jwk exists yet and the
        // agent gets a newly generated key.
        dataPath = folder.getRoot().getPath();
        Files.writeString(new File(dataPath, "agent.json").toPath(),
                new JSONObject().put("postUrl", "https://localhost:" + server.getAddress().getPort() + "/").toString());
        handler = new RegistrationHandler(dataPath);
    }

    private JSONObject register() throws Exception {
        return new JSONObject(handler.registerAgent(handler.accountBody().toString()));
    }

    @Test
    public void registersReadsAndUpdatesTheAgent() throws Exception {
        JSONObject registered = register();
        assertEquals(201, handler.getStatusCode());
        String kid = registered.getString("kid");
        // The kid the server returns must equal the local key's SHA-256 JWK thumbprint, because
        // the stub derives it the same way from the jwk header.
        assertEquals(handler.tokenHandler.getDataProvider().getKid(), kid);

        assertEquals("my-example-agent", new JSONObject(handler.getRegistrationInfo(kid)).getString("name"));
        assertEquals(200, handler.getStatusCode());

        JSONObject update = handler.accountUpdateBody().put("fullName", "Jürgen Müller");
        handler.updateRegistrationDetails(update.toString());
        assertEquals(200, handler.getStatusCode());
        assertEquals("Jürgen Müller", new JSONObject(handler.getRegistrationInfo(kid)).getString("fullName"));
    }

    @Test
    public void createsAnIdentityOnceDnsIsComplete() throws Exception {
        String kid = register().getString("kid");
        int id = new JSONObject(handler.createIdentity(handler.newIdentityBody().toString())).getInt("id");
        assertEquals(201, handler.getStatusCode());
        // One server serves all the tests and keeps counting ids across them, so the test relies
        // only on the id it is given, never on a fixed number.
        assertEquals("pending", new JSONObject(handler.getAuthorizationDetails(id)).getString("status"));

        // an identity whose authorization is still pending is not found
        assertNull(handler.getIdentityDetails("identity.example.org"));
        assertEquals(404, handler.getStatusCode());

        // The identity becomes readable only after this notice, carrying the locale and the kid of
        // the agent that created it.
        handler.notifyDnsComplete(id);
        assertEquals(200, handler.getStatusCode());
        assertEquals("valid", new JSONObject(handler.getAuthorizationDetails(id)).getString("status"));
        JSONObject identity = new JSONObject(handler.getIdentityDetails("identity.example.org"));
        assertEquals("DE", identity.getString("locale"));
        assertEquals(kid, identity.getString("agent"));
    }

    @Test
    public void refusesAnAgentThatHasNotRegistered() throws Exception {
        // Without register(), the server knows no key under this agent's kid, so the call gets 401
        // and the answer is the IOException's text instead of a JSON body.
        String answer = handler.createIdentity(handler.newIdentityBody().toString());
        assertEquals(401, handler.getStatusCode());
        assertTrue(answer, answer.startsWith("java.io.IOException"));
    }

    @Test
    public void keepsTheAgentsKeyAcrossHandlers() throws Exception {
        String kid = register().getString("kid");
        // A second handler over the same folder reads the saved agent.jwk instead of generating a
        // key, so it has the same kid and can read the registration made by the first handler.
        RegistrationHandler again = new RegistrationHandler(dataPath);
        assertEquals(kid, again.tokenHandler.getDataProvider().getKid());
        assertEquals("my-example-agent", new JSONObject(again.getRegistrationInfo(kid)).getString("name"));
    }
}
