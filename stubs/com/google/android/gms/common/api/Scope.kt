// Stand-in for Play services' Scope (com.google.android.gms.common.api): an OAuth scope URI.
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)
