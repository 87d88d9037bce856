/*
 * Infix clamps: (0 - 2) butMin 0 is 0, and 5 butMax 3 is 3.
 */
package ly.img.android.pesdk.kotlin_extension

infix fun Int.butMax(max: Int) = coerceAtMost(max)

infix fun Int.butMin(min: Int) = coerceAtLeast(min)
