/*
 * Answers every java.net authentication request with the one user name and password given at
 * construction.
 */
package unnamed;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class CredentialAuthenticator extends Authenticator {

  private final String username;
  private final String password;


  public CredentialAuthenticator(String user, String pass) {
    super();
    this.username = user;
    this.password = pass;
  }


  protected PasswordAuthentication getPasswordAuthentication() {
    // The password string becomes a new char array on each request.
    return new PasswordAuthentication(username, password.toCharArray());
  }
}
