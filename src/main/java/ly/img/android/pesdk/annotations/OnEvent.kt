package ly.img.android.pesdk.annotations

/** The StateHandler calls this function on these events. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnEvent(vararg val value: String)
