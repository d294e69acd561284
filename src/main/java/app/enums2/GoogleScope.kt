/*
 * Maps the Gson-named Google permission scopes to a fixed scope URL each and parses a
 * comma-separated list of them.
 */
package app.enums2

import com.google.gson.annotations.SerializedName

enum class GoogleScope {
	@SerializedName("genders") GENDER,
	@SerializedName("birthdays") BIRTHDAY;

	fun getGoogleUrl(): String {
		return when (this) {
			GENDER -> "https://www.googleapis.com/auth/user.gender.read"
			BIRTHDAY -> "https://www.googleapis.com/auth/user.birthday.read"
		}
	}

	companion object {
		/**
		 * Each part must match exactly, so "genders,birthdays" gives both. " birthdays" with a
		 * leading space, or "Genders", is skipped. Repeated names are added again.
		 */
		fun parseScopes(scopelist: String): ArrayList<GoogleScope> {
			val scopes = ArrayList<GoogleScope>()
			if (scopelist.isNotEmpty()) {
				val list = scopelist.split(",")
				for (s in list) {
					if (s == "genders") scopes.add(GENDER)
					else if (s == "birthdays") scopes.add(BIRTHDAY)
				}
			}
			return scopes
		}
	}
}
