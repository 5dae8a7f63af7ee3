// Stand-in for the native mod library (the .so that a mod maker builds), which cannot be had here.
// A Robolectric shadow of NativeBridge, named in src/test/resources/robolectric.properties: it
// serves the feature list from a file and the two icons from placeholder PNG files, prints every
// call it receives and keeps the toggles and values.
package com.melnomex.androidgodsmenu;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeBridge.class, isInAndroidSdk = false)
public class ShadowNativeBridge {
    /** Where the feature list is read from, one entry a line. */
    public static final String FEATURES_PROPERTY = "features.file";

    /** Every toggle and value received, as printed. */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    public String[] getFeatureList() {
        String path = System.getProperty(FEATURES_PROPERTY, "stubs/features.txt");
        System.out.println("native: getFeatureList from " + path);
        try {
            return Files.readAllLines(Paths.get(path)).stream().filter(line -> !line.isBlank()).toArray(String[]::new);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    public void toggleFeature(String name, boolean enabled) {
        record("toggleFeature " + name + " " + enabled);
    }

    @Implementation
    public void setSliderValue(String name, float value) {
        record("setSliderValue " + name + " " + value);
    }

    @Implementation
    public void setTextValue(String name, float value) {
        record("setTextValue " + name + " " + value);
    }

    @Implementation
    public String getIconBase64() {
        return base64("stubs/icon.png");
    }

    @Implementation
    public String getMenuIconBase64() {
        return base64("stubs/menu_icon.png");
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println("native: " + call);
    }

    private static String base64(String path) {
        System.out.println("native: icon from " + path);
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
