/*
 * Downloads the material XML named by the "url" parameter, reshapes it into a pages list and a
 * document map, and stores both under the asset's target in the session. Each page's hdpage,
 * ldpage and thumbnail entries become hd, ld and tn maps with a MIME-style "type" and a
 * "gen/"-prefixed "src", and its "boxes" value becomes a "boxfile" path. Document entries holding
 * only their text collapse to that text. Any failure while fetching, parsing or casting is caught
 * and printed, and in that case nothing is stored.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.XML2Map;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderMaterialSessionAsset extends SessionAsset {

    @Override
    public void interact(SessionBridge session, Map<String, Object> values, WidgetView widget, String javascript)
    {
        super.interact(session, values, widget, javascript);

        if (mParams.get("url") != null) {

            String url = (String) mParams.get("url");

            try {

                // The parsed tree is a nest of maps in which the code below treats a "text" key as
                // an element's own text, dropping it or using it as the value.
                Map<String, Object> materialDict = (Map<String, Object>)Booleans.withBoolAsDecimal(XML2Map.getDictionaryForXMLString(Strings.getStringFromURL(url)));
                Map<String, Object> containerDict = new HashMap<>();

                List<Object> pagesInfoContainerArray = new ArrayList<>();
                // The path material, data, page must exist and "page" must be a list; anything
                // else throws and ends up in the catch below.
                List<Object> pagesData = (List<Object>)((Map<String, Object>)((Map<String, Object>) materialDict.get("material")).get("data")).get("page");

                for (Map<String, Object> page : (List<Map<String, Object>>)(List)pagesData) {
                    Map<String,Object> formattedPageDatas = new HashMap<>();
                    for (String key : page.keySet()) {
                        // Page text is dropped and "boxes" survives only as "boxfile" with a
                        // "gen/" prefix, so "p1.plist" becomes "gen/p1.plist".
                        if (!key.equals("boxes") && !key.equals("text")) {
                            if (key.equals("hdpage")) {
                                Map<String,Object> formattedHdDatas = new HashMap<>();
                                Map<String, Object> hdPageDict = (Map<String, Object>)page.get(key);
                                for (String keyName : hdPageDict.keySet()) {
                                    if (!keyName.equals("text")) {
                                        if (keyName.equals("format")) {
                                            // The HD page format becomes an application type, for
                                            // example "pdf" becomes "application/pdf".
                                            String type = "application/" + hdPageDict.get(keyName);
                                            formattedHdDatas.put("type", type);
                                        } else if ((keyName.equals("src"))) {
                                            formattedHdDatas.put(keyName, "gen/" + hdPageDict.get(keyName));
                                        } else {
                                            formattedHdDatas.put(keyName, hdPageDict.get(keyName));
                                        }
                                    }
                                }
                                formattedPageDatas.put("hd", formattedHdDatas);
                            } else if (key.equals("ldpage")) {
                                Map<String,Object> formattedLdDatas = new HashMap<>();
                                Map<String, Object> ldPageDict = (Map<String, Object>)page.get(key);
                                for (String keyName : ldPageDict.keySet()) {
                                    if (!keyName.equals("text")) {
                                        if (keyName.equals("format")) {
                                            // Low-resolution pages and thumbnails get image types
                                            // instead, for example "jpg" becomes "image/jpg".
                                            String type = "image/" + ldPageDict.get(keyName);
                                            formattedLdDatas.put("type", type);
                                        } else if ((keyName.equals("src"))) {
                                            formattedLdDatas.put(keyName, "gen/" + ldPageDict.get(keyName));
                                        } else {
                                            formattedLdDatas.put(keyName, ldPageDict.get(keyName));
                                        }
                                    }
                                }
                                formattedPageDatas.put("ld", formattedLdDatas);
                            } else if (key.equals("thumbnail")) {
                                Map<String,Object> formattedTnDatas = new HashMap<>();
                                Map<String, Object> tnPageDict = (Map<String, Object>)page.get(key);
                                for (String keyName : tnPageDict.keySet()) {
                                    if (!keyName.equals("text")) {
                                        if (keyName.equals("format")) {
                                            String type = "image/" + tnPageDict.get(keyName);
                                            formattedTnDatas.put("type", type);
                                        } else if ((keyName.equals("src"))) {
                                            formattedTnDatas.put(keyName, "gen/" + tnPageDict.get(keyName));
                                        } else {
                                            formattedTnDatas.put(keyName, tnPageDict.get(keyName));
                                        }
                                    }
                                }
                                formattedPageDatas.put("tn", formattedTnDatas);
                            } else {
                                formattedPageDatas.put(key, page.get(key));
                            }
                        }
                        else {
                            if (key.equals("boxes")) {
                                formattedPageDatas.put("boxfile", "gen/" + page.get(key));
                            }
                        }
                    }
                    pagesInfoContainerArray.add(formattedPageDatas);
                }
                containerDict.put("pages", pagesInfoContainerArray);

                Map<String, Object> documentInfo = (Map<String, Object>)((Map<String, Object>)materialDict.get("material")).get("document");
                Map<String, Object> formattedDocumentInfo = new HashMap<>();
                for (String key : documentInfo.keySet()) {
                    if (!key.equals("text") && !key.equals("zoomlevels")) {
                        Map<String, Object> current = (Map<String, Object>)documentInfo.get(key);
                        // An entry with fewer than two keys is stored as its "text" value, so an
                        // element holding only "Title" becomes the string "Title"; larger entries
                        // keep every key except "text".
                        if (current.size() < 2) {
                            formattedDocumentInfo.put(key, current.get("text"));
                        } else {
                            Map<String, Object> info = new HashMap<>();
                            for (String keyName : current.keySet()) {
                                if (!keyName.equals("text")) {
                                    info.put(keyName, ((Map<String, Object>)documentInfo.get(key)).get(keyName));
                                }
                            }
                            formattedDocumentInfo.put(key, info);
                        }
                    }
                }

                // The document "key" entry, when it became a map with a string src, is rebased
                // onto "gen/" in place, like the page sources.
                if (formattedDocumentInfo.get("key") instanceof Map<?, ?>) {
                    if (((Map<String,Object>) formattedDocumentInfo.get("key")).get("src") instanceof String) {
                        ((Map<String,Object>) formattedDocumentInfo.get("key")).put("src", "gen/" + ((Map<String,Object>) formattedDocumentInfo.get("key")).get("src"));
                    }
                }

                containerDict.put("document", formattedDocumentInfo);

                // Booleans.withBoolAsDecimal runs again here on the reshaped container before it
                // is stored.
                getSession().put(getTarget(), Booleans.withBoolAsDecimal(containerDict));

            } catch (Throwable th) {
                // Errors are only printed, so the session target keeps whatever it held before.
                th.printStackTrace();
            }

        }
    }
}
