/*
 * Posts a form-encoded chat_id and text to the bot's sendMessage address, with the token in the
 * path. It then reads the whole reply and turns its JSON into a Result. The ok flag decides
 * success, and otherwise the description or the HTTP status becomes the message. Every exception
 * is caught and returned as a failed Result. The connection is disconnected on every path.
 */
package com.teldetro.pos.ui.component;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a message with the Telegram Bot API's sendMessage. The API's base address is the system
 * property pos.telegram.api, Telegram's own when it is not set. The call blocks: run it off the
 * main thread.
 */
public class TelegramNotifier {

    public static final String API_PROPERTY = "pos.telegram.api";

    public static class Result {
        private final boolean success;
        private final String message;

        Result(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        /** "OK", or why the message was not sent: the API's description or the error. */
        public String getMessage() {
            return message;
        }
    }

    public Result sendMessage(String botToken, String chatId, String text) {
        HttpURLConnection connection = null;
        try {
            // A set property replaces only the base address, and the "/bot<token>/sendMessage"
            // path is still appended to it.
            URL url = new URL(System.getProperty(API_PROPERTY, "https://api.telegram.org")
                    + "/bot" + botToken + "/sendMessage");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(("chat_id=" + URLEncoder.encode(chatId, "UTF-8")
                    + "&text=" + URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // From 400 up the body comes from the error stream, so the API's JSON description can
            // still be read. That stream can be null, which the loop below checks.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            // An empty body parses as "{}", so ok is false and the message falls back to the
            // status, for example "HTTP 502".
            JSONObject response = new JSONObject(body.size() > 0 ? body.toString("UTF-8") : "{}");
            if (response.optBoolean("ok")) {
                return new Result(true, "OK");
            }
            return new Result(false, response.optString("description", "HTTP " + code));
        } catch (Exception ex) {
            // A body that is not JSON ends here through the JSONException. A null exception
            // message becomes the text "null".
            return new Result(false, String.valueOf(ex.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
