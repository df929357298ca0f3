/*
 * Turns the plist at the "url" parameter into a slideshow description and stores it under the
 * asset's target key. The result holds "main_title", taken from the plist's "description", and a
 * "pictures" list with one entry per photo that names a picture file. Picture paths are resolved
 * against the folder of the plist itself. When the url is not a String or the plist reader returns
 * null, nothing is written.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import android.util.Log;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.PlistReader;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderBoxSlideshowSessionAsset extends SessionAsset {

	@Override
	public void interact(SessionBridge bridge, Map<String, Object> params, final WidgetView widget, final String channel) {
		super.interact(bridge, params, widget, channel);

		if (mParams.get("url") instanceof String) {
			Map<String, Object> plist = PlistReader.fromUrl((String) mParams.get("url"));

			Map<String, Object> containerFinal = new HashMap<String, Object>();

			if (plist != null) {

				containerFinal.put("main_title", plist.get("description"));

				// PICTURES OF THE CONTAINER WRITTEN TO THE SESSION
				List<Map<String, Object>> pictures = new ArrayList<Map<String, Object>>();

				// GET STRING WITHOUT LAST COMPONENT TO FORMAT URL AFTER
				String urlwithoutlast = Strings.removeLastComponent((String) mParams.get("url"), "/");

				// "photos" is expected to be a list of photo maps.
				List<Map<String, Object>> lista = (List) plist.get("photos");

				for (Map<String, Object> photo : lista) {

					Map<String, Object> finalPhoto = new HashMap<String, Object>();

					// Photos with neither key are skipped. The lookup lists MLPictureURL before
					// URL.
					if (photo.containsKey("MLPictureURL") || photo.containsKey("URL")) {
						String ressources = "";

						Object pictureURL = Maps.getObjectForFirstKey(photo, "MLPictureURL", "URL");

						// A key that is present but holds null leaves the file part empty, so the
						// url becomes the folder followed by "/".
						if (pictureURL != null)
							ressources = (String) pictureURL;

						String photoURL = urlwithoutlast + "/" + ressources;

						finalPhoto.put("url", photoURL); // URL

						// ML-prefixed keys are listed before the plain height and width keys.
						// Optional fields are copied only when found, so absent ones leave no key
						// at all.
						Object pictureHeight = Maps.getObjectForFirstKey(photo, "MLPictureHeight", "height");

						if (pictureHeight != null)
							finalPhoto.put("height", pictureHeight); // HEIGHT

						Object pictureWidth = Maps.getObjectForFirstKey(photo, "MLPictureWidth", "width");

						if (pictureWidth != null)
							finalPhoto.put("width", pictureWidth); // WIDTH

						Object caption = Maps.getObjectForFirstKey(photo, "caption");

						if (caption != null)
							finalPhoto.put("caption", caption); // caption

						Object title = Maps.getObjectForFirstKey(photo, "title");

						if (title != null)
							finalPhoto.put("title", title); // title

						Object credit = Maps.getObjectForFirstKey(photo, "credit");

						if (credit != null)
							finalPhoto.put("credit", credit); // credit

						pictures.add(finalPhoto);
					}
				}

				containerFinal.put("pictures", pictures);

				Log.i("451", "UPDATE SESSION WITH PLIST");

				// The container passes through Booleans.withBoolAsDecimal before it is stored,
				// just as the articles asset does with its result.
				getSession().put(getTarget(), Booleans.withBoolAsDecimal(containerFinal));

				Log.i("451", "END ASSET PLIST");
			}
		}
	}
}
