// Stand-in for the Firebase KTX entry point (not served here): the receiver of the service properties.
package com.google.firebase.ktx

object Firebase
