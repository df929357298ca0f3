/*
 * Turns a text drawing of a grid into named rectangles for a given width and height. Building an
 * instance parses the art once with computeArt into a table map with the keys "cells", "size" and
 * "mapping". getInfo later turns that table into pixel Rects keyed by each cell's label text.
 * parseSize converts the size labels written beside the grid into numbers or min/max maps, and
 * valueOfSize turns those into pixels for a given parent size. A shared static cache keyed by the
 * art string holds layouts built without a mapping; callers fill it through addCachedLayout.
 */
package com.evdarix.ml451.core.additions;

import android.graphics.Rect;
import android.util.Log;

import org.arakhne.afc.references.SoftValueHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AsciiLayout {
    protected String mArt;
    /**
     * Copy of the mapping passed in, so later changes to the caller's map do not reach this
     * layout. It is empty for layouts built from art alone.
     */
    protected Map<String, Object> mMapping;
    protected Map<String, Object> mTable;
    /**
     * Synchronized map whose values are softly referenced, so the collector may drop cached
     * layouts under memory pressure. It is shared by every caller.
     */
    protected static Map<String, AsciiLayout> sCache = Collections.synchronizedMap(new SoftValueHashMap<String, AsciiLayout>());

    protected AsciiLayout(String art, Map<String, Object> mapping) {
        mArt = art;
        mMapping = new HashMap<>(mapping);
        // The table is computed once here, and all later getInfo calls read from it.
        mTable = computeArt(mArt, mMapping);
    }

    public Map<String, Object> getTable() {
        return mTable;
    }

    public Map<String, Object> getMapping() {
        return mMapping;
    }

    /**
     * Returns the mapping that computeArt built: the constructor's mapping plus any "key: value"
     * lines written below the grid.
     */
    public Map<String, Object> getComputedMapping() {
        return (Map<String, Object>) mTable.get("mapping");
    }

    public static AsciiLayout layout() {
        return layoutWithAsciiArtString("+-+\n| |\n+-+");
    }

    public static AsciiLayout layoutWithAsciiArtString(String art) {
        AsciiLayout layout = null;

        // The cache is only read here. Entries get in only through addCachedLayout.
        layout = sCache.get(art);

        if(layout == null) {
            layout = layoutWithAsciiArtString(art, Collections.EMPTY_MAP);
        }

        return layout;
    }

    public static AsciiLayout layoutWithAsciiArtString(String art, Map<String, Object> mapping) {
        return new AsciiLayout(art, mapping);
    }

    public static AsciiLayout layoutWithAsciiArtLines(List<String> art) {
        return layoutWithAsciiArtString(Strings.join(art, "\n"));
    }

    public static AsciiLayout layoutWithAsciiArtLines(List<String> art, Map<String, Object> mapping) {
        return layoutWithAsciiArtString(Strings.join(art, "\n"), mapping);
    }

    public static AsciiLayout layoutWithContentsOfURL(String url) {
        String art = Strings.getStringFromURL(url);
        return art == null ? null : layoutWithAsciiArtString(art, Collections.<String, Object>emptyMap());
    }

    public static AsciiLayout layoutWithContentsOfURL(String url, Map<String, Object> mapping) {
        String art = Strings.getStringFromURL(url);
        return art == null ? null : layoutWithAsciiArtString(art, mapping);
    }

    /**
     * Passes the counts of column and row size slots as the width and height, so each base size is
     * 1 before fixed sizes are applied.
     */
    public Map<String, Rect> getInfo() {
        int w = ((List) ((Map) mTable.get("size")).get("x")).size();
        int h = ((List) ((Map) mTable.get("size")).get("y")).size();
        return getInfo(w, h, mTable);
    }

    public Map<String, Rect> getInfo(int width, int height) {
        return getInfo(width, height, mTable);
    }

    /**
     * Size values come out in several forms. A Float stands for pixels when it is 1 or more and
     * for a fraction of the parent when it is below 1. -2 stands for the whole parent. A map holds
     * "min" or "max" with a list of parsed values, and null means automatic. Examples: "50%" gives
     * 0.5, ".5" gives 0.5, "12px" gives 12.0, and "max(10px, 20%)" gives a "max" map holding 10.0
     * and 0.2. Any exception is logged and yields null.
     */
    public static Object parseSize(Object value, Map<String, Object> mapping) {
        try {
            if(value instanceof Map) {
                Map<String, Object> dict = (Map<String, Object>) value;
                if(dict.containsKey("min")) {
                    List values = new ArrayList<>();
                    for(Object val:(List)dict.get("min")) {
                        Object parsed = parseSize(val, mapping);
                        values.add(parsed);
                    }
                    return Maps.asMap("min", values);
                } else if(dict.containsKey("max")) {
                    List values = new ArrayList<>();
                    for(Object val:(List)dict.get("max")) {
                        Object parsed = parseSize(val, mapping);
                        values.add(parsed);
                    }
                    return Maps.asMap("max", values);
                }
            } else if(value instanceof Number) {
                return ((Number) value).floatValue();
            } else if(value instanceof String) {
                String strValue = ((String) value).trim();

                // Mapping keys are looked up before anything else, so a name such as "side" can
                // stand for "120px". The value found is parsed again, so one name may point to
                // another.
                if(mapping.containsKey(strValue)) {
                    return parseSize(mapping.get(strValue), mapping);
                } else if (strValue.startsWith("max(") && strValue.endsWith(")")) {
                    // Both max( and min( are four characters long, so substring(4, length-1) keeps
                    // just the comma-separated arguments.
                    String[] items = Strings.split(strValue.substring(4,strValue.length()-1), ",");
                    return parseSize(Maps.asMap("max", Arrays.asList((Object[])items)), mapping);
                } else if (strValue.startsWith("min(") && strValue.endsWith(")")) {
                    String[] items = Strings.split(strValue.substring(4,strValue.length()-1), ",");
                    return parseSize(Maps.asMap("min", Arrays.asList((Object[]) items)), mapping);
                } else if (strValue.equals("")) {
                    return null;
                } else {
                    if(strValue.charAt(0) == '.') {
                        strValue = "0" + strValue;
                    }

                    if(strValue.endsWith("%")) {
                        float val = Float.valueOf(strValue.substring(0, strValue.length()-1))/100f;
                        // 100% is marked as -2, meaning the full parent size
                        return val == 1f ? -2f : val;
                    } else if(strValue.endsWith("px")) {
                        return Float.valueOf(strValue.substring(0, strValue.length()-2));
                    } else {
                        return Float.valueOf(strValue);
                    }
                }
            }
        } catch(Throwable e) {
            Log.e("451", "could not parse size "+value+" in ascii layout");
        }

        return null;
    }

    /**
     * A '+' marks a grid corner, and its x and y become column and row boundaries. Row size labels
     * go after the last '|' of a row. Column size labels come from a line with no '|' or '+' above
     * the grid, or the first line without ':' below it. Other "key: value" lines below the grid
     * add to the mapping. The single-cell default art gives one column, one row and one cell with
     * empty content.
     */
    protected static Map<String, Object> computeArt(String art, Map<String, Object> mapping) {
        Set<Integer> colX = new HashSet<>();
        Set<Integer> rowY = new HashSet<>();
        int colXLen = 0;
        int rowYLen = 0;
        List tableInfo = new ArrayList();
        List colSize = new ArrayList();
        List rowSize = new ArrayList();
        List<Integer> columns = new ArrayList<>();
        List<Integer> rows = new ArrayList<>();
        String colSizeArt = "";
        List<String> artLines = new ArrayList<>();
        Map<String, Object> mappingDump = new HashMap<>(mapping);
        int lenOfLongestLine = 0;

        for(String line: Strings.split(art, "\n")) {
            lenOfLongestLine = Math.max(line.length(), lenOfLongestLine);
            artLines.add(line);
        }

        // A first line with no '|' or '+' is read as the column-size line and is not part of the
        // grid.
        if(!(artLines.get(0).contains("|") || artLines.get(0).contains("+"))) {
            colSizeArt = artLines.remove(0);
        }

        int len = artLines.size();
        boolean beforeGrid = true;
        boolean afterGrid = false;
        int afterGridIndex = 0;

        for(int i=0; i<len; i++) {
            String line = artLines.get(i);

            if(line.trim().length() == 0) {
                continue;
            }

            char first = line.trim().charAt(0);

            if(!afterGrid && (first == '+' || first == '|')) {
                beforeGrid = false;
                // afterGridIndex ends up one past the last grid line seen before the first
                // non-grid line. Lines from there on are dropped below, so they are never scanned
                // for corners.
                afterGridIndex = i+1;
            } else if(!beforeGrid) {
                afterGrid = true;
                // Only the first line without ':' becomes the column-size line, and only when none
                // was found above the grid.
                if(colSizeArt.length() == 0 && line.trim().length() != 0 && !line.contains(":")) {
                    colSizeArt = line;
                } else {
                    List<String> info = Arrays.asList(Strings.split(line, ":"));
                    // Everything after the first ':' is joined back, so values that contain ':'
                    // stay whole.
                    if(info.size() >= 2) {
                        List<String> info1 = new ArrayList<>(info);
                        String aKey = info1.remove(0).trim();
                        String val = Strings.join(info1, ":").trim();
                        mappingDump.put(aKey, val);
                    }
                }
            }
        }

        int lineCount = artLines.size();
        // Removes trailing lines from the end until only the grid lines are left.
        for(len = artLines.size(); len>afterGridIndex;) {
            --lineCount;
            artLines.remove(lineCount);
            len = artLines.size();
        }

        len = artLines.size();
        int y = 0;

        for(String row: artLines) {
            int lastPipe = -1;
            len = row.length();

            for(int x = 0; x<len; ++x) {
                char cell = row.charAt(x);
                if(cell == '+') {
                    colX.add(x);
                    rowY.add(y);
                    colXLen = Math.max(colXLen, x+1);
                    rowYLen = Math.max(rowYLen, y+1);
                } else if(cell == '|') {
                    lastPipe = x;
                }
            }

            // Each text row that holds a '|' adds one row size slot, null when nothing follows its
            // last pipe. A single-band grid therefore gets one slot.
            if(row.contains("|")) {
                if(lastPipe != -1 && !row.substring(lastPipe+1).trim().equals("")) {
                    Object parsed = parseSize(row.substring(lastPipe+1), mappingDump);
                    rowSize.add(parsed);
                } else {
                    rowSize.add(null);
                }
            }

            y++;
        }

        int x;
        // Walks up to the widest '+' position and keeps the corner columns in ascending order.
        // rows is built the same way below.
        for(x = 0; x<colXLen; x++) {
            int val = x;
            if(colX.contains(val)) {
                columns.add(val);
            }
        }

        for(y = 0; y<rowYLen; y++) {
            int val = y;
            if(rowY.contains(val)) {
                rows.add(val);
            }
        }

        int rowLength = rows.size();
        int columnLength = columns.size();

        // The padding makes every substring taken below lie inside the line, even for columns past
        // the line's own length. The trailing " $" keeps the last label from being trimmed away.
        if(colSizeArt.length() != 0) {
            for(int i=0; i<lenOfLongestLine; i++)
                colSizeArt += " ";
            colSizeArt += " $";
        }

        int colSizeArtLen = colSizeArt.length();
        int start;
        int end;

        if(columnLength >= 2) {
            for(int i=0; i<columnLength-1; i++) {
                start = columns.get(i);
                // end reaches one character past the next corner, so a label may start right on a
                // boundary. The text is then read from start up to the first space, so a label
                // must begin inside its own column band.
                end = Math.min(columns.get(i+1)+1, colSizeArtLen-1);
                if(start < colSizeArtLen && !colSizeArt.substring(start, end).trim().equals("")) {
                        Object parsed = parseSize(Strings.split(colSizeArt.substring(start).trim(), " ")[0], mappingDump);
                        colSize.add(parsed);
                    } else {
                        colSize.add(null);
                    }
            }
        } else if(columnLength == 1) {
            colSize.add(null);
        }

        for(int r=0; r<rowLength-1; r++) {
            List tableRow = new ArrayList();
            y = rows.get(r);
            int y1 = y+1;
            List<Integer> cCols;

            // c advances by the span just found. When no cell starts here, the placeholder leaves
            // cCols holding only c, so c advances by one.
            for(int c=0; c<columnLength-1; c+=cCols.size()) {
                Map<String, Object> tableCell = makeCell();
                cCols = (List) tableCell.get("cols");
                List<Integer> cRows = (List) tableCell.get("rows");
                cCols.add(c);
                cRows.add(r);
                x = columns.get(c);
                int x1 = x+1;
                int xlen = columns.get(c+1) - x1;
                // A cell starts at a corner that has '|' directly below it and '-' directly to its
                // right. Any other position is covered by a span from an earlier cell and gets an
                // empty placeholder.
                if(artLines.get(y1).charAt(x) == '|' && artLines.get(y).charAt(x1) == '-') {
                    // The span grows one column at a time while the label line shows no '|' at the
                    // next corner column. For example, a cell whose label line has no '|' at the
                    // second corner spans two columns.
                    for(int xn = columns.get(c+1); artLines.get(y1).charAt(xn) != '|'; xn = columns.get(c+cCols.size())) {
                        cCols.add(c+cCols.size());
                    }

                    // Likewise, the span grows downward while the next row boundary has no '-'
                    // just right of the cell's left corner.
                    for(int yn = rows.get(r+1); artLines.get(yn).charAt(x1) != '-'; yn = rows.get(r+cRows.size())) {
                        cRows.add(r+cRows.size());
                    }

                    // The cell's label is the trimmed text between its left corner and the next
                    // corner on its first text line. That label is the key under which getInfo
                    // reports the cell's Rect.
                    String key = artLines.get(y1).substring(x1, x1+xlen).trim();
                    tableCell.put("content", key);
                    tableRow.add(tableCell);
                } else {
                    tableRow.add(makeCell());
                }
            }

            tableInfo.add(tableRow);
        }

        return Maps.asMap("cells", tableInfo, "size", Maps.asMap("x", colSize, "y", rowSize), "mapping", mappingDump);
    }

    /**
     * The table's "size" lists set how many columns and rows there are. Each track starts at an
     * equal share of width or height. Tracks with a fixed size add their difference from that
     * share to a running sum. The automatic (-1) tracks then absorb that sum, so the total still
     * equals width. Example: width 300 with sizes [0.5, null, null] gives a base of 100. The first
     * column becomes 150 and diffX becomes 50, then 25 is taken from each of the other two, giving
     * 150, 75, 75.
     */
    protected static Map<String, Rect> getInfo(int width, int height, Map<String, Object> table) {
        List<Number> sizeX = new ArrayList<>();
        List<Number> sizeY = new ArrayList<>();

        int w = ((List) ((Map) table.get("size")).get("x")).size();
        int h = ((List) ((Map) table.get("size")).get("y")).size();
        int left = 0;
        int top = 0;
        float baseSizeX = width * 1f/w;
        float baseSizeY = height * 1f/h;
        float diffX = 0f;
        float diffY = 0f;
        int numAutoX = w;
        int numAutoY = h;
        Map<String, Rect> result = new HashMap<>();
        int i;

        for(i = 0; i < w; ++i) {
            Object val = ((List) ((Map) table.get("size")).get("x")).get(i);
            if(val == null) {
                sizeX.add(-1);
            } else {
                float num = valueOfSize(val, width);
                sizeX.add(num);
                // A min/max size with no usable values comes back as -1 and is left as -1 in the
                // list. The spreading pass below then treats it as automatic, but numAutoX still
                // counts it among the fixed tracks.
                if(num != -1f) {
                    diffX += num-baseSizeX;
                    numAutoX--;
                }
            }
        }

        // Spread the remaining width over the columns without a fixed size
        int k = 0;
        for(i = 0; i < w; ++i) {
            if(sizeX.get(i).floatValue() == -1f) {
                // Dividing by the automatic columns not yet handled spreads the sum evenly. The
                // last one takes whatever is left after float rounding.
                float diff = diffX/(numAutoX-k);
                ++k;
                diffX -= diff;
                sizeX.set(i, baseSizeX-diff);
            }
        }

        for(i = 0; i < h; ++i) {
            Object val = ((List) ((Map) table.get("size")).get("y")).get(i);
            if(val == null) {
                sizeY.add(-1);
            } else {
                float num = valueOfSize(val, height);
                sizeY.add(num);
                if(num != -1f) {
                    diffY += num-baseSizeY;
                    --numAutoY;
                }
            }
        }

        k = 0;
        for(i = 0; i < h; ++i) {
            if(sizeY.get(i).floatValue() == -1f) {
                float diff = diffY/(numAutoY-k);
                ++k;
                diffY -= diff;
                sizeY.set(i, baseSizeY-diff);
            }
        }

        int y = 0;
        for (List<Map<String, Object>> row : (List<List<Map<String, Object>>>) table.get("cells")) {
            int x = 0;
            for (Map<String, Object> cell : row) {
                // Placeholder cells have empty span lists, so Math.max makes them count as one
                // column. This keeps x lined up with the real column index.
                int colspan = Math.max(1, ((List) cell.get("cols")).size());
                int rowspan = Math.max(1, ((List) cell.get("rows")).size());
                float cx = 0f;
                float cy = 0f;
                float cw = 0f;
                float ch = 0f;

                for (i = 0; i < x; ++i) {
                    cx += sizeX.get(i).floatValue();
                }

                for (i = 0; i < y; ++i) {
                    cy += sizeY.get(i).floatValue();
                }

                for (i = x; i < x+colspan; ++i) {
                    cw += sizeX.get(i).floatValue();
                }

                for (i = y; i < y + rowspan; ++i) {
                    ch += sizeY.get(i).floatValue();
                }

                // Cells with no label produce no Rect, so unlabeled areas never show up in the
                // result.
                if(((String) cell.get("content")).length() != 0) {
                    Rect rect = new Rect(Math.round(left + cx), Math.round(top + cy), Math.round(left + cx + cw), Math.round(top + cy + ch));
                    result.put((String) cell.get("content"), rect);
                }

                x += colspan;
            }
            y++;
        }

        return result;
    }

    /**
     * Returns pixels, or -1 for automatic or unusable. -2 maps to the full parent size. Values
     * below 1 are multiplied by parentSize, and others by Units.scaleFactor(). For min and max,
     * every number other than -1 is converted first, and then the smallest or largest wins.
     */
    protected static float valueOfSize(Object size, int parentSize) {
        float f;
        if(size == null) {
            f = -1f;
        } else if(size instanceof Map) {
            f = -1f;
            Map<String, Object> sizeAsMap = (Map) size;
            float val;
            if (sizeAsMap.containsKey("min")) {
                f = Float.MAX_VALUE;
                for (Object obj : (List<Object>) (sizeAsMap.get("min"))) {
                    if (obj instanceof Number) {
                        val = ((Number) obj).floatValue();
                        if(val != -1f) {
                            // Values below 1 are fractions of the parent size
                            if(val < 1f) {
                                val = val * parentSize;
                            } else {
                                val = val * Units.scaleFactor();
                            }

                            f = Math.min(val, f);
                        }
                    }
                }

                if(f == Float.MAX_VALUE) {
                    f = -1f;
                }
            } else if (sizeAsMap.containsKey("max")) {
                f = Float.NEGATIVE_INFINITY;
                for (Object obj : (List<Object>) (sizeAsMap.get("max"))) {
                    if (obj instanceof Number) {
                        val = ((Number) obj).floatValue();
                        if(val != -1f) {
                            if(val < 1f) {
                                val = val * parentSize;
                            } else {
                                val = val * Units.scaleFactor();
                            }

                            f = Math.max(val, f);
                        }
                    }
                }

                if(f == Float.NEGATIVE_INFINITY) {
                    f = -1f;
                }
            }
        } else if(size instanceof Number) {
            float val = ((Number) size).floatValue();
            if(val == -2f) {
                f = parentSize;
            } else if(val < 1f) {
                f = val * parentSize;
            } else {
                f = val * Units.scaleFactor();
            }
        } else {
            f = -1f;
        }

        return f;
    }

    protected static Map<String, Object> makeCell() {
        return Maps.asMap("cols", new ArrayList(), "rows", new ArrayList(), "content", "");
    }

    public static void flushCache() {
        sCache.clear();
    }

    /**
     * Only layouts whose mapping is null or empty are cached, because the art alone is the key.
     * The first layout stored for a given art is kept.
     */
    public static void addCachedLayout(AsciiLayout layout) {
        if((layout.mMapping == null || layout.mMapping.size() <= 0)) {
            String key = layout.mArt;
            if(!sCache.containsKey(key)) {
                sCache.put(key, layout);
            }
        }
    }

    public static Map<String, AsciiLayout> getCache() {
        return sCache;
    }

}
