/*
 * Gson model of one football team with a country code, a flag image address and a goal count, plus
 * a factory for random test teams.
 */
package com.alvira.datingapp.storage.model

import com.google.gson.annotations.SerializedName
import kotlin.random.Random

class FootballTeam {
    @SerializedName("country")
    var country: String = ""

    @SerializedName("flag")
    var flag: String = ""

    @SerializedName("goals")
    var goals: Int = 0

    companion object {
        fun random(): FootballTeam {
            val countries = arrayOf("de", "en", "br", "fr", "pt", "es", "no", "pl", "au", "at", "dk", "nl", "be", "it", "gr")
            val rnd = Random.Default
            val team = FootballTeam()
            // The bound 15 matches the array length, so every country code from index 0 to 14 can
            // be chosen.
            team.country = countries[rnd.nextInt(15)]

            // Goals fall in the range 0 to 4 inclusive.
            team.goals = rnd.nextInt(5)
            // The flag address is built from the chosen country code, so it must be set after
            // country.
            team.flag = "https://s3-eu-west-1.amazonaws.com/api2-bucket/img/flags/" + team.country + ".png"
            return team
        }
    }

}
