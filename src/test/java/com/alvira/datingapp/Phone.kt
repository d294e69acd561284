package com.alvira.datingapp

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.google.android.material.navigation.NavigationBarView
import com.canhub.cropper.BitmapUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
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
        // The phone's GPU: the cropper asks EGL for its largest texture, which has no native code here.
        BitmapUtils::class.java.getDeclaredField("mMaxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        // Giphy's media server: a GIF's address gets a plain orange picture.
        Glide.get(app).registry.prepend(GlideUrl::class.java, InputStream::class.java, object : ModelLoaderFactory<GlideUrl, InputStream> {
            override fun build(factory: MultiModelLoaderFactory) = GiphyMedia
            override fun teardown() {}
        })
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return this
    }

    private fun open(intent: Intent) {
        val name = intent.component?.className
        if (name == null) {
            // An intent no activity of the app answers (the sign-in picker, the camera, the gallery) comes back as done.
            runCatching { shadowOf(top).receiveResult(intent, Activity.RESULT_OK, device(intent)) }
            return
        }
        started.add(name)
        if (!opens(name)) return
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            // The system finishes the activities of the task it clears.
            stack.forEach { it.get().finish(); it.pause().stop().destroy() }
            stack.clear()
        } else {
            stack.lastOrNull()?.pause()?.stop()
        }
        // An activity that throws while starting is reported and left out, as a crash would leave it.
        runCatching { stack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup()) }
            .onFailure { println("! $name failed to start: $it") }
    }

    /** The device's camera writes a photo where it is asked to; its gallery hands one back (each a plain colour). */
    private fun device(intent: Intent): Intent {
        val camera = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        val gallery = intent.action == Intent.ACTION_GET_CONTENT
        if (output == null && !gallery) return Intent()
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(if (gallery) Color.BLUE else Color.GREEN) }
        val uri = output ?: Uri.fromFile(File(app.cacheDir, "gallery-photo.jpg"))
        app.contentResolver.openOutputStream(uri)!!.use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return if (gallery) Intent().setData(uri) else Intent()
    }

    /**
     * Answers what the top activity last asked for: allowed or denied. A named permission is
     * allowed in the phone's settings instead, before the app asks.
     */
    fun answer(allow: Boolean, permission: String = "") {
        if (permission.isNotEmpty()) return shadowOf(app).grantPermissions(permission)
        val asked = shadowOf(top).lastRequestedPermission ?: throw IllegalStateException("no permission was asked for")
        if (allow) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    }

    /** Opens a link from outside the app, as the browser hands it on. */
    fun link(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val activity = app.packageManager.resolveActivity(intent, 0) ?: throw IllegalArgumentException("no activity opens $url")
        open(intent.setClassName(app, activity.activityInfo.name))
    }

    /** Picks an item of a shown toolbar's menu, its overflow too, by id name or title. */
    fun menu(name: String) {
        for (menu in roots().flatMap { shown(it) }.filterIsInstance<Toolbar>().map { it.menu }) {
            val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull {
                it.title.toString().equals(name, true) || runCatching { app.resources.getResourceEntryName(it.itemId) }.getOrNull() == name
            } ?: continue
            menu.performIdentifierAction(item.itemId, 0)
            return
        }
        throw IllegalArgumentException("no menu item is called $name")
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
        // What a finished activity hands back reaches the one below it, where it was started for a result.
        for (done in finished) {
            val below = stack.getOrNull(stack.indexOf(done) - 1)?.get() ?: continue
            runCatching { shadowOf(below).receiveResult(done.intent, shadowOf(done.get()).resultCode, shadowOf(done.get()).resultIntent) }
        }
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

    /** The shown dialogs of the top activity (those of activities beneath it are covered). */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { dialog ->
        dialog.isShowing && (generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull() ?: top) == top
    }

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

    /** The shown view with that id name, text or content description, dialogs first. */
    fun find(name: String): View = roots().flatMap { shown(it) }.firstOrNull { idName(it) == name }
        ?: roots().flatMap { shown(it) }.firstOrNull { it is TextView && it.text.toString().equals(name, true) }
        ?: roots().flatMap { shown(it) }.firstOrNull { it.contentDescription?.toString().equals(name, true) }
        ?: throw IllegalArgumentException("nothing shown is called $name")

    /** Taps the view, or the item it is the label of; a view that takes no clicks (a map) gets the touch. */
    fun tap(name: String) {
        val view = find(name)
        val clickable = generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable }
        if (clickable != null) clickable.performClick() else touch(view, view.width / 2f, view.width / 2f)
    }

    /** Taps the [n]th entry (from 1) of a shown bottom bar or list, as a finger taps its Nth icon or row. */
    fun tapEntry(name: String, n: Int) = when (val bar = find(name)) {
        is NavigationBarView -> (bar.getChildAt(0) as ViewGroup).getChildAt(n - 1)
        is RecyclerView -> bar.findViewHolderForAdapterPosition(n - 1)?.itemView
        else -> throw IllegalArgumentException("$name is no bottom bar or list")
    }!!.performClick()

    private fun touch(view: View, vararg xs: Float) = xs.forEachIndexed { i, x ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.height / 2f, 0))
    }

    /** Drags a finger across the view, from its left edge to the right. */
    fun swipe(name: String) = find(name).let { touch(it, 10f, it.width * .8f, it.width * .8f) }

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

/** Stand-in for Giphy's media server (media.giphy.com): every GIF is a plain orange picture. */
private object GiphyMedia : ModelLoader<GlideUrl, InputStream> {
    override fun handles(model: GlideUrl) = model.toURL().host == "media.giphy.com"

    override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options) = ModelLoader.LoadData(model, object : DataFetcher<InputStream> {
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(255, 140, 0)) }
            callback.onDataReady(ByteArrayInputStream(ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()))
        }
        override fun cleanup() {}
        override fun cancel() {}
        override fun getDataClass() = InputStream::class.java
        override fun getDataSource() = DataSource.REMOTE
    })
}
