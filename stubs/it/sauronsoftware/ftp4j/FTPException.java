// Stand-in for the ftp4j library (not served by any registry here): a reply that the FTP server refused.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {
  private final int code;

  public FTPException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
