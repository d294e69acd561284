package com.alvira.datingapp

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Runs the app as a phone would under Robolectric: starts the activities the app starts (the
 * launcher one first), finishes the ones it finishes, and lets a user tap, type and pick dates.
 * Views are named by their resource id name or by the text they show. An activity [opens] refuses
 * is only noted in [started].
 */
class Phone(private val opens: (String) -> Boolean = { true }) {
    val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    val started = ArrayList<String>()
    val top: Activity get() = stack.last().get()

    fun launch(): Phone {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return this
    }

    private fun open(intent: Intent) {
        val name = intent.component?.className
        if (name == null) {
            // An intent no activity of the app answers (the sign-in picker) comes back as done.
            runCatching { shadowOf(top).receiveResult(intent, Activity.RESULT_OK, Intent()) }
            return
        }
        started.add(name)
        if (!opens(name)) return
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.forEach { it.pause().stop().destroy() }
            stack.clear()
        } else {
            stack.lastOrNull()?.pause()?.stop()
        }
        // An activity that throws while starting is reported and left out, as a crash would leave it.
        runCatching { stack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup()) }
            .onFailure { println("! $name failed to start: $it") }
    }

    /** Follows what the app did: the activities it started or finished. */
    private fun follow() {
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            open(started)
        }
        val finished = stack.filter { it.get().isFinishing }
        if (finished.isEmpty()) return
        val wasTop = finished.contains(stack.last())
        finished.forEach { it.pause().stop().destroy() }
        stack.removeAll(finished)
        if (wasTop) stack.lastOrNull()?.restart()?.resume()
    }

    /** Runs the main thread (its clock in step) until [done] holds; false after [ms]. */
    fun waitUntil(ms: Long = 30_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            follow()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Waits until the screen has not changed for [quietMs] (at most [ms]). */
    fun settle(quietMs: Long = 1500, ms: Long = 15_000) {
        var last = ""
        var since = System.currentTimeMillis()
        waitUntil(ms) {
            val now = screen()
            if (now != last) {
                last = now
                since = System.currentTimeMillis()
            }
            System.currentTimeMillis() - since >= quietMs
        }
    }

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun roots(): List<View> = dialogs().reversed().map { it.window!!.decorView } + top.window.decorView

    private fun idName(view: View): String? =
        if (view.id == View.NO_ID) null else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    private fun shown(root: View): List<View> {
        val views = ArrayList<View>()
        fun walk(v: View) {
            if (!v.isShown) return
            views.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return views
    }

    /** The shown view with that id name or text, dialogs first. */
    fun find(name: String): View = roots().flatMap { shown(it) }.firstOrNull { idName(it) == name }
        ?: roots().flatMap { shown(it) }.firstOrNull { it is TextView && it.text.toString().equals(name, true) }
        ?: throw IllegalArgumentException("nothing shown is called $name")

    fun tap(name: String) {
        find(name).performClick()
    }

    fun type(name: String, text: String) {
        (find(name) as EditText).setText(text)
    }

    /** Sets the date of the shown date picker (yyyy-MM-dd) and confirms it. */
    fun pick(date: String) {
        val (y, m, d) = date.split("-").map { it.toInt() }
        val picker = dialogs().last { it is DatePickerDialog } as DatePickerDialog
        picker.updateDate(y, m - 1, d)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    fun back() {
        val dialog = dialogs().lastOrNull()
        if (dialog != null) dialog.cancel() else top.onBackPressed()
    }

    /** The top activity and every text shown, one view a line, dialogs first. */
    fun screen(): String {
        if (stack.isEmpty()) return "== (no activity)"
        val lines = arrayListOf("== ${top.javaClass.simpleName}")
        for (root in roots()) for (v in shown(root)) {
            if (v !is TextView) continue
            val text = v.text.toString().ifEmpty { if (v is EditText) "(${v.hint ?: ""})" else "" }
            val error = v.error?.let { "  ! $it" } ?: ""
            if (text.isNotBlank() || error.isNotEmpty()) lines.add("  ${idName(v) ?: v.javaClass.simpleName}: $text$error")
        }
        return lines.joinToString("\n")
    }

    /** Saves the top window (a dialog when one shows) as a PNG. */
    fun png(file: File) {
        if (stack.isEmpty()) return
        val root = roots().first { it.width > 0 && it.height > 0 }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
