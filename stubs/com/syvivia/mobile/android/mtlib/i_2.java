// Stand-in for a type of the SYVIVIA audio-jack reader's vendor library (not served); the app only
// uses it as a field type.
package com.syvivia.mobile.android.mtlib;

class i_2 {
}
