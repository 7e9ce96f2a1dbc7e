/*
 * Maps font family names to AWT fonts for an HTML renderer. The JVM's own fonts are tried first,
 * then font files registered with iText's FontFactory, and fonts loaded from files are cached by
 * path. A lowercase list of family names that have a registered file path is built on first use
 * and reused after that. Font metrics come from one shared offscreen graphics context. The
 * constructor waits for the document service to finish font initialization and ignores any failure
 * while it waits.
 */
package coldfusion.document.font;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import com.lowagie.text.FontFactory;

import ice.pilots.html4.FontProvider;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrowserFontProvider implements FontProvider{
	public static final String LOCATION = "location";
	public static final String DESCRIPTION = "description";
	/**
	 * Created lazily by getInstance on its first call and reused by later calls.
	 */
	private static BrowserFontProvider _fontProvider = null;
	private static volatile Graphics2D _graphics = null;
	private static ArrayList fontFamilies = null;
	@SuppressWarnings("unchecked")
	private final static HashMap fontCache = new HashMap();
	/**
	 * Used only to move Arial Unicode MS to the front of the family list on macOS.
	 */
	private static final boolean isMac = System.getProperty("os.name").equals("Mac OS X");
	private static final String ARIAL_UNICODE = "arial unicode ms";
	public BrowserFontProvider() {
		try{
			ServiceFactory.getDocumentService().waitForFontInitialization();
		}catch(Throwable e){
			
		}
	}
	public static BrowserFontProvider getInstance(){
		if (_fontProvider == null){
			_fontProvider = new BrowserFontProvider();
		}
		
		return _fontProvider;
	}
	public Font getFont(String fontFamilyName, int fontstyle, int size) {	    
		/*Finding a basic prelim match to verify if it is a default font */
		Font font = new Font(fontFamilyName, fontstyle, size);
		// AWT falls back to a default family for an unknown name, so a matching family means the
		// JVM already has this font and no file lookup is needed.
		if (font.getFamily().equalsIgnoreCase(fontFamilyName)){
			return font;
		}
		
		String path = FontFactory.getFontPath(fontFamilyName, fontstyle);
		Font awtFont = null;
		
			if (path != null){
				try{	
					// Keep only the file part of the path, dropping anything after a comma
					int i = path.indexOf(",");
					if (i>0){
						// Example: "fonts/x.ttf,1" becomes "fonts/x.ttf", which is also the cache
						// key.
						path = path.substring(0,i);
					}			
					    // A cache hit returns a copy derived to the requested style and size. The
					    // cached font itself is left unchanged.
					    synchronized(fontCache){
			                awtFont = (Font)fontCache.get(path);
			                if(awtFont != null){
							return awtFont.deriveFont(fontstyle, size);
			                }
					    }
					File file = new File(path);
					String filename = file.getName().toLowerCase();
					// OpenType files are not loaded, and the caller gets null.
					if (filename.endsWith(".otf")){
						return null;
					}
					if (file.canRead()){
						try (InputStream is = new FileInputStream(file)) {
							awtFont = Font.createFont(java.awt.Font.TRUETYPE_FONT , is);
						}
						// The font is derived before caching, so the cached entry carries the
						// style and size of the first request. Later hits derive again from it.
						awtFont = awtFont.deriveFont(fontstyle, size);
						synchronized(fontCache){
						fontCache.put(path, awtFont);
						return awtFont;
						}
						
					}else{
						// If the file can't be read, awtFont is still null here, so null is
						// returned and nothing is cached.
						return awtFont;
					}
			
					
					}catch(Exception e){
						CFLogs.SERVER_LOG.error(e);
						// Any error while loading is logged, then thrown again with the font path
						// attached.
						throw new DocumentFontException(path,e);
						
					}
			}else{
					CFLogs.SERVER_LOG.info("BrowserFontProvider: Can't find font file for "+fontFamilyName);
					return awtFont;
				}
			}
		/**
		 * A family is kept only when its face map has a non-null entry under the family name
		 * itself that differs from the name, ignoring case. The result replaces any earlier list.
		 */
		public static synchronized void initializeFontFamilies(){
			
			fontFamilies = new ArrayList();
			Map map = getAvailableFontFamilies();
			Set set = map.entrySet();
			for (Iterator it = set.iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				Map value = (Map)entry.getValue();
				String path = (String) value.get(key);
			
				if (path!= null && !path.equalsIgnoreCase(key))
					fontFamilies.add(key.toLowerCase());
			}
			// remove returns true only if the name was present, so the name is inserted at index 0
			// only when it already existed.
			if (isMac && fontFamilies.remove(ARIAL_UNICODE)){
				fontFamilies.add(0,ARIAL_UNICODE); // move to the front of the list
			}
		}
		
		private static synchronized ArrayList getTrueTypeFontFamiliesAsList(){
	
			// Both methods are synchronized on the class, so the list is built at most once unless
			// initializeFontFamilies is called again.
			if (fontFamilies != null){
				return fontFamilies;
			}		
			initializeFontFamilies();
			return fontFamilies;
		}
		public String[] getFontFamilies() {
			ArrayList list = getTrueTypeFontFamiliesAsList();
			    
			return (String[]) list.toArray(new String[list.size()]);
		}
		public boolean isFamilySupported(String fontFamily){
			
			ArrayList list = getTrueTypeFontFamiliesAsList();
			// The list holds lowercase names, so lowering the argument makes this check
			// case-insensitive.
			return list.contains(fontFamily.toLowerCase());
			
		}	
		/**
		 * Returns a map from family name to a map of lowercase face name to that face's
		 * FontFactory property. Faces with no property entry are left out.
		 */
		public static Map getAvailableFontFamilies() {

		HashMap FontFamilyMap = new HashMap();
		Map FontMap = FontFactory.getFontFaces();
		Map FontProp = FontFactory.getFontProperties();
		String fontFamilyName, fontface;
		for (Iterator it = FontMap.keySet().iterator(); it.hasNext();) 
		{
			fontFamilyName = (String) it.next();
			List list = (List) FontMap.get(fontFamilyName);
			Iterator is = list.iterator();
			HashMap FontFaceMap = new HashMap();
			while(is.hasNext())
			{
				fontface = (String) is.next();
				fontface = fontface.toLowerCase();
				if (FontProp.containsKey(fontface))
				FontFaceMap.put (fontface, FontProp.get(fontface));
			}
			FontFamilyMap.put(fontFamilyName, FontFaceMap);
		}
		return FontFamilyMap;
	}
	
	public FontMetrics getFontMetrics(Font font) {

        // One shared offscreen image is created lazily and used only for measuring; it is published
        // only once its hints are set. Fractional metrics are on, so widths are not rounded to
        // whole pixels.
        if (_graphics == null)
        {
          BufferedImage bi = new BufferedImage(50, 50,
                                               BufferedImage.TYPE_INT_RGB);
          Graphics2D graphics = bi.createGraphics();
          graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
          graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
          _graphics = graphics;
        }
 
        return _graphics.getFontMetrics(font);
	}
}
