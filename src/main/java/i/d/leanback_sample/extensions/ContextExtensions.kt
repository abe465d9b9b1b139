/*
 * Extension functions that let any Context read a color, drawable or dimension by resource id,
 * using ContextCompat for colors and drawables.
 */
package i.d.leanback_sample.extensions

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun Context.getColorRes(@ColorRes id: Int) = ContextCompat.getColor(this, id)
fun Context.getDrawableRes(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)
/**
 * Returns an Int pixel size, whereas getDimensionRes below returns the raw Float.
 */
fun Context.getDimensionPixelSizeRes(@DimenRes id: Int) = resources.getDimensionPixelSize(id)
fun Context.getDimensionRes(@DimenRes id: Int) = resources.getDimension(id)
