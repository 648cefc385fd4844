/*
 * Holds the result of one IP-address location lookup.
 */
package com.veldeza.app

data class IpGeo(
  val ip: String, val country: String, val countryCode: String,
  val city: String, val timezone: String, val isp: String,
)
