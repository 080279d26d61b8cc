/*
 * Fetches HTTP resources over HttpURLConnection as the first line of text, as a raw stream, as a
 * file on disk, or as a decoded Bitmap. The text, file and file-plus-bitmap paths retry a failed
 * request only while Application.isActivityVisible() is true and stop at once otherwise. The text
 * and file paths also grow their read timeout after each failure. Every method except URLToStream
 * disconnects its connection before returning, so only that method hands a live connection to the
 * caller.
 */
package com.zennoria;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    /**
     * All values are milliseconds. After each failure the read timeout grows by EXTEND_TIMEOUT up
     * to MAX_TIMEOUT: from 2000 it goes to 2500, 3000, and so on, and after six failures it
     * reaches the 5000 cap.
     */
    private final int CONNECT_TIMEOUT = 6000; // Connect Timeout
    private final int READ_TIMEOUT = 2000; // setReadTimeout
    private final int READ_BITMAP_TIMEOUT = 4000; // setReadTimeout
    private final int EXTEND_TIMEOUT = 500; // Next time timeout
    private final int MAX_TIMEOUT = 5000;  // MAX timeout
    /**
     * Used only by URLToString as its number of tries.
     */
    private final int READ_ATTEMPTS = 6;

    /**
     * Returns only the first line, or null when the stream is empty, decoded with the platform
     * default charset.
     */
    private String InputStreamToString(InputStream inStream) throws IOException {
        BufferedReader inputReader = null;
        InputStreamReader isReader = null;
        try {
            isReader = new InputStreamReader(inStream);
            inputReader = new BufferedReader(isReader);
            // readLine strips the line terminator, and anything after the first line is discarded.
            return inputReader.readLine();
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                    if (isReader != null) isReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The input stream is left open for the
     * caller to close.
     */
    public void InputStreamToFile(InputStream inStream, File fileHttp) throws IOException {
        // read stream from input
        DataInputStream from = new DataInputStream(inStream);

        // create output file
        byte[] buffer = new byte[1024];
        // Opening the file truncates any existing content. If the file cannot be created, this
        // throws FileNotFoundException before the copy starts.
        FileOutputStream to = new FileOutputStream(fileHttp);

        // read from the input and write into the file
        int len = 0;
        try {
            while ((len = from.read(buffer)) > 0) {
                to.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // a failed copy closes the file and leaves no partial download behind
            to.close();
            fileHttp.delete();
            throw e;
        }
        // close the file, an empty file is removed
        to.close();
        // An empty body therefore leaves no file on disk.
        if (fileHttp.length() == 0) fileHttp.delete();
    }

    /**
     * Makes up to three attempts with a 2000 ms read timeout. When every attempt fails, or the
     * view is not visible, it returns null instead of throwing. The caller must close the returned
     * stream, and closing it releases the connection.
     */
    public InputStream URLToStream(URL u) throws IOException {
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        try {
            for (int i = 0; i < 3; i++) {
                // each attempt makes a new request: a failed connection keeps its error
                if (urlConnection != null) urlConnection.disconnect();
                urlConnection = (HttpURLConnection) u.openConnection();
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(READ_TIMEOUT);
                try {
                    is = urlConnection.getInputStream();
                    break;
                } catch (IOException e) {
                    // Stops retrying while the activity is hidden; is stays null, so null is
                    // returned.
                    if (!Application.isActivityVisible()) break;
                }
            }
        } finally {
            // the returned stream needs its connection; closing the stream releases it
            if (is == null && urlConnection != null) urlConnection.disconnect();
        }
        return is;
    }

    /**
     * Tries up to READ_ATTEMPTS times and returns the first line of the body. It returns null if
     * every try fails, if the resource is missing, or if retrying stops because the activity is
     * hidden.
     */
    public String URLToString(URL u) throws IOException {
        String response;
        String URL = u.toString();
        int readTimeout = READ_TIMEOUT;

        HttpURLConnection urlConnection = null;
        response = null;
        for (int i = 0; i < READ_ATTEMPTS; i++) {
            try {
                urlConnection = (HttpURLConnection) u.openConnection();
                urlConnection.setRequestProperty("Host", u.getHost());
                urlConnection.setRequestProperty("Content-type", "application/json");
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(readTimeout);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                response = InputStreamToString(in);
                break;
            } catch (FileNotFoundException e) {
                if (Application.debug) Log.d("debug", "debug: HttpUtil Exiting cause to FileNotFoundException URL: " + URL);
                break;
            } catch (IOException e) {
                // On connect failure wait before the next try, and allow a longer read timeout
                if (e instanceof ConnectException) try { Thread.sleep(readTimeout); } catch (Exception ex) { }
                readTimeout += EXTEND_TIMEOUT;
                if (readTimeout > MAX_TIMEOUT) readTimeout = MAX_TIMEOUT;
                // The next try opens its connection from a new URL object built from the saved
                // string.
                u = new URL(URL);
                if (Application.debug) Log.d("debug", "debug: HttpUtil (Retry #" +  (i + 1) + " TTL: " + readTimeout + ") Message: " + e + " URL: " + URL);
                // A retry happens only while the activity is visible; otherwise the loop ends with
                // response still null.
                if (Application.isActivityVisible()) continue;
                break;
            } finally {
                // Runs after every try, including the successful one, because the response has
                // already been read by then.
                if (urlConnection != null) urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Makes up to two attempts, starting with a 4000 ms read timeout and using 4500 ms on the
     * second. It returns as soon as the file is written. Any other outcome ends in an IOException.
     */
    public void URLToFile(URL u, File fileHttp) throws IOException {
        String URL = u.toString();
        int readTimeout = READ_BITMAP_TIMEOUT;

        HttpURLConnection urlConnection = null;
        // The loop ends on the first success, after two failures, or after one failure while the
        // activity is hidden.
        for (int i = 0; i < 2; i++) {
            try {
                urlConnection = (HttpURLConnection) u.openConnection();
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(readTimeout);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                InputStreamToFile(in, fileHttp);
                return;
            } catch (FileNotFoundException e) {
                if (Application.debug) Log.d("debug", "debug: HttpUtil throwing FileNotFoundException URL: " + URL);
                throw e;
            } catch (IOException e) {
                readTimeout += EXTEND_TIMEOUT;
                if (readTimeout > MAX_TIMEOUT) readTimeout = MAX_TIMEOUT;
                u = new URL(URL);
                if (Application.debug) Log.d("debug", "debug: HttpUtil (Retry #" + (i + 1) + " TTL: " + readTimeout + ") Message: " + e + " URL: " + URL);
                if (Application.isActivityVisible()) continue;
                break;
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }
        // Download failed
        throw new IOException();
    }

    /**
     * Makes a single attempt with no retry. The result is null when the body cannot be decoded as
     * an image.
     */
    public Bitmap URLToBitmap(URL u) throws IOException {
        Bitmap bitmap = null;
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        try {
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(READ_BITMAP_TIMEOUT);
            bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
        } finally {
            urlConnection.disconnect();
        }
        return bitmap;
    }

    /**
     * Makes up to three attempts with a 2000 ms read timeout. It writes the body to fileHttp and
     * then decodes that file. After the last failed attempt, the last IOException is rethrown.
     */
    public Bitmap URLToFileAndBitmap(URL u, File fileHttp) throws IOException {
        IOException last = null;
        HttpURLConnection urlConnection = null;
        try {
            for (int i = 0; i < 3; i++) {
                // Drops the previous failed connection before opening a new one.
                if (urlConnection != null) urlConnection.disconnect();
                urlConnection = (HttpURLConnection) u.openConnection();
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(READ_TIMEOUT);
                try {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    InputStreamToFile(in, fileHttp);
                    // decodeFile returns null if the file is missing or undecodable, for example
                    // when an empty body was deleted by InputStreamToFile.
                    return BitmapFactory.decodeFile(fileHttp.getPath());
                } catch (IOException e) {
                    last = e;
                    if (Application.isActivityVisible()) continue;
                    break;
                }
            }
            if (last != null) {
                throw last;
            }
            throw new IOException();
        } finally {
            // Also runs after the successful return, once the file has been fully written.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }
}
