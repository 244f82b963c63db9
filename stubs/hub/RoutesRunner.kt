// The hub stand-in's runner route: a runner token for the person, which the phone hands to the native core's
// register. Offering a runner takes repo:write.
package hub

import io.cyvavio.android.api.RunnerToken

internal fun Hub.runnerRoutes() {
    route("POST", "api/v1/user/runner-token") {
        need("repo:write")
        ok(RunnerToken("cyr_" + Hub.secret(20), me.user.username), 201)
    }
}
