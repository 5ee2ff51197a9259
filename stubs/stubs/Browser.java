// Stand-in for the browser engine behind the SDK's PGWebView (under Robolectric a WebView loads
// nothing): posts the page's form data and follows the redirects, giving the URL it ends on.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Browser {

    /** POSTs postData (form-urlencoded, sent as given) to url; a 302/303 becomes a GET of its Location, up to 5 hops. */
    public static String post(String url, String postData) throws IOException {
        URL at = new URL(url);
        byte[] body = postData.getBytes(StandardCharsets.UTF_8);
        for (int hop = 0; ; hop++) {
            HttpURLConnection connection = (HttpURLConnection) at.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in != null) {
                    in.readAllBytes();
                }
            }
            connection.disconnect();
            if ((code != 302 && code != 303) || location == null) {
                return at.toString();
            } else if (hop == 5) {
                throw new IOException("Too many redirects from " + url);
            }
            at = new URL(at, location);
            body = null;
        }
    }
}
