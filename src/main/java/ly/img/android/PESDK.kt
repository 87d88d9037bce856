/*
 * Holds the app context; calling getAppContext before init throws.
 */
package ly.img.android

import android.content.Context

object PESDK {
  private lateinit var appContext: Context

  fun init(context: Context) {
    appContext = context.applicationContext
  }

  fun getAppContext() = appContext
}
