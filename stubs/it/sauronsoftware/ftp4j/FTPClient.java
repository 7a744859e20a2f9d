// Stand-in for the ftp4j library (not served by any registry here): the FTP client members that the
// app calls, handing the protocol work on to commons-net's FTPClient.
package it.sauronsoftware.ftp4j;

import java.io.IOException;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {
  private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
  /**
   * This stub starts in active mode, while ftp4j uses passive mode unless told otherwise.
   */
  private boolean passive = false;

  private interface Command {
    boolean accepted() throws IOException;
  }

  public void setPassive(boolean passive) {
    this.passive = passive;
  }

  /**
   * Returns nothing here, while ftp4j's connect returns the welcome lines. The mode flag is read
   * only at connect, not per transfer as in ftp4j.
   */
  public void connect(String host, int port) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
    if (ftp.isConnected()) throw new IllegalStateException("Client already connected");
    try {
      send(() -> {
        ftp.connect(host, port);
        return FTPReply.isPositiveCompletion(ftp.getReplyCode());
      });
    } catch (FTPException | FTPIllegalReplyException e) {
      ftp.disconnect();
      throw e;
    }
    if (passive) ftp.enterLocalPassiveMode(); else ftp.enterLocalActiveMode();
  }

  public void login(String user, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
    connected();
    send(() -> ftp.login(user, password));
  }

  public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
    connected();
    send(() -> ftp.changeWorkingDirectory(path));
  }

  public String currentDirectory() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
    connected();
    String[] dir = new String[1];
    send(() -> (dir[0] = ftp.printWorkingDirectory()) != null);
    return dir[0];
  }

  public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
    connected();
    try {
      if (sendQuitCommand) send(ftp::logout);
    } finally {
      ftp.disconnect();
    }
  }

  private void connected() {
    if (!ftp.isConnected()) throw new IllegalStateException("Client not connected");
  }

  // A refused reply throws FTPException with its code, a malformed one FTPIllegalReplyException.
  private void send(Command command) throws IOException, FTPIllegalReplyException, FTPException {
    boolean accepted;
    try {
      accepted = command.accepted();
    } catch (MalformedServerReplyException e) {
      throw new FTPIllegalReplyException(e.getMessage());
    }
    if (!accepted) throw new FTPException(ftp.getReplyCode(), ftp.getReplyString().trim());
  }
}
