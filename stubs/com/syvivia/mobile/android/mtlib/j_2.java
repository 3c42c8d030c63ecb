// Stand-in for a type of the SYVIVIA audio-jack reader's vendor library (not served); the app only
// uses it as an array element type.
package com.syvivia.mobile.android.mtlib;

class j_2 {
}
