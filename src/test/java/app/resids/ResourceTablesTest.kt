/*
 * Checks the app's resources from two sides. Every layout file under src/main/res/layout must
 * inflate under AppTheme, and activity_login under each theme in StyleResources. The static ints
 * of ViewIds, LayoutIds, MenuIds and StringIds must be distinct and must resolve to resources
 * whose entry names follow from the field names. Inflation failures are gathered and reported
 * together in one assertion.
 */
package app.resids

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.alvira.datingapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class ResourceTablesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyLayoutInflatesUnderTheAppTheme() {
        val failures = mutableListOf<String>()
        // The path is relative to the working directory, and list() returns null if the folder is
        // not there. Sorting keeps the report order stable.
        val all = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.sorted()
        inflateAll(R.style.AppTheme, all, failures)
        // the themes ThemeUtils applies carry the Material widgets too
        for (field in StyleResources::class.java.declaredFields) inflateAll(field.getInt(null), listOf("activity_login"), failures)
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }

    private fun inflateAll(theme: Int, names: List<String>, failures: MutableList<String>) {
        val themed = ContextThemeWrapper(context, theme)
        // a widget whose class is not built yet stands in as a FrameLayout, so the rest of its layout is still checked
        val inflater = LayoutInflater.from(themed).cloneInContext(themed)
        inflater.factory2 = object : LayoutInflater.Factory2 {
            override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet) =
                if (name.contains('.') && !classExists(name)) FrameLayout(context, attrs) else null
            override fun onCreateView(name: String, context: Context, attrs: AttributeSet) = onCreateView(null, name, context, attrs)
        }
        for (name in names) {
            // getIdentifier gives 0 for an unknown name; inflate then throws, and that is recorded
            // like any other failure.
            val id = context.resources.getIdentifier(name, "layout", context.packageName)
            try {
                // The parent provides layout params, while attachToRoot false keeps the view out
                // of it.
                inflater.inflate(id, FrameLayout(themed), false)
            } catch (e: Exception) {
                failures += "${context.resources.getResourceEntryName(theme)} $name: $e / ${e.cause}"
            }
        }
    }

    @Test
    fun tableValuesAreTheResourcesOfTheirNames() {
        val res = context.resources
        for ((table, type) in listOf(ViewIds::class.java to "id", LayoutIds::class.java to "layout",
                MenuIds::class.java to "menu", StringIds::class.java to null)) {
            // Only static fields count as table entries.
            val fields = table.declaredFields.filter { Modifier.isStatic(it.modifiers) }
            // as each table's comment has it, no two of its fields share a value
            assertEquals(table.simpleName, fields.size, fields.map { it.getInt(null) }.toSet().size)
            for (field in fields) {
                val value = field.getInt(null)
                val name = field.name
                // matches() needs the whole name to be one capital letter, so only such a
                // single-letter field is kept out of the file rule.
                val fileBased = type == "layout" || type == "menu" || (res.getResourceTypeName(value) == "drawable" && !name.matches(Regex("[A-Z]")))
                // A capital that follows a lowercase letter or a digit gets an underscore before
                // it, and then everything is lowercased. Any other name is used unchanged, as with
                // DRAG_LAYOUT or compact_card_name.
                val expected = if (fileBased) name.replace(Regex("(?<=[a-z0-9])([A-Z])"), "_$1").lowercase()
                    else if (name.matches(Regex("(VIEW|STRING)_[A-Z0-9_]+"))) name.lowercase()
                    else name
                assertEquals("${table.simpleName}.$name", expected, res.getResourceEntryName(value))
                // StringIds carries no type, so only its entry names are checked.
                if (type != null) assertEquals("${table.simpleName}.$name", type, res.getResourceTypeName(value))
            }
        }
    }

    /**
     * Only ClassNotFoundException counts as missing; any other error from loading the class
     * propagates.
     */
    private fun classExists(name: String) = try {
        Class.forName(name); true
    } catch (e: ClassNotFoundException) {
        false
    }
}
