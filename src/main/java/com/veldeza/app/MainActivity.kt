/*
 * Builds the whole screen in code and holds no state of its own beyond running jobs; the pin,
 * settings, favorites, route and account all live in Prefs. Views are lazy fields, so each is
 * created the first time onCreate touches it. onCreate wires the listeners, assembles one
 * scrolling column and then launches start on the main scope. Every action writes to Prefs and
 * calls refreshUi, which redraws labels, buttons and lists from Prefs. Network work goes through
 * suspend calls on Backend, AuthManager and PhotonApi, and onDestroy cancels the scope so no job
 * outlives the screen.
 */
package com.veldeza.app

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.net.VpnService
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** The app's one screen, built in code: map and pin, search, spoofing, favorites, route, secure DNS, IP check, account. */
class MainActivity : Activity(), CoroutineScope by MainScope() {

    /**
     * Lazy so that nothing reads resources or uses the context before onCreate runs.
     */
    private val white by lazy { getColor(R.color.white) }
    val logoView by lazy { ImageView(this).apply { setImageResource(R.drawable.ic_launcher) } }
    val appTitle by lazy { text(getString(R.string.app_name), 22f) }
    val taglineLabel by lazy { text() }
    val supportLabel by lazy { text() }
    val searchInput by lazy { field("Search a place") }
    val suggestions by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    val map by lazy { MapView(this) }
    private val marker by lazy { Marker(map) }
    val pinLabel by lazy { text() }
    val status by lazy { text().apply { setTextColor(getColor(R.color.amber_primary)) } }
    val spoofBtn by lazy { button("") { toggleSpoof() } }
    val modeBtn by lazy { button("") { toggleMode() } }
    val joystick by lazy { JoystickView(this) { dx, dy -> onStick(dx, dy) } }
    val speedInput by lazy { field("Walk speed, m/s", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL) }
    val favName by lazy { field("Favorite name") }
    val saveFavBtn by lazy { button("Save pin") { saveFavorite() } }
    val favList by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    val routeLabel by lazy { text() }
    val addWaypointBtn by lazy { button("Add pin") { addWaypoint() } }
    val clearRouteBtn by lazy { button("Clear") { Prefs.clearRoute(); refreshUi() } }
    val walkRouteBtn by lazy { button("Walk route") { walkRoute() } }
    val dnsGroup by lazy { RadioGroup(this) }
    val dnsSwitch by lazy { Switch(this).apply { setTextColor(white) } }
    val ipBtn by lazy { button("Check my IP") { checkIp() } }
    val ipLabel by lazy { text() }
    val accountLabel by lazy { text() }
    val paywallBtn by lazy { button("Refresh plan") { launch { paywallRefresh() } } }
    val loginEmail by lazy { field("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) }
    val loginPassword by lazy { field("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) }
    val loginError by lazy { text().apply { setTextColor(Color.rgb(248, 113, 113)); visibility = View.GONE } }
    /**
     * The explicit type is required because the lazy initializer refers to signInBtn itself, and
     * Kotlin cannot infer that type recursively.
     */
    val signInBtn: MaterialButton by lazy { button("Sign in") { launch { signInAction(signInBtn, loginEmail, loginPassword, loginError) } } }
    val signUpBtn: MaterialButton by lazy { button("Sign up") { launch { signUpAction(signUpBtn, loginEmail, loginPassword, loginError) } } }
    /**
     * Setting loginSkipped keeps the card hidden on later launches, through the visibility check
     * in onCreate.
     */
    val skipBtn by lazy { button("Skip") { Prefs.loginSkipped = true; loginCard.visibility = View.GONE } }
    val loginCard: LinearLayout by lazy { column(text("Sign in to your account", 16f), loginEmail, loginPassword, loginError, row(signInBtn, signUpBtn, skipBtn)) }
    /**
     * Only the latest search may run, because each text change cancels the previous job.
     */
    private var searchJob: Job? = null
    /**
     * Shared by the joystick loop and route walks, so at most one of them moves the pin at a time.
     * Stopping spoofing also cancels it.
     */
    private var walkJob: Job? = null
    /**
     * Holds the latest deflection. The walking loop reads it on each tick, so the loop is not
     * restarted on every joystick move.
     */
    private var stick = 0f to 0f
    /** The reverse-geocoded name of the pin's place, set by setPin. */
    var placeName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come first, because the lazy views and listeners below read Prefs.
        Prefs.init(this)
        // The map library's settings are loaded before the next line first creates the MapView,
        // and tile requests identify themselves with the package name.
        Configuration.getInstance().apply { load(this@MainActivity, getSharedPreferences("osmdroid", MODE_PRIVATE)); userAgentValue = packageName }
        map.setMultiTouchControls(true)
        map.controller.setZoom(15.0)
        marker.position = GeoPoint(Prefs.lastLat, Prefs.lastLng)
        map.controller.setCenter(marker.position)
        map.overlays.add(marker)
        // Each change cancels the pending search and clears the chips; a blank query stops there.
        searchInput.onText { q ->
            searchJob?.cancel(); suggestions.removeAllViews()
            if (q.isNotBlank()) searchJob = launch { queueSearch(q) }
        }
        // The text is set before the watcher is added, so this initial value is not written back
        // to Prefs.
        speedInput.setText(Prefs.walkSpeed.toString())
        // Non-numbers, zero and negative values are ignored, and the last valid speed stays in
        // Prefs.
        speedInput.onText { s -> s.toFloatOrNull()?.takeIf { it > 0 }?.let { Prefs.walkSpeed = it } }
        // Each radio id is the resolver index plus one, and the listener subtracts one to map
        // back: the first resolver has id 1.
        DnsVpnService.RESOLVERS.forEachIndexed { i, r ->
            dnsGroup.addView(RadioButton(this).apply { id = i + 1; text = "${r.name} — ${r.desc}"; setTextColor(white); isChecked = r.ip == Prefs.dnsChoice })
        }
        dnsGroup.setOnCheckedChangeListener { _, id -> Prefs.dnsChoice = DnsVpnService.RESOLVERS[id - 1].ip; refreshUi() }
        // refreshUi sets isChecked from Prefs, which fires this listener. The comparison stops
        // that echo from toggling the service a second time.
        dnsSwitch.setOnCheckedChangeListener { _, on -> if (on != Prefs.dnsActive) toggleDns(on) }
        loginCard.visibility = if (!Prefs.hasSession && !Prefs.loginSkipped) View.VISIBLE else View.GONE
        val screen = column(
            row(logoView, column(appTitle, taglineLabel, supportLabel)), loginCard, searchInput, suggestions, map, pinLabel, status,
            row(spoofBtn, modeBtn), joystick, speedInput,
            text("Favorites", 16f), row(favName, saveFavBtn), favList,
            text("Route", 16f), routeLabel, row(addWaypointBtn, clearRouteBtn, walkRouteBtn),
            text("Secure DNS", 16f), dnsGroup, dnsSwitch, row(ipBtn), ipLabel,
            text("Account", 16f), accountLabel, row(paywallBtn),
        )
        // Replaces the default params that column gave these views: the map gets a fixed height
        // inside the scroll view, and the joystick is made square.
        map.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(240))
        joystick.layoutParams = LinearLayout.LayoutParams(dp(140), dp(140)).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL }
        logoView.layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
        setContentView(ScrollView(this).apply { setBackgroundColor(getColor(R.color.bg_dark)); addView(screen) })
        refreshUi()
        // Runs as a coroutine so that onCreate returns without waiting on the server.
        launch { start() }
    }

    /** App config and logo from the backend, the account's state, and the pin's place name. */
    private suspend fun start() {
        val config = Backend.fetchAppConfig()
        // Blank config fields fall back to the bundled app name or leave the labels empty.
        appTitle.text = config.appName.ifBlank { getString(R.string.app_name) }
        taglineLabel.text = config.tagline
        supportLabel.text = if (config.supportEmail.isBlank()) "" else "Support: ${config.supportEmail}"
        // Missing or undecodable bytes leave the bundled launcher icon in place.
        Backend.fetchLogoBytes(config.logoUrl)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let(logoView::setImageBitmap)
        // A disabled account loses its tokens and is shown the login card with the reason.
        // Otherwise the plan is fetched before refreshUi draws it.
        if (Backend.isAccountDisabled()) {
            // Clearing loginSkipped makes the card appear again on the next launch as well.
            Prefs.accessToken = ""; Prefs.refreshToken = ""; Prefs.loginSkipped = false
            loginError.text = "This account has been disabled. Contact support."
            loginError.visibility = View.VISIBLE; loginCard.visibility = View.VISIBLE
        } else AuthManager.fetchSubscription()
        refreshUi()
        // Places the pin again at the stored position, which also fills in placeName.
        setPin(Prefs.lastLat, Prefs.lastLng)
    }

    /**
     * The scope is cancelled first so that no coroutine updates views after the map detaches.
     */
    override fun onDestroy() { cancel(); map.onDetach(); super.onDestroy() }

    /**
     * Can follow any change, because it rebuilds from Prefs rather than patching; the favorites
     * list is cleared and refilled on every call.
     */
    fun refreshUi() {
        spoofBtn.text = if (Prefs.active) "Stop spoofing" else "Start spoofing"
        modeBtn.text = if (Prefs.mode == "walk") "Mode: walk" else "Mode: teleport"
        joystick.visibility = if (Prefs.mode == "walk") View.VISIBLE else View.GONE
        speedInput.visibility = joystick.visibility
        val favorites = JSONArray(Prefs.favorites)
        favList.removeAllViews()
        for (i in 0 until favorites.length()) {
            val f = favorites.getJSONObject(i)
            favList.addView(chip("★  ${f.getString("name")}").apply {
                setOnClickListener { launch { setPin(f.getDouble("lat"), f.getDouble("lng")); map.controller.animateTo(marker.position) } }
                // The list is rebuilt right after a removal, so each chip's captured index matches
                // its current position.
                setOnLongClickListener { Prefs.removeFavoriteAt(i); refreshUi(); true }
            })
        }
        routeLabel.text = "${JSONArray(Prefs.route).length()} waypoint(s)"
        dnsSwitch.text = "Secure DNS · ${DnsVpnService.choiceName}"
        dnsSwitch.isChecked = Prefs.dnsActive
        // Blank parts are dropped. Signed in with no plan name and no premium, the label is the
        // email, a newline, then Free.
        accountLabel.text = listOf(
            if (Prefs.hasSession) Prefs.userEmail else "Not signed in",
            if (Prefs.planName.isBlank()) "" else "Plan: ${Prefs.planName}" + (if (Prefs.planRenewsAt.isBlank()) "" else ", renews ${Prefs.planRenewsAt}"),
            if (Prefs.hasPremium) "Premium" else "Free",
        ).filter { it.isNotBlank() }.joinToString("\n")
    }

    fun chip(text: String) = text(text).apply {
        setBackgroundColor(getColor(R.color.amber_dark))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) }
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(48) is 132.
     */
    fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    /** Moves the map's marker and the stored position; no push, no teleport count. */
    fun placePin(lat: Double, lng: Double) {
        Prefs.lastLat = lat; Prefs.lastLng = lng
        // invalidate redraws the map so the moved marker appears.
        marker.position = GeoPoint(lat, lng); map.invalidate()
    }

    fun say(message: String) {
        status.text = message
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** A plan-gated feature: false, with the paywall's message, when the plan does not include it. */
    private fun allowed(feature: String) = Backend.planAllows(feature).also {
        if (!it) say("Your plan does not include this. Upgrade, then tap Refresh plan.")
    }

    private fun toggleSpoof() {
        // Stopping also cancels any walk and clears the mock location. Starting requires
        // SpoofEngine.isMockReady and then pushes the current pin immediately.
        if (Prefs.active) { walkJob?.cancel(); SpoofEngine.clear(this); Prefs.active = false }
        else if (!SpoofEngine.isMockReady(this)) say("Choose this app as the mock location app in Developer options first.")
        else { Prefs.active = true; SpoofEngine.push(this, Prefs.lastLat, Prefs.lastLng) }
        refreshUi()
    }

    private fun toggleMode() {
        // Leaving walk mode is never gated; entering it requires the plan's walk feature.
        if (Prefs.mode == "walk") Prefs.mode = "teleport" else if (allowed("walk")) Prefs.mode = "walk"
        refreshUi()
    }

    private fun onStick(dx: Float, dy: Float) {
        stick = dx to dy
        // A centred stick stops the loop. Otherwise a loop starts only when none is active; if a
        // route walk is running, it continues and only stick is updated.
        if (dx == 0f && dy == 0f) { walkJob?.cancel(); walkJob = null }
        else if (walkJob?.isActive != true) walkJob = launch {
            while (true) {
                delay(1000)
                // atan2(dx, dy) gives the angle from the stick's y axis toward its x axis. The
                // step of walkSpeed metres is split into a latitude part (cos) and a longitude
                // part (sin), and the longitude part is divided by an extra cos(latitude). At 1.4
                // m/s and angle 0, latitude grows by 1.4/111320, about 0.0000126 degrees, each
                // second. The bearing can come out negative, e.g. -90 for a stick pushed fully
                // along negative x.
                val b = atan2(stick.first, stick.second).toDouble(); val d = Prefs.walkSpeed.toDouble()
                walkTo(Prefs.lastLat + d * cos(b) / 111_320.0,
                    Prefs.lastLng + d * sin(b) / (111_320.0 * cos(Math.toRadians(Prefs.lastLat))), Math.toDegrees(b).toFloat())
            }
        }
    }

    /** One walking step: the pin follows, and while spoofing the step is pushed with its speed and bearing. */
    private fun walkTo(lat: Double, lng: Double, bearing: Float) {
        placePin(lat, lng)
        // Adding 360 before taking the remainder maps -90 to 270, keeping pushed bearings between
        // 0 and 360.
        if (Prefs.active) SpoofEngine.push(this, lat, lng, speed = Prefs.walkSpeed, bearing = (bearing + 360) % 360)
    }

    private fun saveFavorite() {
        // Uses the typed name if there is one, then the pin's place name, then the coordinates to
        // four decimals, e.g. "48.8566, 2.3522".
        val name = favName.text.toString().trim().ifBlank { placeName.ifBlank { "%.4f, %.4f".format(Prefs.lastLat, Prefs.lastLng) } }
        Prefs.addFavorite(name, Prefs.lastLat, Prefs.lastLng)
        favName.setText("")
        refreshUi()
    }

    private fun addWaypoint() {
        if (!allowed("route")) return
        Prefs.addRoutePoint(Prefs.lastLat, Prefs.lastLng)
        refreshUi()
    }

    /** Walks from the pin through the waypoints in order at Prefs.walkSpeed, one step a second, and stops at the last. */
    private fun walkRoute() {
        // Takes a snapshot of the route, so editing the route during a walk does not change the
        // walk in progress.
        val points = JSONArray(Prefs.route)
        // An empty route returns before the plan check, so it shows no paywall message.
        if (points.length() == 0 || !allowed("route")) return
        walkJob?.cancel()
        walkJob = launch {
            for (i in 0 until points.length()) {
                val lat = points.getJSONObject(i).getDouble("lat"); val lng = points.getJSONObject(i).getDouble("lng")
                while (true) {
                    delay(1000)
                    // distanceBetween fills r[0] with the metres remaining and r[1] with the
                    // initial bearing to the waypoint.
                    val r = FloatArray(2)
                    Location.distanceBetween(Prefs.lastLat, Prefs.lastLng, lat, lng, r)
                    // f is the share of the remaining distance that one second covers. At 1.4 m/s
                    // with 7 m left, f is 0.2, and the pin moves a fifth of the way along a
                    // straight lat/lng line. Once the waypoint is within one step, f caps at 1 and
                    // the pin lands exactly on it. A zero distance divides to infinity, which also
                    // caps at 1.
                    val f = minOf(1.0, Prefs.walkSpeed / r[0].toDouble())
                    walkTo(Prefs.lastLat + (lat - Prefs.lastLat) * f, Prefs.lastLng + (lng - Prefs.lastLng) * f, r[1])
                    if (f >= 1.0) break
                }
            }
            // Reached only after the last waypoint; cancelling the job skips it.
            say("Route walked to its end.")
        }
    }

    private fun toggleDns(on: Boolean) {
        // Turning off always stops the service. Turning on requires the plan's secure_dns feature
        // and VPN consent.
        if (!on) DnsVpnService.stop(this)
        else if (allowed("secure_dns")) {
            val consent = VpnService.prepare(this)
            // A null consent intent means permission was already granted, so the service starts
            // now; otherwise onActivityResult starts it.
            if (consent != null) startActivityForResult(consent, VPN_CONSENT) else DnsVpnService.start(this)
        }
        // Resyncs the switch with Prefs.dnsActive, so it snaps back off when the plan refuses or
        // consent is still pending.
        refreshUi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only granted consent for this request starts the service. A refusal leaves it off, and
        // refreshUi turns the switch back.
        if (requestCode == VPN_CONSENT && resultCode == RESULT_OK) DnsVpnService.start(this)
        refreshUi()
    }

    private fun checkIp() = launch {
        val g = Backend.fetchIpGeo()
        // A null lookup shows a single failure line; otherwise the label shows four lines: IP,
        // place, timezone and ISP.
        ipLabel.text = if (g == null) "IP check failed: no answer from the lookup." else
            "IP ${g.ip}\n${g.country} (${g.countryCode}), ${g.city}\nTimezone ${g.timezone}\nISP ${g.isp}"
    }

    private fun text(s: String = "", size: Float = 14f) = TextView(this).apply { text = s; textSize = size; setTextColor(white) }

    private fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint; inputType = type; setTextColor(white); setHintTextColor(Color.GRAY)
    }

    private fun button(label: String, onClick: () -> Unit) = MaterialButton(this).apply { text = label; setOnClickListener { onClick() } }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(4), dp(8), dp(4)); views.forEach { addView(it) }
    }

    private fun row(vararg views: View) = LinearLayout(this).apply {
        // Zero width with weight 1 gives every child an equal share of the row.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(4) }) }
    }

    private fun EditText.onText(action: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Passes on only the final text, and fires for a programmatic setText as well as for
        // typing.
        override fun afterTextChanged(s: Editable?) = action(s.toString())
    })

    /**
     * Request code that links the VPN consent result back to toggleDns.
     */
    companion object { const val VPN_CONSENT = 7 }
}
