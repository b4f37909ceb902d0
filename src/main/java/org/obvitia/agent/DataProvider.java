package org.obvitia.agent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jose4j.jwk.EcJwkGenerator;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.keys.EllipticCurves;
import org.jose4j.lang.HashUtil;
import org.json.JSONObject;

/**
 * Agent specific data of the folder dataPath: the server's base URL from agent.json, and the
 * agent's EC P-256 key pair, kept as a JWK in agent.jwk (created on first use).
 */

public class DataProvider
{
    private String postUrl;
    private PublicJsonWebKey key;

    public DataProvider(String dataPath) throws Exception {
        postUrl = new JSONObject(Files.readString(Path.of(dataPath, "agent.json"))).getString("postUrl");
        Path keyFile = Path.of(dataPath, "agent.jwk");
        if (Files.exists(keyFile)) {
            key = PublicJsonWebKey.Factory.newPublicJwk(Files.readString(keyFile));
        } else {
            key = EcJwkGenerator.generateJwk(EllipticCurves.P256);
            Files.writeString(keyFile, key.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE));
        }
    }

    public String getPostUrl() {
        return postUrl;
    }

    // The key's JWK thumbprint (RFC 7638), which is also the id the server gives the agent
    public String getKid() throws Exception {
        return key.calculateBase64urlEncodedThumbprint(HashUtil.SHA_256);
    }

    public PublicJsonWebKey getKey() {
        return key;
    }
}
