/*
 * Loads an XML resource into a map structure for the instruction engine. getValue takes a URI as
 * its first argument, and http, https and file URIs are read as given. Any other URI is resolved
 * against environment.directoryPath and refused unless it stays inside that directory. The stream
 * is parsed by XML2Map and then passed through Booleans.withBoolAsDecimal.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.XML2Map;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * XMLDynamicFunction
 * = loads an XML document (remote, or relative to the environment directory) as a dictionary
 *
 */
public class XMLDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> args, InstructionsEngineEnvironment environment, Map<String,Object> parent) {

        // An empty argument list throws IndexOutOfBoundsException, and a non-String first argument
        // throws ClassCastException. Only a null first argument returns null here.
        String uri = (String) args.get(0);
        if (uri == null)
        {
            return null;
        }

        if (!uri.startsWith("http://") && !uri.startsWith("https://") && !uri.startsWith("file://")) {
            String basePath = environment.directoryPath + "/";
            uri = basePath + uri;
            try {
                // Canonical paths resolve "..": with directoryPath "/w" and uri "../a.xml" the
                // target is "/a.xml", which is outside "/w/", so null is returned.
                if (!isWithinDirectory(new File(basePath), new File(uri))) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        Object xmlResources = null;
        try {
            // Any failure to open or parse the stream is logged, and the result is null.
            xmlResources = Booleans.withBoolAsDecimal(XML2Map.getDictionaryForXMLStream(Files.getStreamFromURL(uri)));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return xmlResources;
	}

    private static boolean isWithinDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String targetPath = target.getCanonicalPath();
        // The separator suffix stops "/w2" from matching base "/w". The second test accepts the
        // base directory itself.
        return targetPath.startsWith(basePath) || (targetPath + File.separator).equals(basePath);
    }

}
