package com.albenia.capi.study.checkin

/** A point on the earth, in decimal degrees. */
data class GeoPoint(val latitude: Double, val longitude: Double)
