/*
 * Sends one SMS through an HTTP gateway. The fields are URL-encoded into a form body and posted,
 * and the gateway's reply body is returned as UTF-8 text whether its status was success or error.
 */
package reportbuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class SendSMS {

  // Posts one message to the SMS gateway as form fields and returns the gateway's answer
  public static String send(String Url, String RefNo, String User, String Password, String Sender_code, String Msn, String text) throws Exception {
    String form = "refno=" + encode(RefNo) + "&user=" + encode(User) + "&password=" + encode(Password)
            + "&sender=" + encode(Sender_code) + "&msisdn=" + encode(Msn) + "&message=" + encode(text);
    HttpURLConnection con = (HttpURLConnection) new URL(Url).openConnection();
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    try (OutputStream out = con.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    // A status of 400 or above reads the error stream, so a rejected request still returns the
    // gateway's body instead of failing in getInputStream.
    InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
    try (in) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Null becomes an empty field; for example, a null sender gives sender= in the form.
   */
  private static String encode(String value) {
    return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
  }
}
