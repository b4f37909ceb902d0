package org.obvitia.agent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods that handle all http request / response operations of the registration.
 * The token is added to the "jws-detached-signature" header field of the request.
 */

public class RegistrationHandler
{
    private static final Logger log = LoggerFactory.getLogger(RegistrationHandler.class);
    
    private int statusCode;
    private String statusMessage; 
    
    // class that handles token creation
    TokenHandler tokenHandler;
    
    // class that handles agent specific data
    private DataProvider data;

    /**
     * The data provider comes from the token handler, so both read the same dataPath.
     */
    public RegistrationHandler(String dataPath) throws Exception {
        this.tokenHandler = new TokenHandler(dataPath);   
        data = tokenHandler.getDataProvider();
    }
    
    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
    
    // Http request to get authorization details
    public String getAuthorizationDetails(int id) throws Exception
    {
        String url =  data.getPostUrl() + "authz/" + id;
        String token = tokenHandler.getIdToken(url, "GET", data.getKid(), "");
        return this.getTokenRequest(token,url);
    }
    
    // Http request to create identity
    public String createIdentity(String body) throws Exception
    {
        String url =  data.getPostUrl() + "authz";
        String token = tokenHandler.getIdToken(url, "POST", data.getKid(), body);
        return this.sendTokenRequest(token, url, body, "POST");
    }
    
    // Http request to get identity details
    public String getIdentityDetails(String identifier) throws Exception
    {
        String url =  data.getPostUrl() + "identities/"+identifier;
        String token = tokenHandler.getIdToken(url, "GET", data.getKid(), "");
        return this.getTokenRequest(token,url);
    }
    
    // DNS completion notification
    public String notifyDnsComplete(int id) throws Exception
    {
        // Same URL as getAuthorizationDetails, but POSTed with an empty signed body.
        String url =  data.getPostUrl() + "authz/" + id;
        String body = "";
        String token = tokenHandler.getIdToken(url, "POST", data.getKid(), body);
        return this.sendTokenRequest(token, url, body, "POST");
    }
    
    // Http request to register an agent
    public String registerAgent(String body) throws Exception
    {
        String url =  data.getPostUrl() + "agents";
        // Unlike the other calls, no kid is passed when building this token.
        String token = tokenHandler.getTokenWithJwk(url, body);
        return this.sendTokenRequest(token, url, body, "POST");
    }
    
    // HTTP request to retrieve agent's registration details
    public String getRegistrationInfo(String kid) throws Exception
    {
        String url =  data.getPostUrl() + "agents/" + kid;
        // Signs with the kid given as the argument, not with the one from the data provider.
        String token = tokenHandler.getIdToken(url, "GET", kid, "");
        return this.getTokenRequest(token,url);
    }
    
    // Http request to update agent details
    public String updateRegistrationDetails(String body) throws Exception
    {
        String url =  data.getPostUrl() + "agents/" + data.getKid();
        String token = tokenHandler.getIdToken(url, "PUT", data.getKid(), body);
        return this.sendTokenRequest(token, url, body, "PUT");
    }
    
    // Https GET request with the detached Jwt in the "jws-detached-signature" field of the request header
    public String getTokenRequest(String token, String httpsUrl) throws Exception
    {
        URL url = new URL(httpsUrl);
        HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
        con.setInstanceFollowRedirects(true);
        con.setRequestMethod("GET");
        // drop the payload part of the token (detached signature form)
        String[] fields = token.split("\\."); 
        // Rebuilds the token in detached form "header..signature". The payload is not sent in the
        // header because the server takes it from the request body, which here is empty, matching
        // the empty payload signed for GET calls. A token with fewer than two dots throws
        // ArrayIndexOutOfBoundsException.
        token = fields[0] + ".." + fields[2];
        con.setRequestProperty("jws-detached-signature", token );       

        // statusCode and statusMessage hold only the latest request. Every call on this instance
        // overwrites them.
        statusCode = con.getResponseCode();
        statusMessage =  con.getResponseMessage();       
        log.info(url + ": " + statusCode + ", "+ statusMessage);        
        
        try {
            // getInputStream() throws for error statuses (400 and above), so error responses
            // return null. Callers have to check getStatusCode().
            InputStream in = con.getInputStream();
            byte[] buff = new byte[8192];
            int len = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
            String body = out.toString("UTF-8");
            in.close();
            log.info("Request Body: "+ body);
            return body;
        } 
        catch (Exception ex) 
        {
          log.info(ex.toString());
          return null;
        }
    }
    
    // Https request with the given method and the detached Jwt in the "jws-detached-signature" field of the request header.
    // The body is sent as JSON content.
    public String sendTokenRequest(String token,String httpsUrl, String body, String method) throws Exception
    {
        URL url = new URL(httpsUrl);
        HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
        con.setInstanceFollowRedirects(true);
        con.setRequestMethod(method);
        con.setRequestProperty("content-type", "application/json");
        // drop the payload part of the token (detached signature form)
        String[] fields = token.split("\\."); 
        // Same detached form as for GET. The payload left out here must be exactly the body
        // written below, or the signature will not match it.
        token = fields[0] + ".." + fields[2];
        con.setRequestProperty("jws-detached-signature", token );
        con.setDoOutput(true);
                
        // The body has to be written before getResponseCode(), because asking for the response
        // code sends the request.
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.write(body.getBytes("UTF-8"));
        wr.flush();
        wr.close();
        
        statusCode = con.getResponseCode();
        statusMessage =  con.getResponseMessage();       
        log.info(url + ": " + statusCode + ", "+ statusMessage);
        
        try {
            InputStream in = con.getInputStream();
            byte[] buff = new byte[8192];
            int len = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
            body = out.toString("UTF-8");
            in.close();
            log.info("Response Body: "+ body);
            return body;
        } 
        catch (Exception ex) 
        {
          log.info(ex.toString());
          // On an error status the exception text is returned in place of a body, so a non-null
          // result does not mean success.
          return ex.toString();
        }
    }
        
    /**
     * Fixed example values for building a request body.
     */
    public JSONObject newIdentityBody()
    {
        JSONObject body = new JSONObject();
        body.put("identifier", "identity.example.org");
        body.put("locale", "DE"); 
        return body;
    }
    
    public JSONObject accountBody()
    {
        JSONObject body = new JSONObject();
        body.put("name", "my-example-agent");
        body.put("fullName", "My Example Agent"); 
        body.put("email", "identity@example.org");
        body.put("issuerURL", "https://example.org");       
        return body;
    }
    
    public JSONObject accountUpdateBody()
    {
        JSONObject body = new JSONObject();
        body.put("name", "my-example-agent");
        body.put("fullName", "My Example Agent"); 
        body.put("email", "identity@example.org");
        body.put("issuerURL", "https://example.org");       
        return body;
    }
}
