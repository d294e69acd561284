// Stand-in for the app-events SDK's logged event (not here): its JSON and whether the SDK logged
// it by itself (implicit) rather than the app.
package eventlog

import org.json.JSONObject

class LoggedEvent(private val json: JSONObject, private val implicit: Boolean) {

    fun isImplicit(): Boolean = implicit

    fun getJson(): JSONObject = json
}
