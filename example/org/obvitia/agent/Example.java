/*
 * Walks one agent through the whole registration flow in a fixed order, where each step feeds the
 * next: registering yields the kid used to read the registration, creating an identity yields the
 * id used for its authorization, and the identifier in the new identity body is used for the final
 * lookup.
 */
package org.obvitia.agent;

import org.json.JSONObject;

/**
 * Runs every job once against the server at the postUrl of the data folder (default: agent).
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        RegistrationHandler handler = new RegistrationHandler(args.length > 0 ? args[0] : "agent");
        String kid = new JSONObject(show(handler, handler.registerAgent(handler.accountBody().toString()))).getString("kid");
        show(handler, handler.getRegistrationInfo(kid));
        show(handler, handler.updateRegistrationDetails(handler.accountUpdateBody().toString()));
        JSONObject identity = handler.newIdentityBody();
        int id = new JSONObject(show(handler, handler.createIdentity(identity.toString()))).getInt("id");
        show(handler, handler.getAuthorizationDetails(id));
        show(handler, handler.notifyDnsComplete(id));
        // Read a second time after the DNS notice so the printed status shows any change the
        // notice made.
        show(handler, handler.getAuthorizationDetails(id));
        show(handler, handler.getIdentityDetails(identity.getString("identifier")));
    }

    /**
     * Prints the status code and message of the handler's last call ahead of the answer, then
     * passes the answer through so main can parse it in the same expression.
     */
    private static String show(RegistrationHandler handler, String answer)
    {
        System.out.println(handler.getStatusCode() + " " + handler.getStatusMessage() + ": " + answer);
        return answer;
    }
}
