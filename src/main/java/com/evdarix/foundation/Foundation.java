/*
 * Static helpers for the Foundation layer: an error dialog, two key-derivation functions and
 * factories for FoundationContext. toApp and toUsr derive hex strings of fixed length from a seed
 * by chaining MD5 digests, and createContext feeds keys of those lengths into a new context.
 */
package com.evdarix.foundation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Foundation {
    private static boolean sErrorMessageShown = false;

    /**
     * The context must be an Activity, because closing or cancelling the dialog finishes it
     * through a cast. The dialog tells the user the content has a problem and offers to delete it
     * and download it again.
     */
    public static synchronized void errorMessage(final Context context) {

        new AlertDialog.Builder(context)
            .setMessage("L'application a détecté un problème avec ce contenu. Nous vous proposons de le supprimer et le télécharger de nouveau gratuitement. Si le problème persiste, veuillez prendre contact avec votre service client.")
            .setPositiveButton("fermer", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity)context).finish();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    ((Activity)context).finish();
                }
            })
            .setCancelable(true)
            .show();
    }

    public static String toApp(String s) {
        if (s == null) {
            return null;
        }
        String r = "";
        // Each MD5 adds 32 hex characters, salted with the current length. The first pass hashes
        // s+"APP$0" and gives 32 characters, the second hashes s+"APP$32" and gives 64, and the
        // result is cut to 34.
        while (r.length() < 34) {
            r += MD5.encode(s+"APP$"+r.length());
        }
        return r.substring(0, 34);
    }

    public static String toUsr(String s) {
        if (s == null) {
            return null;
        }
        String r = "";
        // One MD5 of s+"USR£0" already gives 32 characters, so the loop runs once and the
        // substring keeps the whole digest.
        while (r.length() < 32) {
            r += MD5.encode(s+"USR\u00A3"+r.length());
        }
        return r.substring(0, 32);
    }

    /**
     * Initialize Foundation with an all-zero app key (34 hexits) and user id (32 hexits).
     */
    public static FoundationContext createContext(Context context) {
        String App = "0000000000000000000000000000000000";
        String Usr = "00000000000000000000000000000000";
        return new FoundationContext(context, App, Usr);
    }

    /**
     * Initialize Foundation with app key (34 hexits) and user id (32 hexits). Those 2 keys are used to compute Foundation token.
     * @param App 34 hexits key.
     * @param Usr 32 hexits key.
     */
    public static FoundationContext createContext(Context context, String App, String Usr) {
        // No length check here; the lengths are only asserted in the FoundationContext
        // constructor.
        return new FoundationContext(context, App, Usr);
    }
}
