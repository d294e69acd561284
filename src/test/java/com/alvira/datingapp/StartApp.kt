package com.alvira.datingapp

import android.location.Location
import android.location.LocationManager
import app.repo.UserRepository
import backend.BackendServer
import com.facebook.login.LoginManager
import com.google.gson.JsonParser
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (left out of the normal test run by surefire's configuration): the
 * backend stand-in on loopback, then the app as a phone starts it - the Application from the
 * manifest, then the launcher activity. It prints the activity and the texts it shows and saves
 * target/start-0.png, then does the steps of -Dsteps (separated by ';') the same way, one PNG each:
 * tap NAME, swipe NAME (left to right), type NAME TEXT, pick yyyy-MM-dd (the shown date picker),
 * menu ITEM (a toolbar's menu item by id name or title), link URL (a link opened from outside the
 * app), entry NAME N (the Nth entry of a bottom bar or list), back, allow and deny (the
 * permissions last asked for; allow PERMISSION grants one in the settings), logout (the app's UserRepository.logout). NAME is a view's id name or its text. The
 * phone's geocoder is CityGeocoder.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [CityGeocoder::class])
class StartApp {
    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            val server = BackendServer.start()
            System.setProperty("backend.url", server.baseUrl())
            // View settings the backend hands out besides its own (-DviewSettings='{"profile":1}')
            JsonParser.parseString(System.getProperty("viewSettings", "{}")).asJsonObject.entrySet().forEach { server.viewSettings.add(it.key, it.value) }
            // The Facebook account signed in on the phone, if any (-Dfacebook.account=NAME)
            LoginManager.deviceAccount = System.getProperty("facebook.account")
        }
    }

    @Test
    fun start() {
        val phone = Phone()
        println("Application: ${phone.app.javaClass.name}")
        // The phone's location fix, if it has one (-Dlocation=LAT,LON)
        System.getProperty("location")?.split(",")?.let { (lat, lon) ->
            shadowOf(phone.app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
                .apply { latitude = lat.toDouble(); longitude = lon.toDouble(); time = System.currentTimeMillis() })
        }
        phone.launch().settle()
        val steps = System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        for ((i, step) in (listOf("start") + steps).withIndex()) {
            val (verb, rest) = (step.split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "start" -> {}
                "tap" -> phone.tap(rest)
                "entry" -> rest.split(" ").let { phone.tapEntry(it[0], it[1].toInt()) }
                "swipe" -> phone.swipe(rest)
                "type" -> rest.split(" ", limit = 2).let { phone.type(it[0], it.getOrElse(1) { "" }) }
                "pick" -> phone.pick(rest)
                "back" -> phone.back()
                "allow", "deny" -> phone.answer(verb == "allow", rest)
                "menu" -> phone.menu(rest)
                "link" -> phone.link(rest)
                "logout" -> UserRepository(phone.app).logout()
                else -> throw IllegalArgumentException("unknown step: $step")
            }
            phone.settle()
            val png = File("target/start-$i.png")
            phone.png(png)
            println("\n> $step\n${phone.screen()}\n  (screen: $png)")
        }
    }
}
