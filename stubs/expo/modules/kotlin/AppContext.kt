/*
 * Stand-in for the Expo runtime's AppContext, which is part of the host app and not served here as
 * a library. It holds only the Android context that the host hands to its modules.
 */
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
