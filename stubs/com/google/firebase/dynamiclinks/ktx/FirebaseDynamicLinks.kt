// Stand-in for the Kotlin extension of firebase-dynamic-links-ktx, which no registry here serves:
// it hands on to the served FirebaseDynamicLinks of the default FirebaseApp.
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()
