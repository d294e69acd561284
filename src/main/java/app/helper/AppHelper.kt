package app.helper

import android.app.Application

/** Held by DatingApplication for the life of the process; no caller asks it for anything. */
class AppHelper(val application: Application)
