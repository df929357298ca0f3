/*
 * Parses an issue's material.xml from the product's folder into a nested map once, then answers
 * per-page questions from it. Every page query walks material, then data, then page to reach a
 * list of page maps, so pageIndex is zero-based and below getNumberOfPages. Each page has hdpage
 * and ldpage entries, each with a src path relative to the product folder and an encrypted flag.
 */
package com.evdarix.kioskcore.library;

import com.evdarix.foundation.Product;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.XML2Map;

import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

public class IssueMaterial {

    //
    // attributes
    //

    Product mProduct ;
    Map<String,Object> mMaterialMap ;

    //
    // constructor
    //

    public IssueMaterial(Product product) throws FileNotFoundException {
        super();
        this.mProduct = product ;

        // Throws FileNotFoundException when the product folder has no material.xml, so no object
        // exists without parsed material.
        FileInputStream fileInputStream = new FileInputStream(product.getUri().getPath() + "/material.xml");
        try {
            // The stream is closed whether or not parsing succeeds; a parse error still reaches
            // the caller.
            this.mMaterialMap = XML2Map.getDictionaryForXMLStream(fileInputStream) ;
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }
    }

    //
    // public
    //

    public int getNumberOfPages(){
        List<Map<String,Object>> pagesAsMaps = getPagesData();
        return pagesAsMaps.size() ;
    }


    public boolean isHdPageEncrypted(int pageIndex){
        List<Map<String,Object>> pagesData = getPagesData();
        Map<String,Object> pageData = pagesData.get(pageIndex);
        Map<String,Object> hdPageData = (Map<String,Object>)pageData.get("hdpage") ;
        Object value = hdPageData.get("encrypted");
        // True for the string "1", the string "true", a Boolean true, or any value Numbers.asInt
        // turns into 1; for example "1" passes the first test without reaching asInt.
        return (value != null && "1".equals(value)) || "true".equals(value) || 1 == Numbers.asInt(value) || ((value instanceof Boolean) && (Boolean) value) ;
    }

    public boolean isLdPageEncrypted(int pageIndex){
        List<Map<String,Object>> pagesData = getPagesData();
        Map<String,Object> pageData = pagesData.get(pageIndex);
        Map<String,Object> ldPageData = (Map<String,Object>)pageData.get("ldpage");
        Object value = ldPageData.get("encrypted");
        return (value != null && "1".equals(value)) || "true".equals(value) || 1 == Numbers.asInt(value) || ((value instanceof Boolean) && (Boolean) value);
    }


    public String getHdPageSrc(int pageIndex){
        List<Map<String,Object>> pagesData = getPagesData();
        Map<String,Object> pageData = pagesData.get(pageIndex);
        Map<String,Object> hdPageData = (Map<String,Object>)pageData.get("hdpage") ;
        String src = (String)hdPageData.get("src");
        // Collapses "/./" segments, so "img/./p1.jpg" becomes "img/p1.jpg"; a leading "./" has no
        // slash before it and stays.
        String path = src.replace("/./","/") ;
        return path ;
    }

    public String getLdPageSrc(int pageIndex){
        List<Map<String,Object>> pagesData = getPagesData();
        Map<String,Object> pageData = pagesData.get(pageIndex);
        Map<String,Object> ldPageData = (Map<String,Object>)pageData.get("ldpage") ;
        String src = (String)ldPageData.get("src");
        String path = src.replace("/./","/") ;
        return path ;
    }

    public String getHdPagePath(int pageIndex){
        String hdImageSrc = getHdPageSrc(pageIndex) ;
        // Joins folder and relative src with one slash: "/issues/42" and "img/p1.jpg" give
        // "/issues/42/img/p1.jpg".
        return (this.mProduct.getUri().getPath() + "/" + hdImageSrc) ;
    }

    public String getLdPagePath(int pageIndex){
        String ldImageSrc = getLdPageSrc(pageIndex) ;
        return (this.mProduct.getUri().getPath() + "/" + ldImageSrc) ;
    }

    public Product getProduct(){
        return mProduct ;
    }

    //
    // private
    //

    private List<Map<String, Object>> getPagesData() {
        Map<String,Object> materialMap = this.mMaterialMap ;
        // A missing level makes get return null and the next lookup throw NullPointerException;
        // the casts assume nested maps ending in a list of pages.
        Map<String,Object> dataKey = (Map<String,Object>) materialMap.get("material") ;
        Map<String,Object> pagesKey = (Map<String,Object>) dataKey.get("data") ;
        List<Map<String,Object>> pagesAsMaps = (List<Map<String,Object>>) pagesKey.get("page") ;
        return pagesAsMaps;
    }

}
