/*
 * Builds screens and reads dialogs the same way for every test. Storage is overwritten before an
 * activity is created, and dialog presses drain the main looper so that the work they post has
 * already run.
 */
package net.ixnotix.wiretoggle

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import net.ixnotix.wiretoggle.databinding.ItemProfileBinding
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers: the app's context, the main screen over stored profiles, its rows and dialogs. */
val app: Application get() = RuntimeEnvironment.getApplication()

fun mainScreenWith(vararg profiles: Profile): MainActivity {
    // With no arguments this stores an empty list; setup() takes the activity through resume, so
    // launch-time checks have run on return.
    ProfileStorage.saveProfiles(app, profiles.toMutableList())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun rows(activity: Activity): List<ItemProfileBinding> {
    val list = activity.findViewById<RecyclerView>(R.id.rvProfiles)!!
    // Forces a layout 1000 by 4000 pixels so the list creates row views; only rows that fit are
    // returned.
    list.measure(0, 0); list.layout(0, 0, 1000, 4000)
    return (0 until list.childCount).map { ItemProfileBinding.bind(list.getChildAt(it)) }
}

/**
 * Null if no dialog was shown; any other dialog type fails the cast.
 */
fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

/** Presses a dialog button ([android.content.DialogInterface.BUTTON_POSITIVE] or another) and lets its work run. */
fun AlertDialog.press(button: Int) {
    getButton(button).performClick()
    // Runs work the click posted before the test looks again.
    shadowOf(Looper.getMainLooper()).idle()
}

val AlertDialog.title: String
    get() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

val AlertDialog.message: String
    get() = findViewById<TextView>(android.R.id.message)!!.text.toString()
