/*
 * Loads manifest.xml from a release directory and builds one Product for each product element in
 * it. Products are kept in document order in a list and also in a table keyed by href, so lookups
 * by href return the last product that has that href. Parsing happens in the constructor; any
 * error is logged and swallowed. The object then keeps whatever products were added before the
 * failure, which may be none.
 */
package com.evdarix.foundation;

import android.net.Uri;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ContentManifest {
    private static final String TAG = "MLFoundation";
    /**
     * Appended to the path of the release Uri, so the Uri must point at the release directory.
     */
    public static final String MANIFEST_FILE = "/manifest.xml";
    private ArrayList<Product> mProducts;
    private Hashtable<String, Product> mProductsByHref;
    private Uri mPath;
    private ManifestHandler mHandler;
    /**
     * Lets the inner handler pass the enclosing manifest to each Product it builds.
     */
    private ContentManifest mManifest;
    private FoundationContext mFoundationContext;

    public ContentManifest(FoundationContext context, Uri path) {

        mPath = path;
        mHandler = new ManifestHandler();
        mProducts = new ArrayList<Product>();
        mProductsByHref = new Hashtable<String, Product>();
        mManifest = this;
        mFoundationContext = context;

        MLLog.i(TAG, "new ContentManifest() from "+path.getPath()+MANIFEST_FILE);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            try {
                // Turns off loading of external general and parameter entities where the parser
                // supports these features. If it rejects them, parsing goes on with the parser's
                // defaults.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception e) {
                // parser does not support these features
            }
            SAXParser p = spf.newSAXParser();
            XMLReader xr = p.getXMLReader();
            xr.setContentHandler(mHandler);
            xr.parse(new InputSource(new FileInputStream(path.getPath()+MANIFEST_FILE)));
        }
        catch (Exception e) {
            MLLog.e(TAG, "ContentManifest() -> "+e.toString());
            for (StackTraceElement s : e.getStackTrace())
                MLLog.e(TAG, "    "+s.toString());
        }
    }

    public Product getProduct(String path) {

        // Returns null when no product has this exact href.
        return mProductsByHref.get(path);
    }

    public Product[] getProducts() {

        return mProducts.toArray(new Product[mProducts.size()]);
    }

    public Uri getPath() {

        return mPath;
    }

    private class ManifestHandler extends DefaultHandler {
        /**
         * Counts how deeply each element name is currently nested. An entry goes up on start and
         * down on end, and it is removed when it reaches zero.
         */
        private Hashtable<String, Integer> mIn;

        public ManifestHandler() {
            super();
            mIn = new Hashtable<String, Integer>();
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            mIn.put(localName, (mIn.containsKey(localName) ? (mIn.get(localName)+1) : 1));
            // Attributes are read with an empty namespace URI, so only unprefixed attributes are
            // used.
            if (localName.equals("product")) {
                MLLog.d(TAG, "ContentManifest() -> product "+atts.getValue("", "href"));
                Product p = new Product(
                    mManifest,
                    atts.getValue("", "href"),
                    atts.getValue("", "readername"),
                    atts.getValue("", "readerversion"),
                    atts.getValue("", "type"),
                    (atts.getValue("", "encrypted") != null) && !"0".equals(atts.getValue("", "encrypted")) && !"".equals(atts.getValue("", "encrypted")) && !"false".equals(atts.getValue("", "encrypted")) ? true : false,
                    atts.getValue("", "key"),
                    mFoundationContext,
                    atts.getValue("", "title"),
                    atts.getValue("", "subtitle")
                );
                mProducts.add(p);
                // A later product with the same href replaces the earlier one in this table, but
                // both stay in the list.
                mProductsByHref.put(p.getHref(), p);
            }
        }

        public void endElement(String namespaceURI, String localName, String qName) {
            if (mIn.containsKey(localName)) {
                // A count of 1 or less removes the name, so the table holds only names that are
                // currently open.
                if (mIn.get(localName) <= 1) {
                    mIn.remove(localName);
                }
                else {
                    mIn.put(localName, mIn.get(localName)-1);
                }
            }
        }

        private int inElement(String name) {
            return (mIn.containsKey(name) ? mIn.get(name) : 0);
        }
    }
}
