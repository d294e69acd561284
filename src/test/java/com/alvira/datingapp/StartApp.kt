package com.alvira.datingapp

import app.repo.UserRepository
import backend.BackendServer
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (left out of the normal test run by surefire's configuration): the
 * backend stand-in on loopback, then the app as a phone starts it - the Application from the
 * manifest, then the launcher activity. It prints the activity and the texts it shows and saves
 * target/start-0.png, then does the steps of -Dsteps (separated by ';') the same way, one PNG each:
 * tap NAME, type NAME TEXT, pick yyyy-MM-dd (the shown date picker), back, logout (the app's
 * UserRepository.logout). NAME is a view's id name or its text. The phone's geocoder is CityGeocoder.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [CityGeocoder::class])
class StartApp {
    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty("backend.url", BackendServer.start().baseUrl())
        }
    }

    @Test
    fun start() {
        val phone = Phone()
        println("Application: ${phone.app.javaClass.name}")
        phone.launch().settle()
        val steps = System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        for ((i, step) in (listOf("start") + steps).withIndex()) {
            val (verb, rest) = (step.split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "start" -> {}
                "tap" -> phone.tap(rest)
                "type" -> rest.split(" ", limit = 2).let { phone.type(it[0], it.getOrElse(1) { "" }) }
                "pick" -> phone.pick(rest)
                "back" -> phone.back()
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
