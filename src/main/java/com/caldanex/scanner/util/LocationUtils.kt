/*
 * Holds the device's last longitude and latitude in a two-slot array, filled from SpUtil on first
 * read or from location updates. initLocation needs coarse location permission and prefers the
 * network provider. There it takes one fix, saves it as JSON under "locationData" and unregisters.
 * Otherwise, if fine permission is also granted, it reads the last known GPS location without
 * saving it.
 */
package com.caldanex.scanner.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * 定位工具，获取经纬度
 */
object LocationUtils {
  private var locationManager: LocationManager? = null
  /**
   * Slot 0 is longitude and slot 1 is latitude; -1.0 in both means there is no position yet.
   */
  private val coordinates = doubleArrayOf(-1.0, -1.0)
  fun getCachedCoordinates(): DoubleArray? {
    if (coordinates[0] == -1.0 && coordinates[1] == -1.0) {
      if (SpUtil.getString("locationData").isNotEmpty()) {
        try {
          val json = JSONObject(SpUtil.getString("locationData"))
          // optDouble gives NaN for a missing key, and that NaN stops later calls from reading
          // storage again.
          coordinates[0] = json.optDouble("lng")
          coordinates[1] = json.optDouble("lat")
        } catch (e: JSONException) {
          e.printStackTrace()
        }
      }
    }
    return coordinates
  }

  @SuppressLint("MissingPermission")
  fun initLocation(context: Context) {
    // The application context is used so the location service is not tied to an Activity.
    val app = context.applicationContext
    if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return
    }
    locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if (locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      val locationListener: LocationListener = object : LocationListener {

        @SuppressLint("MissingPermission")
        override fun onLocationChanged(location: Location) {
          if (coordinates.size == 2) {
            val jsonObject = JSONObject()
            try {
              jsonObject.put("lng", location.longitude)
              jsonObject.put("lat", location.latitude)
            } catch (e: JSONException) {
              e.printStackTrace()
            }
            SpUtil.putString("locationData", jsonObject.toString())
            coordinates[0] = location.longitude
            coordinates[1] = location.latitude
            if (null != locationManager) {
              // Unregistering after the first fix makes this a one-shot request; call initLocation
              // again to get a fresh position.
              locationManager!!.removeUpdates(this)
              locationManager = null
            }
            Timber.v("lon:" + coordinates[0] + ",lat:" + coordinates[1])
          }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
      }
      // Allows at most one update per second and per 100 m. Callbacks arrive on this thread's
      // Looper, so call from a thread that has one.
      locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100f, locationListener)
    } else {
      if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return
      }
      if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        // Can be null when GPS has no recent fix, in which case the coordinates stay as they were.
        val location = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (location != null) {
          if (coordinates.size == 2) {
            coordinates[0] = location.longitude
            coordinates[1] = location.latitude
            Timber.e("lon:" + coordinates[0] + ",lat:" + coordinates[1])
          }
        }
      }
    }
  }
}
