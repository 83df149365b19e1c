/*
 * Fetches a stream server's status page on a background thread and turns it into StreamMetadata.
 * doInBackground derives the page url from the stream url and reads the whole body as UTF-8. It
 * then hands the text to parse, which is static and does no I/O. Any IOException becomes a null
 * result, while a page that is fetched but malformed becomes empty metadata.
 */
package com.galvolix.thechainsmokerssongs2019;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's SHOUTcast v1 status page, scheme://host:port/7.html, for the stream
 * url given to execute(). A page without the status fields gives StreamMetadata.empty(), a
 * failed fetch gives null.
 */
public class HtmlFetchTask extends TrackInfoTask<String> {

    /** Told of the parsed metadata and of the fetched page. */
    public interface Listener {
        void onMetadataFetched(StreamMetadata metadata);

        void onHtmlFetched(String html, int updateFlags);
    }

    public HtmlFetchTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(final String... urls) {
        try {
            final URL stream = new URL(urls[0]);
            final URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // SHOUTcast v1 answers agents other than browsers with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final StringBuilder page = new StringBuilder();
            // The finally disconnects even when reading fails. The IOException then reaches the
            // outer catch, and the result is null.
            try {
                final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                final char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return parse(page.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The body holds currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,
     * bitrate,songTitle. The title may hold commas itself, so the split stops at seven fields.
     */
    static StreamMetadata parse(final String page) {
        // The tags are searched in a lowercase copy so that <BODY> also matches, while the fields
        // are cut from the original page so the title keeps its case.
        final String lower = page.toLowerCase();
        final int start = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return StreamMetadata.empty();
        }
        // Adding 6 skips the six characters of "<body>". For example, "<body>5,1,9,100,7,128,A,
        // B</body>" splits into seven fields, the last being "A, B".
        final String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            // The arguments take fields 1, 0, 4, 2, 3, 5 and 6 in that order; for the example
            // above that is 1, 5, 7, 9, 100, 128 and "A, B". Numbers are trimmed, but the title is
            // not.
            return new StreamMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            // A count that is not a number gives empty metadata rather than a partly filled one.
            return StreamMetadata.empty();
        }
    }
}
