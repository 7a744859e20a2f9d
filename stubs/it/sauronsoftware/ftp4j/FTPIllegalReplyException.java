// Stand-in for the ftp4j library (not served by any registry here): the FTP server sent a malformed reply.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
  public FTPIllegalReplyException(String message) {
    super(message);
  }
}
