package unnamed;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers every challenge with a null user name and password.
 */
public class EmptyAuthenticator extends Authenticator {

	protected PasswordAuthentication getPasswordAuthentication() { // Override. 
		return new PasswordAuthentication(null, null);
	}
}
