/* Stand-in for Firebase's FirebaseApp (stubs/): there is no Firebase project to initialise. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
