package com.lowagie.text;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Replacement for OpenPDF's FontFactory (this class comes before the OpenPDF jar on the class
 * path). It keeps OpenPDF's public API, delegating to a FontFactoryImp, and adds the three members
 * the runtime's font provider needs: the file of a family's face in a style, and the registered
 * families' faces and font files, read from the FontFactoryImp's registry.
 */
public final class FontFactory {
    public static final String COURIER = "Courier";
    public static final String COURIER_BOLD = "Courier-Bold";
    public static final String COURIER_OBLIQUE = "Courier-Oblique";
    public static final String COURIER_BOLDOBLIQUE = "Courier-BoldOblique";
    public static final String HELVETICA = "Helvetica";
    public static final String HELVETICA_BOLD = "Helvetica-Bold";
    public static final String HELVETICA_OBLIQUE = "Helvetica-Oblique";
    public static final String HELVETICA_BOLDOBLIQUE = "Helvetica-BoldOblique";
    public static final String SYMBOL = "Symbol";
    public static final String TIMES = "Times";
    public static final String TIMES_ROMAN = "Times-Roman";
    public static final String TIMES_BOLD = "Times-Bold";
    public static final String TIMES_ITALIC = "Times-Italic";
    public static final String TIMES_BOLDITALIC = "Times-BoldItalic";
    public static final String ZAPFDINGBATS = "ZapfDingbats";
    public static String defaultEncoding = com.lowagie.text.pdf.BaseFont.WINANSI;
    public static boolean defaultEmbedding = com.lowagie.text.pdf.BaseFont.NOT_EMBEDDED;

    private static FontFactoryImp fontImp = new FontFactoryImp();

    private FontFactory() {
    }

    public static Font getFont(String fontname, String encoding, boolean embedded, float size, int style, Color color) {
        return fontImp.getFont(fontname, encoding, embedded, size, style, color);
    }

    public static Font getFont(String fontname, String encoding, boolean embedded, float size, int style, Color color, boolean cached) {
        return fontImp.getFont(fontname, encoding, embedded, size, style, color, cached);
    }

    public static Font getFont(Properties attributes) {
        fontImp.defaultEmbedding = defaultEmbedding;
        fontImp.defaultEncoding = defaultEncoding;
        return fontImp.getFont(attributes);
    }

    public static Font getFont(String fontname, String encoding, boolean embedded, float size, int style) {
        return getFont(fontname, encoding, embedded, size, style, null);
    }

    public static Font getFont(String fontname, String encoding, boolean embedded, float size) {
        return getFont(fontname, encoding, embedded, size, Font.UNDEFINED, null);
    }

    public static Font getFont(String fontname, String encoding, boolean embedded) {
        return getFont(fontname, encoding, embedded, Font.UNDEFINED, Font.UNDEFINED, null);
    }

    public static Font getFont(String fontname, String encoding, float size, int style, Color color) {
        return getFont(fontname, encoding, defaultEmbedding, size, style, color);
    }

    public static Font getFont(String fontname, String encoding, float size, int style) {
        return getFont(fontname, encoding, defaultEmbedding, size, style, null);
    }

    public static Font getFont(String fontname, String encoding, float size) {
        return getFont(fontname, encoding, defaultEmbedding, size, Font.UNDEFINED, null);
    }

    public static Font getFont(String fontname, String encoding) {
        return getFont(fontname, encoding, defaultEmbedding, Font.UNDEFINED, Font.UNDEFINED, null);
    }

    public static Font getFont(String fontname, float size, int style, Color color) {
        return getFont(fontname, defaultEncoding, defaultEmbedding, size, style, color);
    }

    public static Font getFont(String fontname, float size, Color color) {
        return getFont(fontname, defaultEncoding, defaultEmbedding, size, Font.UNDEFINED, color);
    }

    public static Font getFont(String fontname, float size, int style) {
        return getFont(fontname, defaultEncoding, defaultEmbedding, size, style, null);
    }

    public static Font getFont(String fontname, float size) {
        return getFont(fontname, defaultEncoding, defaultEmbedding, size, Font.UNDEFINED, null);
    }

    public static Font getFont(String fontname) {
        return getFont(fontname, defaultEncoding, defaultEmbedding, Font.UNDEFINED, Font.UNDEFINED, null);
    }

    public void registerFamily(String familyName, String fullName, String path) {
        fontImp.registerFamily(familyName, fullName, path);
    }

    public static void register(String path) {
        register(path, null);
    }

    public static void register(String path, String alias) {
        fontImp.register(path, alias);
    }

    public static int registerDirectory(String dir) {
        return fontImp.registerDirectory(dir);
    }

    public static int registerDirectory(String dir, boolean scanSubdirectories) {
        return fontImp.registerDirectory(dir, scanSubdirectories);
    }

    public static int registerDirectories() {
        return fontImp.registerDirectories();
    }

    public static Set<String> getRegisteredFonts() {
        return fontImp.getRegisteredFonts();
    }

    public static Set<String> getRegisteredFamilies() {
        return fontImp.getRegisteredFamilies();
    }

    public static boolean contains(String fontname) {
        return fontImp.isRegistered(fontname);
    }

    public static boolean isRegistered(String fontname) {
        return fontImp.isRegistered(fontname);
    }

    public static FontFactoryImp getFontImp() {
        return fontImp;
    }

    public static void setFontImp(FontFactoryImp fontImp) {
        if (fontImp == null) throw new NullPointerException("FontFactoryImp cannot be null.");
        FontFactory.fontImp = fontImp;
    }

    /**
     * The font file of the family's face in the AWT style (plain, bold, italic, bold italic),
     * judged by the face's name; else its plain face, else its first. Null for an unknown family.
     */
    public static String getFontPath(String family, int style) {
        // The face chosen is the first whose name gives the asked style and that has a file. For
        // example, with faces "Arial" and "Arial Bold", style BOLD gives the file of "arial bold".
        // With BOLD|ITALIC neither face matches, so the first plain face's file is used. A null
        // family throws NullPointerException at this line.
        List<String> faces = getFontFaces().get(family.toLowerCase());
        if (faces == null || faces.isEmpty()) return null;
        Map<String, String> files = getFontProperties();
        String plain = null;
        for (String face : faces) {
            String name = face.toLowerCase();
            boolean bold = name.contains("bold");
            boolean italic = name.contains("italic") || name.contains("oblique");
            int faceStyle = (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0);
            if (faceStyle == style && files.containsKey(name)) return files.get(name);
            if (faceStyle == java.awt.Font.PLAIN && plain == null) plain = files.get(name);
        }
        return plain != null ? plain : files.get(faces.get(0).toLowerCase());
    }

    /** Each registered family (lower case) with the names of its faces (in their own case). */
    public static Map<String, List<String>> getFontFaces() {
        return registry("fontFamilies");
    }

    /** Each registered font name (lower case) with its file; the base-14 fonts map to their own names. */
    public static Map<String, String> getFontProperties() {
        return registry("trueTypeFonts");
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> registry(String name) {
        try {
            Field field = FontFactoryImp.class.getDeclaredField(name);
            field.setAccessible(true);
            Map<String, V> map = (Map<String, V>) field.get(fontImp);
            synchronized (map) {
                // Copies under the map's lock, so callers get a snapshot that later registrations
                // do not change. The field names must match the FontFactoryImp on the class path;
                // a missing one gives IllegalStateException.
                return new HashMap<>(map);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("This OpenPDF version keeps no " + name, e);
        }
    }
}
