package com.lti.trucam2printrelay;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/** Runs the camera stand-in (stubs/camera) in its network namespace and keeps what it received. */
final class Camera implements AutoCloseable {
    private final Process process;
    private final List<String> received = new ArrayList<>();

    Camera(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "trucam",
                System.getProperty("java.home") + "/bin/java", "stubs/camera/CameraStandIn.java"));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    synchronized (received) {
                        received.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (!AppHost.runUntil(() -> got("^ready$"), 30000)) {
            throw new IllegalStateException("camera stand-in did not start: " + received);
        }
    }

    /** How many of the packets that the camera received (as printed) the pattern finds. */
    int count(String regex) {
        Pattern pattern = Pattern.compile(regex);
        synchronized (received) {
            return (int) received.stream().filter(line -> pattern.matcher(line).find()).count();
        }
    }

    boolean got(String regex) {
        return count(regex) > 0;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** One measurement, departing, with a position and a last alignment, on the given picture. */
    static String[] measurement(File picture) {
        return new String[]{"picture=" + picture, "speed=-57", "distance=123.4",
                "operator=John Smith", "operatorId=OP7", "location=Main Street", "locationId=L12",
                "time=2026-12-17T10:20:30Z", "limit=50", "lat=45.5231", "lon=-122.6765",
                "alignment=2026-12-01T08:00:00Z"};
    }

    /** Whether a pixel is of the test picture's solid blue middle. */
    static boolean pictureMiddle(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
    }

    /** A JPEG of random noise around a solid blue middle; noise keeps it large. */
    static File picture(int width, int height) throws IOException {
        int[] pixels = new int[width * height];
        Random random = new Random(width);
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width, y = i / width;
            boolean middle = Math.abs(x - width / 2) < width / 4 && Math.abs(y - height / 2) < height / 4;
            pixels[i] = middle ? 0xFF0000FF : 0xFF000000 | random.nextInt(0x1000000);
        }
        File file = File.createTempFile("picture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
