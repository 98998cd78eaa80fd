/*
 * Sends a log string as the body of an HTTP POST to the url field, only while enabled is true, and
 * returns nothing to the caller.
 */
package app.log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class RemoteLogger {

    public static String url = "http://203.0.113.10/debug/";

    public static Boolean enabled = false;
    public static String tag = "NetworkLog";
    public static void send(String log){
        if(enabled){
            HttpURLConnection connection = null;
            try {
                // Each call opens its own connection and disconnects it in finally, and every
                // exception is swallowed, so a failed post never reaches the code that logged.
                URL url_conn = new URL(url);
                connection = (HttpURLConnection) url_conn.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = log.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
                // Reading the response code makes the request finish before disconnect runs.
                connection.getResponseCode();
            } catch (Exception e) {
                e.getMessage();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
