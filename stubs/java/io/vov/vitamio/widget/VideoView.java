/*
 * Stand-in for Vitamio's VideoView (a renderer, not rebuilt here): it draws nothing. setVideoURI
 * opens the address over HTTP in the background: a 2xx answer reports onPrepared, anything else
 * onError. start() reads the stream to its end, then reports onCompletion; pause() holds the
 * reading until the next start(). Every report is posted on the main thread, so listeners set
 * after setVideoURI hear it; a stream that stopPlayback or a new setVideoURI replaced reports
 * nothing.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoView extends SurfaceView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MediaPlayer player = new MediaPlayer();
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaController mediaController;
    private int videoQuality;
    private int videoLayout;
    private float aspectRatio;
    /** Counts the streams opened; a report from an older one is dropped. */
    private volatile int streamCount;
    private InputStream stream;
    private boolean reading;
    private volatile boolean playing;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoURI(final Uri uri) {
        stopPlayback();
        final int opened = streamCount;
        new Thread(() -> {
            InputStream body = null;
            int status;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                status = connection.getResponseCode();
                if (status / 100 == 2) {
                    body = connection.getInputStream();
                }
            } catch (IOException | RuntimeException e) {
                status = -1;
            }
            final InputStream opening = body;
            final int answer = status;
            mainHandler.post(() -> {
                if (opened != streamCount) {
                    close(opening);
                } else if (opening != null) {
                    stream = opening;
                    if (onPreparedListener != null) onPreparedListener.onPrepared(player);
                } else if (onErrorListener != null) {
                    onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, answer);
                }
            });
        }).start();
    }

    public void start() {
        if (stream == null) return;
        synchronized (this) {
            playing = true;
            notifyAll();
        }
        if (reading) return;
        reading = true;
        final InputStream playingStream = stream;
        final int started = streamCount;
        new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                while (true) {
                    synchronized (this) {
                        while (!playing) {
                            if (started != streamCount) return;
                            wait();
                        }
                    }
                    if (playingStream.read(buffer) < 0) break;
                }
            } catch (IOException | InterruptedException e) {
                return;
            }
            mainHandler.post(() -> {
                if (started == streamCount && onCompletionListener != null) {
                    onCompletionListener.onCompletion(player);
                }
            });
        }).start();
    }

    public synchronized void pause() {
        playing = false;
    }

    /** The stream stays open while paused, so there is nothing to reopen. */
    public void resume() {
    }

    public void stopPlayback() {
        streamCount++;
        close(stream);
        stream = null;
        reading = false;
        synchronized (this) {
            playing = false;
            notifyAll();
        }
    }

    private static void close(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (IOException ignored) {
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
    }

    public void setVideoQuality(int quality) {
        videoQuality = quality;
    }

    public void setVideoLayout(int layout, float aspectRatio) {
        videoLayout = layout;
        this.aspectRatio = aspectRatio;
    }
}
