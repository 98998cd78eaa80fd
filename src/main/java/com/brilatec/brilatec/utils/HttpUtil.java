/*
 * Fetches a URL asynchronously with OkHttp and hands the whole body to a three-method callback;
 * download adds file writing on top of get. get reads the body into memory in 1 KB chunks and
 * reports the running byte count through loading. It then calls success once with the bytes, while
 * any failure, including an error status, goes to fail instead. download forwards loading and fail
 * unchanged and calls success only after the bytes are written to parent/name.
 */
package com.brilatec.brilatec.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtil {
    public static interface Callback {
        /**
         * Optional progress hook; total is the number of body bytes read so far, not the expected
         * size.
         */
        default void loading(int total) {

        }
        void fail(Exception e);
        void success(byte[] data, long size, Response response);
    }

    public static void get(String urlStr, Callback callback) {
        if (urlStr.indexOf("http://") != 0 && urlStr.indexOf("https://") != 0) {
            urlStr = "http://" + urlStr;
        }

        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().url(urlStr).build();
        // Returns at once; both callbacks below run later on an OkHttp worker thread, so callers
        // must not touch views directly from them.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                InputStream input = null;
                try {
                    input = response.body().byteStream();
                    // An error status (such as 404) is a failure, not a body to hand on.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    if (input != null) {
                        int total = 0;
                        byte[] b = new byte[1024];
                        int count;

                        // For a 2500-byte body read in full 1024-byte chunks, loading receives
                        // 1024, 2048 and 2500; a shorter read just gives a smaller step.
                        while ((count = input.read(b)) != -1) {
                            output.write(b, 0, count);
                            total += count;
                            callback.loading(total);
                        }
                    }
                    byte[] data = output.toByteArray();
                    output.close();

                    // The size passed is the declared Content-Length, which OkHttp reports as -1
                    // when the server sends none, so data.length is the count actually read.
                    callback.success(data, response.body().contentLength(), response);
                } catch (Exception e) {
                    callback.fail(e);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    public static void download(String urlStr, File parent, String name, final Callback callback) {
        HttpUtil.get(urlStr, new Callback() {
            @Override
            public void loading(int total) {
                callback.loading(total);
            }

            @Override
            public void success(byte[] data, long size, Response response) {
                // A failure to write the file is reported as a failure, and the file is closed
                // either way.
                File file = new File(parent, name);
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(data);
                } catch (Exception e) {
                    callback.fail(e);
                    return;
                }

                callback.success(data, response.body().contentLength(), response);
            }

            @Override
            public void fail(Exception e) {
                callback.fail(e);
            }
        });
    }
}
