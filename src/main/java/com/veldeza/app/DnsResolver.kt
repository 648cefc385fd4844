/*
 * Holds one selectable DNS resolver: a display name, its IPv4 address and a short description.
 */
package com.veldeza.app

data class DnsResolver(val name: String, val ip: String, val desc: String)
