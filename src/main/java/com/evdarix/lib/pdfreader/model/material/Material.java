/*
 * Loads a product's material.xml into an ordered list of pages and an id lookup, along with the
 * document title, subtitle and navigation direction. The constructor runs a SAX parse whose inner
 * handler writes straight into the enclosing object's fields, so all state is in place once the
 * constructor returns and nothing is parsed later. The handler tracks open elements by counting
 * local names, and uses those counts to decide whether it is reading a page, a page image, a
 * tileset or a tile. Callers then read pages by index, id or range, or as their parcelable
 * bundles.
 */
package com.evdarix.lib.pdfreader.model.material;

import com.evdarix.foundation.Product;
import com.evdarix.lib.pdfreader.utils.general.PRLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Material {
    private static final String TAG = Material.class.getName() + "_TAG";
    private String mSubTitle;
    private String mTitle;
    private Product mProduct;
    /**
     * Same pages as mPages, keyed by id; a repeated id replaces the earlier entry here, while both
     * pages stay in mPages.
     */
    private Hashtable<String, Page> mPagesById;
    /**
     * Pages in document order; each page's index equals its position in this list.
     */
    private ArrayList<Page> mPages;
    private MaterialHandler mHandler;
    /**
     * Taken from the direction attribute of a navigation element; stays null when none is read.
     */
    private String mNavDirection = null;

    /**
     * Any failure while opening or parsing, including a bad number in an attribute, is logged with
     * its stack trace and swallowed, so the object may hold only the pages read before the error,
     * or none.
     */
    public Material(Product product) {
        this.mProduct = product;
        mPagesById = new Hashtable<>();
        mPages = new ArrayList<>();

        this.mHandler = new MaterialHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Turning off external entities stops the parser from pulling in outside content; a
            // parser that rejects these features still parses with its own defaults.
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // the parser doesn't support these features
            }
            reader.setContentHandler(mHandler);
            PRLog.i(TAG, "parse material.xml");
            // The file sits directly under the product's URI path, the same location
            // isProductWithMaterial checks.
            FileInputStream in = new FileInputStream(mProduct.getUri().getPath() + "/material.xml");
            // The stream is closed even when parsing throws; the exception still reaches the outer
            // catch.
            try {
                reader.parse(new InputSource(in));
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            PRLog.e(TAG, "Material() -> " + ex.toString());
            for (StackTraceElement ste : ex.getStackTrace()) {
                PRLog.e(TAG, "    " + ste.toString());
            }
        }
    }

    /**
     * Returns a view backed by mPages, not a copy. from is raised to 0 and back is lowered to the
     * page count, so with 10 pages (-2, 15) gives pages 0 to 9; a from past the clamped back, such
     * as (12, 15), makes subList throw IndexOutOfBoundsException.
     */
    public List<Page> getPagesForRange(int from, int back) {
        return mPages.subList(Math.max(0, from),
                Math.min(back, mPages.size()));
    }

    /**
     * Each element is the page's own bundle object, so a change to an element shows on that page.
     */
    public Page.PageBundle[] getPagesBundleForRange(int from, int back) {
        List<Page> pages = getPagesForRange(from, back);
        Page.PageBundle[] toReturn = new Page.PageBundle[pages.size()];
        for (int i = 0; i < pages.size(); i++)
            toReturn[i] = pages.get(i).getPageBundle();
        return toReturn;
    }

    /**
     * Only checks that the file exists; the constructor is what reads it.
     */
    public static boolean isProductWithMaterial(Product product) {
        File file = new File(product.getUri().getPath() + "/material.xml");
        return file.exists();
    }

    public Product getProduct() {
        return this.mProduct;
    }

    /**
     * Null when no page has that id.
     */
    public Page getPage(String id) {
        return this.mPagesById.get(id);
    }

    /**
     * Null for an index at or past the page count; a negative index is not checked and makes get
     * throw.
     */
    public Page getPage(int index) {
        return (this.mPages.size() > index) ? this.mPages.get(index) : null;
    }

    /**
     * A new array on each call, in document order.
     */
    public Page[] getPages() {
        return this.mPages.toArray(new Page[this.mPages.size()]);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    /**
     * True only for the exact, case-sensitive value reverse.
     */
    public boolean isInverted() {
        return (mNavDirection != null) && mNavDirection.equals("reverse");
    }

    /**
     * Its callbacks run during the constructor's parse; mCurrentPage is the last page started, and
     * image, tileset and tile elements are attached to it.
     */
    private class MaterialHandler extends DefaultHandler {
        private Page mCurrentPage;
        // Number of currently open elements, by local name
        private Hashtable<String, Integer> mIn = new Hashtable<String, Integer>();

        public MaterialHandler() {
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            // The count goes up before the checks below, so a page start already sees its own
            // element counted: inside data, a page start leaves both data and page at 1.
            mIn.put(localName, mIn.containsKey(localName) ? mIn.get(localName) + 1 : 1);
            // Pages are taken only at one level of data nesting; a data inside another data gives
            // a count of 2 and its content is skipped.
            if (this.inElement("data") == 1) {
                if (localName.equals("page")) {
                    PRLog.d(TAG, "Material() -> page " + atts.getValue("", "id"));
                    // The index is the list size before the add, so it equals the page's position.
                    // A missing or non-numeric width or height makes Float.valueOf throw, which
                    // ends the parse.
                    mCurrentPage = new Page(
                            Material.this,
                            Material.this.mPages.size(),
                            atts.getValue("", "id"),
                            atts.getValue("", "label"),
                            atts.getValue("", "title"),
                            Float.valueOf(atts.getValue("", "width")),
                            Float.valueOf(atts.getValue("", "height")),
                            atts.getValue("", "boxes"));
                    Material.this.mPagesById.put(mCurrentPage.getId(), mCurrentPage);
                    Material.this.mPages.add(mCurrentPage);

                } else if (this.inElement("page") == 1) {
                    if (localName.equals("ldpage")) {
                        PRLog.d(TAG, "Material() -> page " + mCurrentPage.getId() + " -> ldpage " + atts.getValue("", "src"));
                        // Encrypted is true only when the attribute is 1 or true; a missing value
                        // or anything else, such as yes, gives false. The thumbnail, hdpage and
                        // tile branches use the same rule.
                        mCurrentPage.setLd(
                                atts.getValue("", "format"),
                                atts.getValue("", "src"),
                                !((atts.getValue("", "encrypted") == null) || (!atts.getValue("", "encrypted").equals("1")
                                        && !atts.getValue("", "encrypted").equals("true")))
                        );
                    } else if (localName.equals("thumbnail")) {
                        PRLog.d(TAG, "Material() -> page " + mCurrentPage.getId() + " -> thumbnail " + atts.getValue("", "src"));
                        mCurrentPage.setTn(
                                atts.getValue("", "format"),
                                atts.getValue("", "src"),
                                !((atts.getValue("", "encrypted") == null) || (!atts.getValue("", "encrypted").equals("1")
                                        && !atts.getValue("", "encrypted").equals("true")))
                        );
                    } else if (localName.equals("hdpage")) {
                        PRLog.d(TAG, "Material() -> page " + mCurrentPage.getId() + " -> hdpage " + atts.getValue("", "src"));
                        mCurrentPage.setHd(
                                atts.getValue("", "format"),
                                atts.getValue("", "src"),
                                !((atts.getValue("", "encrypted") == null) || (!atts.getValue("", "encrypted").equals("1")
                                        && !atts.getValue("", "encrypted").equals("true")))
                        );
                    } else if (localName.equals("tileset")) {
                        PRLog.d(TAG, "Material() -> tileset " + Integer.valueOf(atts.getValue("", "xcount")) + "x" + Integer.valueOf(atts.getValue("", "ycount")));
                        // Replaces any earlier tileset on this page; tile elements that follow are
                        // added to this one.
                        mCurrentPage.setTileSet(new TileSet(
                                mCurrentPage,
                                Integer.valueOf(atts.getValue("", "xcount")),
                                Integer.valueOf(atts.getValue("", "ycount"))
                        ));
                    } else if (this.inElement("tileset") == 1) {
                        // Tiles are kept in document order, which TileSet reads row after row to
                        // derive each tile's position.
                        if (localName.equals("tile")) {
                            PRLog.d(TAG, "Material() -> tile " + atts.getValue("", "src"));
                            mCurrentPage.getTileSet().addTile(new Tile(
                                    mCurrentPage.getTileSet(),
                                    atts.getValue("", "format"),
                                    atts.getValue("", "src"),
                                    Integer.valueOf(atts.getValue("", "width")),
                                    Integer.valueOf(atts.getValue("", "height")),
                                    !((atts.getValue("", "encrypted") == null) || (!atts.getValue("", "encrypted").equals("1")
                                            && !atts.getValue("", "encrypted").equals("true")))
                            ));
                        }
                    }
                }
            } else if ((this.inElement("document") == 1) && (localName.equals("navigation"))) {
                // Read only while inside exactly one document element.
                mNavDirection = atts.getValue("", "direction");
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (this.inElement("document") == 1) {
                // Takes only the slice this event covers; ch can hold more than this event's text.
                // A text may come in several events (around an entity, say), so they are joined.
                String chars = new String(ch).substring(start, start + length);
                if (this.inElement("title") == 1) {
                    PRLog.d(TAG, "Material() -> title = " + chars);
                    // Starts from empty on the first text, then appends each event's slice, so
                    // text split across events forms one title.
                    Material.this.mTitle = (Material.this.mTitle == null ? "" : Material.this.mTitle) + chars;
                } else if (this.inElement("subtitle") == 1) {
                    PRLog.d(TAG, "Material() -> subtitle = " + chars);
                    Material.this.mSubTitle = (Material.this.mSubTitle == null ? "" : Material.this.mSubTitle) + chars;
                }
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            // Each end lowers the count by one, and at one the entry is removed so inElement
            // returns 0. An end with no matching count is ignored.
            if (mIn.containsKey(localName)) {
                if (mIn.get(localName) <= 1)
                    mIn.remove(localName);
                else
                    mIn.put(localName, mIn.get(localName) - 1);
            }
        }

        /**
         * Returns how many elements of this local name are open, or 0 when none are.
         */
        private int inElement(String name) {
            return mIn.containsKey(name) ? mIn.get(name) : 0;
        }
    }
}
