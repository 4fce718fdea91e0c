/*
 * Drives the device login through WelcomeActivity, then expires the new token on the server with a
 * `standin` call and checks how UserUtil recovers on the next API call. Each test first calls
 * loginThenExpire, which returns the token it expired, then makes a call through userInfo or
 * refreshUserData, and compares UserUtil's current token with the old one. tokenState reads each
 * token's record (revoked, valid) from the server's `state` JSON, so a test can tell a refreshed
 * token from one obtained by a fresh login.
 */
package com.caldanex.scanner

import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.entity.UserEntity
import com.caldanex.scanner.ui.activity.WelcomeActivity
import io.reactivex.functions.Consumer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Device login and token upkeep. */
class LoginTest : AppTest() {

    /** A later run's device login; its token is then expired on the stand-in with [expire]'s extra query. */
    private fun loginThenExpire(expire: String): String {
        consent()
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        // Login counts as done once UserUtil holds a non-empty user info JSON, so the token is
        // read only after this.
        waitFor("device login") { UserUtil.instance.getUserInfoJson(app).isNotEmpty() }
        val token = UserUtil.instance.getToken()
        // [expire] is appended to the query as it stands, e.g. "&refresh=1" gives
        // expire?token=<token>&refresh=1.
        standin("expire?token=$token$expire")
        return token
    }

    /** An API call made with the expired token: its caller gets the retried answer. */
    private fun userInfo(): UserEntity {
        var user: UserEntity? = null
        // The callback only stores the entity, and the wait below lets the `!!` on return rely on
        // a non-null user.
        UserUtil.instance.refreshUserData(Consumer { user = it })
        waitFor("user info") { user != null }
        return user!!
    }

    private fun tokenState(token: String): JSONObject {
        val tokens = JSONObject(standin("state")).getJSONObject("data").getJSONObject("app_api").getJSONArray("tokens")
        // `single` throws on zero or several matching records in data.app_api.tokens, so a token
        // the server never saw fails the test.
        return (0 until tokens.length()).map { tokens.getJSONObject(it) }.single { it.getString("token") == token }
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetried() {
        val old = loginThenExpire("")
        val user = userInfo()
        val new = UserUtil.instance.getToken()
        assertNotEquals(old, new)
        assertTrue(tokenState(old).getBoolean("revoked")) // the refresh replaced it
        assertTrue(tokenState(new).getBoolean("valid"))
        assertTrue(user.user_id > 0)
    }

    @Test
    fun failedRefreshFallsBackToLogin() {
        val old = loginThenExpire("&refresh=1")
        userInfo()
        val new = UserUtil.instance.getToken()
        assertNotEquals(old, new)
        assertEquals(false, tokenState(old).getBoolean("revoked")) // refused, not refreshed
        assertTrue(tokenState(new).getBoolean("valid"))
    }

    @Test
    fun aRefreshCutOffOnTheNetworkDoesNotHoldUpTheNextOne() {
        val old = loginThenExpire("&refresh=drop")
        var failed: Throwable? = null
        // No success callback is passed and only the error is kept; the dropped refresh must make
        // this call fail.
        UserUtil.instance.refreshUserData(null, Consumer { failed = it })
        waitFor("the call fails") { failed != null }
        // Expiring the same token without the refresh flag sets up a refresh that gets an answer,
        // so the userInfo call after it shows the earlier cut-off refresh did not block this one.
        standin("expire?token=$old") // its refresh answers again
        userInfo()
        assertNotEquals(old, UserUtil.instance.getToken())
    }
}
