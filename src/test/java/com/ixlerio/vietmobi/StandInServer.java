package com.ixlerio.vietmobi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import apiserver.ApiServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the stand-in server (stubs/) on the port that the app's url_* strings name, over a
 * catalog that each test writes with put(). Also drives the main looper for the app and shows
 * MainActivity's sections.
 */
public class StandInServer extends ExternalResource {
    static final String HOST = "http://127.0.0.1:8089/";
    private final TemporaryFolder folder = new TemporaryFolder();
    ApiServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        server = ApiServer.start(8089, folder.getRoot().toPath());
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }

    /** Serves content at the address path, e.g. "api/vtv.php". */
    StandInServer put(String path, String content) throws IOException {
        return put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    StandInServer put(String path, byte[] content) throws IOException {
        Path file = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        return this;
    }

    /** Serves nothing at the address path any more: it answers 404. */
    StandInServer remove(String path) throws IOException {
        Files.delete(folder.getRoot().toPath().resolve(path));
        return this;
    }

    /** A picture: a logo of the sample catalog. */
    static byte[] picture() throws IOException {
        return Files.readAllBytes(Path.of("stubs/catalog/images/vtv1.png"));
    }

    /** The requests so far, as "GET /api/vtv.php", in order. */
    List<String> requests() {
        List<String> lines = new ArrayList<>();
        synchronized (server.log) {
            for (ApiServer.Request request : server.log) lines.add(request.line);
        }
        return lines;
    }

    /** The User-Agent of the first request whose line is given. */
    String userAgentOf(String line) {
        synchronized (server.log) {
            for (ApiServer.Request request : server.log) {
                if (request.line.equals(line)) return request.userAgent;
            }
        }
        throw new AssertionError("no request " + line + " in " + requests());
    }

    /** Shows the section at that place of MainActivity's pager and waits until its view is made. */
    static <T extends Fragment> T showSection(MainActivity activity, int position, Class<T> type) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        waitUntil(() -> shownSection(activity, type) != null);
        return shownSection(activity, type);
    }

    private static <T extends Fragment> T shownSection(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) return type.cast(fragment);
        }
        return null;
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds; fails
     * after ten seconds.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
