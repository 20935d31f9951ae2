// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Component;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads an icon from the class's resources. Swing draws PNG/GIF/JPEG; an SVG (which Swing cannot draw) or a
 * missing resource gives an empty icon of the SVG's size (16x16 by default).
 */
public final class IconLoader {
    private static final Pattern SIZE = Pattern.compile("<svg[^>]*?\\bwidth=\"(\\d+)[^>]*?\\bheight=\"(\\d+)");

    private IconLoader() {
    }

    public static Icon getIcon(String path, Class<?> aClass) {
        URL url = aClass.getResource(path);
        if (url == null) {
            return new EmptyIcon(16, 16);
        }
        if (!path.endsWith(".svg")) {
            return new ImageIcon(url);
        }
        try (InputStream in = url.openStream()) {
            Matcher matcher = SIZE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return matcher.find()
                    ? new EmptyIcon(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)))
                    : new EmptyIcon(16, 16);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private record EmptyIcon(int width, int height) implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }
}
