package com.callavia.bloxsdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.widget.TextView
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit

/**
 * Access to content for the current user: the user's subscriptions and the paywall rules.
 *
 * The site's webservice gives the rules (`access/rules`) and the user's audiences
 * (`access/audience`). Rules are tried by priority; the first that matches the asset and one of
 * the user's audiences (and none of its exempt ones) decides: "paywall" closes, "nag" closes with an upgrade offer, "meter" opens
 * a number of distinct assets per period and then closes, "open" opens. No rule: open. Rules not
 * loaded yet (never, on this device): closed, since nothing says what they would open.
 */
object AccessControl {

    /** A decision: [ruleJson] is the deciding rule (with its offer_config), [message] a meter notice. */
    class Result(val access: Boolean, val message: String?, val ruleJson: String)

    /**
     * Access decisions are kept in this one object for the whole process. init must run before any
     * other call.
     */
    private const val TAG = "AccessControl"
    private const val SERVICE = "https://publisher.example/tncms/webservice/v1/access"
    private const val ANONYMOUS = "anonymous"

    /**
     * An in-app purchase counts as the "subscriber" audience in verify, even when the webservice
     * does not list it.
     */
    private var iapSubscription = false
    private var userSubscription = false

    private lateinit var context: Context
    private lateinit var prefs: SharedPreferences
    private var queue: RequestQueue? = null
    private var rules: List<JsonObject>? = null
    /**
     * Until the webservice answers, the user is in the anonymous audience only.
     */
    private var audiences: Set<String> = setOf(ANONYMOUS)
    /**
     * The user whose audience request is awaited. An answer for anyone else is dropped.
     */
    private var audienceUser = ""
    /**
     * Keeps to one rules request at a time. It is cleared on success and on failure.
     */
    private var rulesLoading = false

    /** Loads the rules kept from the last run, then asks the webservice for the current ones. */
    fun init(context: Context) {
        // The application context, so this object holds no activity.
        this.context = context.applicationContext
        prefs = context.getSharedPreferences("access_control", Context.MODE_PRIVATE)
        queue = Volley.newRequestQueue(this.context)
        // Reset so a flag left by an earlier init cannot block this load.
        rulesLoading = false
        // Rules kept from the last run let verify decide before the webservice answers, or when it
        // never does.
        prefs.getString("rules", null)?.let { rules = parseRules(it) }
        loadRules(null)
    }

    /** A subscription bought in the app. */
    fun setIAPSubscription(hasIap: Boolean) {
        iapSubscription = hasIap
    }

    /** Whether the site's user services know a subscription for the signed-in user. */
    fun hasSubscription(): Boolean = userSubscription

    /**
     * Back to anonymous. Rules and the per-rule meters stay.
     */
    fun clearUserAccess() {
        userSubscription = false
        iapSubscription = false
        audiences = setOf(ANONYMOUS)
        audienceUser = ""
    }

    /**
     * Loads the audiences the webservice puts the user in (and the rules, if none are loaded).
     * With an activity, a "please wait" dialog shows while they load.
     */
    fun getAudienceForUser(userId: String, anonymous: Boolean, activity: Activity?) {
        // Does nothing before init.
        val queue = queue ?: return
        audienceUser = userId
        val progress = activity?.let { showProgress(it) }
        // Rules still missing (the first request failed, say) are asked for again with the
        // audiences.
        if (rules == null) loadRules(null)
        val uri = Uri.parse("$SERVICE/audience").buildUpon()
            .appendQueryParameter("user_id", userId)
            .appendQueryParameter("anonymous", anonymous.toString()).build()
        queue.add(StringRequest(uri.toString(), { body ->
            progress?.dismiss()
            // An answer for a user who has since logged out (or another user) is dropped.
            if (audienceUser == userId) {
                val found = JsonParser.parseString(body).asJsonObject.getAsJsonArray("audiences").map { it.asString }.toSet()
                // An empty list still leaves the user anonymous, so the anonymous rules apply.
                audiences = found.ifEmpty { setOf(ANONYMOUS) }
                // The webservice's "subscriber" audience is what makes hasSubscription true.
                userSubscription = "subscriber" in found
            }
        }, { error ->
            progress?.dismiss()
            Log.e(TAG, "audience: $error")
        }))
    }

    /**
     * The decision for one asset, by its id, type (article, video, collection, edition, ...),
     * flags, sections and keywords. A metered asset is counted here, once per period.
     */
    fun verify(id: String, type: String, flags: List<String>, sections: List<String>, keywords: List<String>): Result {
        // Not loaded (say the first request failed): closed, and asked for again.
        val rules = rules ?: return Result(false, text(R.string.rules_not_loaded), "").also { loadRules(null) }
        // An in-app subscription adds "subscriber" for this decision only; the stored audiences
        // stay as the webservice gave them.
        val userAudiences = if (iapSubscription) audiences + "subscriber" else audiences
        // Rules are sorted by priority, so the first match is the one with the highest priority.
        // For example, a rule for section "news" matches "news/local" but not "newsroom"; keywords
        // match whatever their case; a rule without audiences applies to everyone, and an exempt
        // audience excludes the user even when another audience matches.
        val rule = rules.firstOrNull { rule ->
            val match = rule.getAsJsonObject("match") ?: JsonObject()
            val ruleAudiences = strings(rule.getAsJsonArray("audiences"))
            (ruleAudiences.isEmpty() || ruleAudiences.any { it in userAudiences }) &&
                    strings(rule.getAsJsonArray("exempt")).none { it in userAudiences } &&
                    matches(match, "types", listOf(type)) { a, b -> a == b } &&
                    matches(match, "flags", flags) { a, b -> a == b } &&
                    matches(match, "keywords", keywords) { a, b -> a.equals(b, ignoreCase = true) } &&
                    matches(match, "sections", sections) { a, b -> a == b || a.startsWith("$b/") }
        } ?: return Result(true, null, "").also { Log.d(TAG, text(R.string.no_rules_match) + ": $id") }
        val ruleJson = rule.toString()
        // A missing or unknown action closes, as "paywall" and "nag" do; the caller tells those
        // apart by ruleJson.
        return when (rule.get("action")?.asString) {
            "open" -> Result(true, null, ruleJson)
            "meter" -> meter(rule, id)
            else -> Result(false, null, ruleJson)
        }
    }

    /** The meter: the distinct assets opened under this rule in the last period_days. */
    private fun meter(rule: JsonObject, id: String): Result {
        val meter = rule.getAsJsonObject("meter") ?: JsonObject()
        // Without a limit the meter is 0, so every asset not counted yet is closed.
        val limit = meter.get("limit")?.asInt ?: 0
        // Thirty days unless the rule sets period_days.
        val period = TimeUnit.DAYS.toMillis(meter.get("period_days")?.asLong ?: 30)
        // Each rule name has its own count.
        val key = "meter_" + rule.get("name")?.asString
        val now = System.currentTimeMillis()
        val viewed = prefs.getString(key, null)?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        // Entries older than the period are dropped. Iterating over a copy of the keys lets them
        // be removed during the loop.
        viewed.keySet().toList().forEach { if (now - viewed.get(it).asLong > period) viewed.remove(it) }
        // An asset already counted in this period opens again without being counted twice.
        if (!viewed.has(id)) {
            // For example, with a limit of 3 and 3 assets already counted, a fourth asset is
            // closed.
            if (viewed.size() >= limit) return Result(false, null, rule.toString())
            viewed.addProperty(id, now)
        }
        // Saved even when nothing was added, so the entries dropped above stay dropped.
        prefs.edit().putString(key, viewed.toString()).apply()
        // For example, with a limit of 5 and 2 counted, "{remaining} left" reads "3 left".
        val message = (meter.get("message")?.asString ?: "")
            .replace("{count}", viewed.size().toString())
            .replace("{limit}", limit.toString())
            .replace("{remaining}", (limit - viewed.size()).toString())
        return Result(true, message, rule.toString())
    }

    private fun loadRules(progress: Dialog?) {
        if (rulesLoading) return
        rulesLoading = true
        val uri = Uri.parse("$SERVICE/rules").buildUpon().appendQueryParameter("platform", "android").build()
        queue?.add(StringRequest(uri.toString(), { body ->
            progress?.dismiss()
            rulesLoading = false
            rules = parseRules(body)
            // The raw body is stored, and init parses it again on the next run.
            prefs.edit().putString("rules", body).apply()
            Log.d(TAG, text(R.string.rules_received) + ": ${rules?.size}")
        }, { error ->
            progress?.dismiss()
            rulesLoading = false
            Log.e(TAG, text(R.string.rules_error) + ": $error")
        }))
    }

    /**
     * A rule without a priority goes last. The sort is stable, so rules with the same priority
     * keep the webservice's order.
     */
    private fun parseRules(body: String): List<JsonObject> =
        (JsonParser.parseString(body).asJsonObject.getAsJsonArray("rules") ?: JsonArray())
            .map { it.asJsonObject }
            .sortedBy { it.get("priority")?.asInt ?: Int.MAX_VALUE }

    /** A criterion the rule leaves out matches everything; else one of the asset's values must match. */
    private fun matches(match: JsonObject, key: String, values: List<String>, same: (String, String) -> Boolean): Boolean {
        // A missing array means the rule leaves this criterion out.
        val wanted = strings(match.getAsJsonArray(key))
        return wanted.isEmpty() || values.any { v -> wanted.any { same(v, it) } }
    }

    private fun strings(array: JsonArray?): List<String> = array?.map { it.asString } ?: emptyList()

    private fun showProgress(activity: Activity): Dialog = Dialog(activity).apply {
        setContentView(R.layout.progress_dialog_layout)
        findViewById<TextView>(R.id.tv_progress_dialog_message).setText(R.string.please_wait)
        // The wait dialog stays until the audience answer or error dismisses it.
        setCancelable(false)
        show()
    }

    /**
     * Needs init first, since context is lateinit.
     */
    private fun text(id: Int): String = context.getString(id)
}
