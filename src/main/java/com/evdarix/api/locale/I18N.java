/*
 * Defines the app's English messages and labels as constants and, through init, stores French or
 * Spanish versions in FR or ES, using those same English strings as keys. A lookup such as
 * FR.get(I18N.CANCEL) then yields "Annuler", or the English text when no entry was stored. init
 * chooses the target table from the JVM default locale's language code. It must run before lookups
 * for these entries to exist, while the built-in day and month entries load on first use either
 * way.
 */
package com.evdarix.api.locale;

import java.util.Locale;

/**
 * Holds no state of its own; the translations live in the static tables of FR and ES.
 */
public class I18N {
	/**
	 * Each constant is both the English text shown and the exact lookup key used in init; changing
	 * a value without changing the matching set call leaves that message untranslated, because get
	 * returns an unknown key unchanged.
	 */
	public final static String UNSUPPORTED_ANDROID_VERSION = "Sorry, this application only works with devices embedding Android 3.0 or higher.";
	/**
	 * The two literals join with no separator, and init builds its keys with the same
	 * concatenation, so the stored key and this value stay equal character for character.
	 */
	public final static String DOWNLOAD_FAILED = "The download has failed. Ensure you are connected to the internet" +
			"If you are properly connected but it still doesn't work, please try again later.";
	public final static String BILLING_CANNOT_CONNECT = "This app cannot connect to Market. Your version of Market may be out of date. You can continue to use this app " +
			"but you won't be able to make purchases.";
	public final static String BILLING_NOT_SUPPORTED = "The Market billing service is not available at this time. You can continue to use this app " +
			"but you won't be able to make purchases.";
	public final static String PURCHASE_SUCCEEDED = "Thank you, you have successfuly purchased this issue!";
	public final static String PURCHASE_FAILED = "Sorry, your purchase could not be completed. Please verify the entered informations are correct and you have an internet connection";
	/**
	 * The matching key in init writes the newline as an escape inside one literal, which yields
	 * the same string as this two-part concatenation.
	 */
	public final static String PURCHASE_NOT_REGISTERED = "You have been billed but it could not be validated yet because of a connexion issue.\n" +
			"Please wait until the purchase is validated and you will be able download your edition.";
	public final static String NOT_VALID_ISSUE = "That issue is not valid. Maybe your catalog is not in sync anymore? Try to refresh the application.";
	public final static String COULD_NOT_AUTHENTICATE = "Your account doesn't seem to be valid. The authentication failed.";
	public final static String CONNECTION_ERROR = "The application could not connect to the related website. Please check your internet connection and try again.";
	public final static String COUPON_FAILED = "Sorry, your request has an error. Please ensure you have an internet connection.";
	/**
	 * PREVIOUS_NUMBERS and PREVIOUS_NUMBERS_SHORT are separate keys, each registered with its own
	 * translation in init.
	 */
	public final static String PREVIOUS_NUMBERS = "Previous numbers";
	public final static String PREVIOUS_NUMBERS_SHORT = "Previous";
	public final static String SUMMARY = "Summary";
	public final static String COVER = "Cover";
	public final static String DOWNLOAD = "Download";
	public final static String PURCHASE = "Purchase";
	public final static String DELETE = "Delete";
	public final static String READ = "Read";
	public final static String CLEAR_CACHE = "Clear cache";
	public final static String CATALOG = "Catalog";
	public final static String LIBRARY = "Library";
	public final static String CANCEL = "Cancel";
	/**
	 * Neither branch of init registers this text, so both FR.get and ES.get return "Buy" as is.
	 */
	public final static String BUY = "Buy";
	public final static String VERSIONS_TITLE = "Choose your edition";
	public final static String SELECT_EDITION = "Select your edition";
	/**
	 * Although it contains accented text, this value is a key like the rest and is matched in both
	 * branches of init.
	 */
	public final static String SUPPLEMENTS_FAILED = "Buy principal édition";
	/**
	 * Only the Spanish branch of init registers a translation for this value; FR.get returns it
	 * unchanged.
	 */
	public final static String SUPPLEMENT = "Supplément";
	public final static String LIBRARY_EMPTY = "Your Library is empty";
	public final static String DELETE_ISSUE = "Delete this issue";
	public final static String OK = "Ok";
	
	/*
	 * Registers the French or Spanish translations of the strings above, depending on the default locale
	 */
	public static void init() {
		// getLanguage yields only the language part of the default locale, so a French-Canadian
		// default also gives "fr" and takes this branch. The first FR.set call creates FR's map
		// and loads its built-in entries before this one is stored.
		if (Locale.getDefault().getLanguage().equals("fr")) {
			FR.set("Sorry, this application only works with devices embedding Android 3.0 or higher.", "Désolé, cette application ne fonctionne qu'avec les terminaux équipés d'Android 3.0 ou supérieur.");
			FR.set("The download has failed. Ensure you are connected to the internet" +
					"If you are properly connected but it still doesn't work, please try again later.", "Le téléchargement a échoué. Assurez-vous d'être bien connecté à internet.\nSi vous êtes bien connecté et que cela ne fonctionne toujours pas, veuillez retenter le téléchargement ultérieurement.");
			FR.set("This app cannot connect to Market. Your version of Market may be out of date. You can continue to use this app " +
					"but you won't be able to make purchases.", "Cette application ne peut pas se connecter au Market. Votre version du Market est peut étre trop ancienne. Vous pouvez continuer d'utiliser cette application mais les achats ne seront pas possible.");
			FR.set("The Market billing service is not available at this time. You can continue to use this app " +
					"but you won't be able to make purchases.", "Le service d'achat du market n'est pas disponible actuellement. Vous pouvez continuer d'utiliser cette application mais les achats ne seront pas possible.");
			FR.set("Thank you, you have successfuly purchased this issue!", "Merci, votre achat d'édition s'est effectué avec succés!");
			FR.set("Sorry, your purchase could not be completed. Please verify the entered informations are correct and you have an internet connection", "Désolé, votre achat n'a pas abouti. Veuillez vérifier que les informations saisies sont correctes ou que vous étes bien connecté à internet");
			FR.set("You have been billed but it could not be validated yet because of a connexion issue.\nPlease wait until the purchase is validated and you will be able download your edition.", "Vous avez été facturé mais l'achat n'a pu être validé pour le moment en raison d'un problème de connexion.\nMerci de patienter jusqu'à ce que l'achat soit validé puis téléchargez votre édition.");
			FR.set("That issue is not valid. Maybe your catalog is not in sync anymore? Try to refresh the application.", "Cette édition n'est pas valide. Peut-être que votre catalogue n'est plus à jour ? Essayez de rafraichir l'application.");
			FR.set("Your account doesn't seem to be valid. The authentication failed.", "Votre compte ne semble pas être valide. L'authentification a échoué.");
			FR.set("The application could not connect to the related website. Please check your internet connection and try again.", "L'application n'arrive pas à se connecter au site concerné. Vérifiez que vous étes bien connecté à internet et réessayez.");
			// Keys must match the constant values exactly, including case and trailing
			// punctuation, or the lookup misses.
			FR.set("Previous numbers", "Numéros précédents");
			FR.set("Previous", "Précédents");
			FR.set("Summary", "Sommaire");
			FR.set("Cover", "Couverture");
			FR.set("Download", "Télécharger");
			FR.set("Purchase", "Acheter");
			FR.set("Delete", "Supprimer");
			FR.set("Read", "Lire");
			FR.set("Clear cache", "Vider le cache");
			FR.set("Catalog", "Catalogue");
			FR.set("Library", "Bibliothéque");
			FR.set("Cancel", "Annuler");
			FR.set("Select your edition", "Sélectionnez votre édition");
			FR.set("Your Library is empty", "Votre bibliothèque est vide");
			FR.set("Delete this issue", "Supprimer cette édition");
			// Keys are matched exactly, so this maps "Ok" to "OK"; a caller passing "OK" would get
			// its own text back.
			FR.set("Ok", "OK");
			// Statement order does not matter here, since each set only adds or replaces one key;
			// calling init again overwrites the same keys with the same values.
			FR.set("Sorry, your request has an error. Please ensure you have an internet connection.", "Désolé, votre demande n'a pas aboutie. Veuillez vérifier que vous êtes bien connecté à internet.");
			FR.set("Buy principal édition", "Disponible en achetant l'édition principale");
			FR.set("Choose your edition", "Selectionnez votre édition");
		}
		
		// Spanish is detected by language code, accepting "es", "spa" and "esp". This test runs
		// even after the French branch matched.
		if (Locale.getDefault().getLanguage().equals("es") || Locale.getDefault().getLanguage().equals("spa") || Locale.getDefault().getLanguage().equals("esp")) {
			// Since the default locale has a single language code, at most one of the two branches
			// stores entries. Using ES.set ensures ES's built-in day and month entries are loaded
			// before these.
			ES.set("Sorry, this application only works with devices embedding Android 3.0 or higher.", "Lo sentimos=esta aplicación solo funciona con aquellos terminales equipados con Android 3.0 o superior");
			// Same concatenated key as DOWNLOAD_FAILED; the Spanish value carries its own newline
			// to split the message over two lines.
			ES.set("The download has failed. Ensure you are connected to the internet" +
					"If you are properly connected but it still doesn't work, please try again later.", "La descarga no se ha realizado. Asegurese que esta conectado a internet.\nSi esta bien conectado y sigue sin funcionar=vuelva a intentar la descarga mas tarde");
			ES.set("This app cannot connect to Market. Your version of Market may be out of date. You can continue to use this app " +
					"but you won't be able to make purchases.", "Esta aplicación no puede conectarse a Market (?).su versión de Market puede ser demasiado antiguaPuede seguir utilizando la aplicacion pero no puede realizar compras.");
			ES.set("The Market billing service is not available at this time. You can continue to use this app " +
					"but you won't be able to make purchases.", "El servicio de compra de market no esta disponible en este momento.Puede continuar utilizando la aplicación pero no podrá efectuar compras.");
			ES.set("Thank you, you have successfuly purchased this issue!", "Gracias=su compra se ha realizado con éxito");
			ES.set("Sorry, your purchase could not be completed. Please verify the entered informations are correct and you have an internet connection", "Lo sentimos, su compra no se ha realizado. Por favor, valide que las informaciones introducidas son correctas o que esta conectado a internet.");
			ES.set("You have been billed but it could not be validated yet because of a connexion issue.\nPlease wait until the purchase is validated and you will be able download your edition.", "Su compra ha sido facturada pero por el momento no ha podido ser validada debido a un problema de conexión.\nGracias por su paciencia. Una vez su compra haya sido validada, podrá realizar la descarga");
			ES.set("That issue is not valid. Maybe your catalog is not in sync anymore? Try to refresh the application.", "Esta edición no es valida. Podría ser que su catalogo no estuviese actualizado? Intente refrescar la aplicación.");
			ES.set("Your account doesn't seem to be valid. The authentication failed.", "Su cuenta no es valida. La autentificación no ha funcionado.");
			ES.set("The application could not connect to the related website. Please check your internet connection and try again.", "La aplicación no consigue conectarse. Valide que esta conectado a internet y vuelva a intentarlo.");
			ES.set("Previous numbers", "Numeros anteriores");
			ES.set("Previous", "Anteriores");
			ES.set("Summary", "Indice");
			ES.set("Cover", "Portada");
			ES.set("Download", "Descargar");
			ES.set("Purchase", "Comprar");
			ES.set("Delete", "Eliminar");
			ES.set("Read", "Leer");
			ES.set("Clear cache", "Vaciar cache");
			ES.set("Catalog", "Catalogo");
			ES.set("Library", "Biblioteca");
			ES.set("Cancel", "Annular");
			// SELECT_EDITION here and VERSIONS_TITLE at the end of this branch map to the same
			// Spanish text, so both headings read alike in Spanish.
			ES.set("Select your edition", "Seleccione Edición");
			ES.set("Your Library is empty", "Su biblioteca esta vacía");
			ES.set("Delete this issue", "Borrar edición");
			ES.set("Ok", "Aceptar");
			// The key is the text of COUPON_FAILED, stored near the end of the branch like the
			// French one.
			ES.set("Sorry, your request has an error. Please ensure you have an internet connection.", "Lo sentimos, su solicitud no se ha procesado. Por favor, valide que esta conectado a internet");
			ES.set("Buy principal édition", "Disponible comprando la edición principal");
			ES.set("Supplément", "Suplemento");
			ES.set("Choose your edition", "Seleccione Edición");
		}
	}
}
