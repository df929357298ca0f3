/*
 * Builds per-page tap-area data for the reader from the box files listed in the "material"
 * parameter, and stores it in the session under the asset's target. interact walks the pages in
 * order and loads each page's property list relative to the "url" parameter. It then rebuilds
 * every box map: pixel geometry becomes percent strings of the page size, ML-prefixed keys become
 * snake_case, and relative resource paths are rebased onto "gen". All numeric output goes through
 * FloatToPercent, and the stored map holds a single "by_page" list with one entry per page.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import android.util.Log;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.PlistReader;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderBoxesSessionAsset extends SessionAsset {

    @Override
    public void interact(SessionBridge session, Map<String, Object> values, WidgetView widget, String javascript)
    {
        super.interact(session, values, widget, javascript);

        // Nothing is built or stored unless the "url" parameter is a String; a missing or
        // non-string value leaves the session untouched.
        if (mParams.get("url") instanceof String) {

            Log.i("451", "Load boxes");

            // The material parameter must hold a "pages" list of maps; if it is missing, a
            // NullPointerException escapes, because this method catches nothing.
            Map<String, Object> materialDict = (Map<String, Object>)mParams.get("material");
            List<Map<String, Object>> pagesList = (List<Map<String, Object>>)materialDict.get("pages");

            int numberOfPages = pagesList.size();
            String url = (String) mParams.get("url");

            Map<String, Object> containedDict = new HashMap<>();

            List<List<Object>>containerArray = new ArrayList<>();


            for (int index = 0; index < numberOfPages; index++) {
                // The material asset gives each page its box file as "boxfile"
                String boxURL = (String) pagesList.get(index).get("boxfile");

                Map<String, Object> boxesDict = null;
                if (boxURL != null) {
                    // The box file path is joined to the "url" parameter with a single slash, so
                    // url "content" and box file "gen/p1.plist" give "content/gen/p1.plist".
                    boxesDict = PlistReader.fromUrl(url + "/" + boxURL);
                }

                // A page with no box file, or whose file could not be read, still gets an empty
                // list, so position i of "by_page" always describes page i.
                if (boxesDict == null) {
                    List<Object> arrayForPage = new ArrayList<>();
                    containerArray.add(arrayForPage);
                } else {
                    // Values are parsed through string concatenation so a boxed number or a
                    // numeric string both work; these two sizes are the divisors for every percent
                    // below.
                    float pageWidth = Float.valueOf("" + boxesDict.get("MLPageWidth"));
                    float pageHeight = Float.valueOf("" + boxesDict.get("MLPageHeight"));
                    List<Map<String, Object>> pagesBoxesArray = (List<Map<String,Object>>)boxesDict.get("MLPageBoxes");

                    List<Object> arrayForPage = new ArrayList<>();
                    // Each box becomes a fresh map built key by key; the icon offset branch reads
                    // MLBoxRect and MLIconWidth straight from the source map, so it does not
                    // depend on the order in which HashMap keys are visited.
                    for (Map<String, Object> pageBoxesMap : pagesBoxesArray) {
                        Map<String, Object> formattedPageBoxesMap = new HashMap<>();
                        for (String key : pageBoxesMap.keySet()) {
                            if (key.equals("MLBoxRect")) {
                                Map<String, Object> boxRectDict = (Map<String, Object>)pageBoxesMap.get("MLBoxRect");
                                // Each rect key is renamed the same way as other keys and turned
                                // into a share of the page, for example MLBoxLeft 150 on a
                                // 600-wide page gives "left" with 0.25, stored as "25.00%"; only
                                // Height and Top divide by the page height.
                                for (String boxRectKey : boxRectDict.keySet()) {
                                    String copyKey = boxRectKey;
                                    copyKey = copyKey.replace("MLBox", "");
                                    copyKey = copyKey.replace("ML", "");
                                    StringBuilder filteredCopyKeyBuilder = new StringBuilder();
                                    for (int charIndex = 0, len = copyKey.length(); charIndex < len; charIndex++) {
                                        String charStr = "" + copyKey.charAt(charIndex);
                                        String uppercase = charStr.toUpperCase();
                                        // Any character after the first that toUpperCase leaves
                                        // unchanged gets an underscore before it, which includes
                                        // digits as well as capitals.
                                        if (charIndex > 0 && charStr.equals(uppercase)) {
                                            filteredCopyKeyBuilder.append('_');
                                            filteredCopyKeyBuilder.append(copyKey.charAt(charIndex));
                                        } else {
                                            filteredCopyKeyBuilder.append(copyKey.charAt(charIndex));
                                        }
                                    }
                                    String filteredCopyKey = filteredCopyKeyBuilder.toString();
                                    filteredCopyKey = filteredCopyKey.toLowerCase();

                                    float pixelDimension = Float.valueOf("" + boxRectDict.get(boxRectKey));
                                    float percentDimension;
                                    if (boxRectKey.equals("MLBoxHeight") || boxRectKey.equals("MLBoxTop")) {
                                        percentDimension = pixelDimension / pageHeight;
                                    } else {
                                        percentDimension = pixelDimension / pageWidth;
                                    }
                                    formattedPageBoxesMap.put(filteredCopyKey, FloatToPercent(percentDimension));
                                }
                            } else if (key.equals("MLIconExternalImage")) {
                                String currentValue = (String) pageBoxesMap.get(key);
                                // String.replace rewrites every "../.." occurrence, so
                                // "../../img/a.png" becomes "gen/img/a.png".
                                String ressourcesPath = currentValue.replace("../..", "gen");
                                formattedPageBoxesMap.put("icon_external_image", ressourcesPath);
                            } else if (key.equals("MLBoxThumbnail")) {
                                String currentValue = (String) pageBoxesMap.get(key);
                                String ressourcesPath = currentValue.replace("../..", "gen");
                                formattedPageBoxesMap.put("thumbnail", ressourcesPath);
                            } else if (key.equals("MLBoxContentURL") && "article".equals(pageBoxesMap.get("MLBoxType"))) {
                                String copyKey = "href";
                                String currentHrefValue = (String) pageBoxesMap.get(key);
                                String[] fragment = Strings.split(currentHrefValue, "/");
                                String articleMID = fragment[fragment.length-1].replace(".html", "");
                                formattedPageBoxesMap.put(copyKey, articleMID);
                            } else if (key.equals("MLBoxContentURL") && (((String) pageBoxesMap.get("MLBoxType")).startsWith("video") || ((String) pageBoxesMap.get("MLBoxType")).startsWith("link") || ((String) pageBoxesMap.get("MLBoxType")).startsWith("audio") || ((String) pageBoxesMap.get("MLBoxType")).startsWith("slideshow"))) {
                                String copyKey = "contentURL";
                                String currentValue = (String) pageBoxesMap.get(key);
                                if ("video".equals(pageBoxesMap.get("MLBoxType")) || "audio".equals(pageBoxesMap.get("MLBoxType")) || "slideshow".equals(pageBoxesMap.get("MLBoxType"))) {
                                    String videoPath = currentValue.replace("../..", "gen");
                                    // A path with a single level up is rebased as well, so
                                    // "../media/v.mp4" becomes "gen/media/v.mp4", while
                                    // "../../media/v.mp4" was already turned into the same result
                                    // above.
                                    if (!currentValue.startsWith("../..") && currentValue.startsWith("../")) {
                                        videoPath = currentValue.replace("../", "gen/");
                                    }
                                    formattedPageBoxesMap.put(copyKey, videoPath);
                                } else if ("link".equals(pageBoxesMap.get("MLBoxType")) && currentValue.startsWith("evdarix://reader/leafmode")) {
                                    // A leafmode reader link keeps only its last path segment as
                                    // contentURL.
                                    String[] comps = Strings.split(currentValue, "/");
                                    String sub = comps[comps.length-1];
                                    formattedPageBoxesMap.put(copyKey, sub);
                                } else {
                                    formattedPageBoxesMap.put(copyKey, currentValue);
                                }
                            } else if (key.equals("MLIconWidth")) {
                                float pixelDimension = Float.valueOf("" + pageBoxesMap.get(key));
                                // The icon width is stored as a share of the page width, like the
                                // horizontal rect values.
                                float percentDimension = pixelDimension / pageWidth;
                                formattedPageBoxesMap.put("icon_width", FloatToPercent(percentDimension));
                            } else if (key.equals("MLIconHeight")) {
                                float pixelDimension = Float.valueOf("" + pageBoxesMap.get(key));
                                float percentDimension = pixelDimension / pageWidth;
                                formattedPageBoxesMap.put("icon_height", FloatToPercent(percentDimension));
                            } else if (key.equals("MLIconOffset")) {
                                Map<String,Object> iconOffsetDict = (Map<String,Object>)pageBoxesMap.get(key);
                                for (String iconOffsetKey : iconOffsetDict.keySet()) {
                                    if (iconOffsetKey.equals("MLIconOffsetLeft")) {
                                        float boxWidth = Float.valueOf("" + ((Map<String,Object>)pageBoxesMap.get("MLBoxRect")).get("MLBoxWidth"));
                                        float boxLeft = Float.valueOf("" + ((Map<String,Object>)pageBoxesMap.get("MLBoxRect")).get("MLBoxLeft"));
                                        float iconWidth = Float.valueOf("" + pageBoxesMap.get("MLIconWidth"));
                                        // The icon is centred on the box and then shifted. For
                                        // example, box left 100, width 200, offset 10 and icon
                                        // width 40 give 200 + 10 - 20 = 190, which is "38.00%" on
                                        // a 500-wide page.
                                        float centerLeft = boxLeft + (boxWidth / 2);
                                        float centerLeftOffset = (centerLeft + Float.valueOf("" + iconOffsetDict.get(iconOffsetKey))) - iconWidth / 2;
                                        float percentDimension = centerLeftOffset / pageWidth;
                                        formattedPageBoxesMap.put("icon_left", FloatToPercent(percentDimension));
                                    } else if (iconOffsetKey.equals("MLIconOffsetTop")) {
                                        float boxHeight = Float.valueOf("" + ((Map<String,Object>)pageBoxesMap.get("MLBoxRect")).get("MLBoxHeight"));
                                        float boxTop = Float.valueOf("" + ((Map<String,Object>)pageBoxesMap.get("MLBoxRect")).get("MLBoxTop"));
                                        float iconHeight = Float.valueOf("" + pageBoxesMap.get("MLIconHeight"));
                                        // Same centring on the vertical axis, using the box top
                                        // and height and dividing by the page height.
                                        float centerLeft = boxTop + (boxHeight / 2);
                                        float centerLeftOffset = (centerLeft + Float.valueOf("" + iconOffsetDict.get(iconOffsetKey))) - iconHeight / 2;
                                        float percentDimension = centerLeftOffset / pageHeight;
                                        formattedPageBoxesMap.put("icon_top", FloatToPercent(percentDimension));
                                    }
                                }
                            } else {
                                // Any other key is renamed and its value copied unchanged, for
                                // example MLBoxType becomes "type" and MLBoxLinkTarget becomes
                                // "link_target".
                                String copyKey = key;
                                copyKey = copyKey.replace("MLBox", "");
                                copyKey = copyKey.replace("ML", "");
                                StringBuilder filteredCopyKeyBuilder = new StringBuilder();
                                for (int charIndex = 0, len = copyKey.length(); charIndex < len; charIndex++) {
                                    String charStr = "" + copyKey.charAt(charIndex);
                                    String uppercase = charStr.toUpperCase();
                                    if (charIndex > 0 && charStr.equals(uppercase)) {
                                        filteredCopyKeyBuilder.append('_');
                                        filteredCopyKeyBuilder.append(copyKey.charAt(charIndex));
                                    } else {
                                        filteredCopyKeyBuilder.append(copyKey.charAt(charIndex));
                                    }
                                }
                                String filteredCopyKey = filteredCopyKeyBuilder.toString();
                                filteredCopyKey = filteredCopyKey.toLowerCase();
                                formattedPageBoxesMap.put(filteredCopyKey, pageBoxesMap.get(key));
                            }
                        }
                        arrayForPage.add(formattedPageBoxesMap);
                    }
                    containerArray.add(arrayForPage);
                }
            }
            containedDict.put("by_page", containerArray);

            Log.i("451", "Finished loading boxes");

            // The assembled map goes through Booleans.withBoolAsDecimal before it is written to
            // the session under getTarget().
            getSession().put(getTarget(), Booleans.withBoolAsDecimal(containedDict));

        }
    }

    /**
     * Clamps to "0.00%" and "100.00%" and otherwise keeps two decimals of the percentage. Adding
     * 100000 pads the value to five fixed digit positions: 0.25 gives 125000, then "25000", then
     * "25.00%", and the fifth digit is dropped rather than rounded. Leading zeros are then
     * stripped, so 0.05 gives "05.00%" and then "5.00%".
     */
    private String FloatToPercent (float input) {
        String result;
        if (input >= 1.0f) {
            result = "100.00%";
        } else if (input <= 0.0f) {
            result = "0.00%";
        } else {
            int input10M = 100000 + Math.round(input * 100000.0f);
            String beforePointAfterPointS = String.valueOf(input10M).substring(1);
            result = "" + beforePointAfterPointS.charAt(0) + beforePointAfterPointS.charAt(1) + "." + beforePointAfterPointS.charAt(2) + beforePointAfterPointS.charAt(3) + "%";
            while (result.startsWith("0")) {
                result = result.substring(1);
            }
        }
        return result;
    }

}
