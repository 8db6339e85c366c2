package unnamed;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers no challenge, so a request that needs a sign-in gets the server's refusal.
 */
public class EmptyAuthenticator extends Authenticator {

	protected PasswordAuthentication getPasswordAuthentication() { // Override. 
		return null;
	}
}
