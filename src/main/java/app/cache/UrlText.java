/*
 * Text source that reads a URL's whole content into a char array and can keep it for later loads.
 * loadInto returns 1 after passing the characters to the caller's MutableObject. It returns 3 when
 * the read throws, when the server reports zero length, or when the character count disagrees with
 * the reported byte length.
 */
package app.cache;

import app.value.MutableObject;
import app.value.MutableString;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Vector;

public class UrlText extends AttributeReader {
	private URL url;
	private boolean keepCache;
	private String encoding;

	private char[] content=null;  // for keepCache

	public UrlText(String url, boolean keepCache)
			throws MalformedURLException {
		this(url, keepCache, null);
	}

	public UrlText(String url, boolean keepCache, String encoding)
			throws MalformedURLException {
		this(new URL(url), keepCache, encoding);
	}

	public UrlText(URL url, boolean keepCache) {
		this(url, keepCache, null);
	}

	public UrlText(URL url, boolean keepCache, String encoding) {
		this.url=url;
		this.keepCache=keepCache;
		this.encoding=encoding;
		content=null;
	}

	int loadInto(MutableObject value) {
		// With keepCache, an earlier successful load is reused without reopening the connection.
		if (keepCache && content!=null) {
			value.setValue(content);
			return 1;
		}
		BufferedReader r=null;
		try {
			URLConnection con=url.openConnection();

			final int BUFFER_SIZE=4096;
			if (encoding!=null)
				r=new BufferedReader(new InputStreamReader(con.getInputStream(), encoding), BUFFER_SIZE);
			else r=new BufferedReader(new InputStreamReader(con.getInputStream()), BUFFER_SIZE);

			// getContentLength gives -1 when the length is unknown, and that skips the size check
			// below.
			long length=con.getContentLength();
			// se v nada, responder sin contenido
			if (length==0)
				return 3;
			Vector v=new Vector();

			// Each read is copied into its own exact-length chunk because t is reused; the chunks
			// are joined once the total size is known.
			char[] t=new char[8192];
			int n,size=0;
			while ((n=r.read(t))>0) {
				size+=n;
				char []p=new char[n];
				System.arraycopy(t, 0, p, 0, n);
				v.addElement(p);
			}
			if (length!=-1) {
				if (encoding!=null) {
					// Length counts bytes and size counts chars: for "UTF-16" a 10-byte body must
					// decode to (10-2)/2 = 4 chars. Other UTF-16 variants expect length/2, and
					// other charsets expect size equal to length.
					if (encoding.equals("UTF-16")) {
						// >> don't count one character (BOM)
						if (size!=(length-2)/2)  {
							return 3;
						}
					} else {
						if (encoding.startsWith("UTF-16")) {
							if (size!=length/2) {
								return 3;
							}
						} else {
							if (encoding.equals("UTF-8")) {
								// size is not checked for UTF-8
							} else {
								if (size!=length) {
									return 3;
								}
							}
						}
					}
				} else {
					// a default charset with more bytes per character is not checked, like UTF-8
					if (size!=length && Charset.defaultCharset().newEncoder().maxBytesPerChar()==1) {
						return 3;
					}
				}
			}

			content=new char[size];
			size=0;
			for (int i=0; i<v.size(); i++) {
				char []p=(char [])v.elementAt(i);
				int K=p.length;
				System.arraycopy(p, 0, content, size, K);
				size+=K;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		} finally {
			// The reader is closed on every path, including the early returns of 3.
			if (r!=null) try { r.close(); } catch (Exception e) {}
		}
		value.setValue(content);
		// Without keepCache the array is dropped after it is handed over, so getContent then
		// returns null.
		if (!keepCache)
			content=null;
		return 1;
	}

	public URL toUrl() {
		return url;
	}

	boolean fillDirectory(MutableString value) {
		value.setValueRaw(url.getPath());
		return true;
	}

	public String getLocation() {
		return url.getFile();
	}

	public boolean isKeepCache() {
		return keepCache;
	}

	public char [] getContent() {
		return content;
	}
}
