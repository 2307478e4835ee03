/*
 * doInBackground stores the URL and an error code in fields, and onPostExecute later reads those
 * fields to report a failure to the receiver before it delivers the result. Only a 200 answer
 * whose body parses into all seven fields yields a result, and every other outcome leaves one of
 * the three error codes.
 */
package com.meldetec.suarakatakmp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (the server's /7.html) and reads its seven fields:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title.
 */
class MetadataTask extends TrackInfoTask<String, LoadResult> {
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NETWORK = -2;
    static final int ERROR_BAD_ANSWER = -3;

    private final MetadataReceiver receiver;
    private String url;
    private int errorCode;

    MetadataTask(MetadataReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Stream servers give the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each timeout is ten seconds; a timeout throws an IOException, which is reported as
            // ERROR_NETWORK.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200, redirects included, is reported as ERROR_BAD_ANSWER.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_BAD_ANSWER;
                    return null;
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Lines are joined with no separator, so the page body must fit on the lines as
                // given.
                for (String line; (line = reader.readLine()) != null; )
                    page.append(line);
                reader.close();
                LoadResult result = parse(page.toString());
                if (result == null)
                    errorCode = ERROR_UNREADABLE;
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_NETWORK;
            return null;
        }
    }

    /** The fields of a status page's body, null when it is not a status page. */
    static LoadResult parse(String page) {
        // Tags are stripped and the text is split at most seven ways, so the title keeps its
        // commas: "<body>3,1,10,100,5,128,Artist, Song</body>" gives 3, 1, 10, 100, 5, 128 and
        // "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            LoadResult result = new LoadResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // The error is reported first, and the receiver then still gets the null result.
        if (result == null)
            receiver.onLoadError(url, errorCode);
        receiver.onPostExecute(result);
    }
}
