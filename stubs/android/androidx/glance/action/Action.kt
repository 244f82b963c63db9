// Stand-in for Glance's actions (androidx.glance.action, Google's Maven only). A tap starts the activity as the
// launcher does, with the action's parameters as the launch intent's extras, by each key's name.
package androidx.glance.action

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable as uiClickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.then

interface Action {
    /** Does what the tap asks, from the widget's [context]. */
    fun run(context: Context)
}

class ActionParameters internal constructor(internal val values: Map<String, Any>) {
    class Key<T : Any>(val name: String) {
        infix fun to(value: T): Pair<T> = Pair(this, value)
    }

    class Pair<T : Any> internal constructor(internal val key: Key<T>, internal val value: T)
}

fun actionParametersOf(vararg pairs: ActionParameters.Pair<out Any>) =
    ActionParameters(pairs.associate { it.key.name to it.value })

class StartActivityAction(private val activity: Class<out Activity>, private val parameters: ActionParameters) : Action {
    override fun run(context: Context) {
        val intent = Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        for ((name, value) in parameters.values) when (value) {
            is String -> intent.putExtra(name, value)
            is Long -> intent.putExtra(name, value)
            is Int -> intent.putExtra(name, value)
            is Boolean -> intent.putExtra(name, value)
            else -> error("unsupported parameter $name: ${value::class}")
        }
        context.startActivity(intent)
    }
}

inline fun <reified T : Activity> actionStartActivity(parameters: ActionParameters = actionParametersOf()): Action =
    StartActivityAction(T::class.java, parameters)

fun GlanceModifier.clickable(onClick: Action): GlanceModifier =
    then(Modifier.composed { val context = LocalContext.current; uiClickable { onClick.run(context) } })
