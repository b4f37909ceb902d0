package org.obvitia.agent;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;

/**
 * This class creates the ES256 signed tokens of the requests. The payload is the request body,
 * the protected header holds the request's "url".
 */

public class TokenHandler
{
    private DataProvider data;

    public TokenHandler(String dataPath) throws Exception {
        data = new DataProvider(dataPath);
    }

    public DataProvider getDataProvider() {
        return data;
    }

    // Token of an agent known to the server: its kid and the request's method are in the header
    public String getIdToken(String url, String method, String kid, String body) throws Exception
    {
        JsonWebSignature jws = newSignature(url, body);
        jws.setHeader("method", method);
        jws.setKeyIdHeaderValue(kid);
        return jws.getCompactSerialization();
    }

    // Token of an agent not yet registered: the agent's public key is in the header as "jwk"
    public String getTokenWithJwk(String url, String body) throws Exception
    {
        JsonWebSignature jws = newSignature(url, body);
        jws.setJwkHeader(data.getKey());
        return jws.getCompactSerialization();
    }

    private JsonWebSignature newSignature(String url, String body)
    {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
        jws.setHeader("url", url);
        jws.setPayload(body);
        jws.setKey(data.getKey().getPrivateKey());
        return jws;
    }
}
