// Stand-in for androidx.activity's result contracts (Google's Maven only). The system's dialog is not rebuilt:
// a contract answers as the person would, from what the host set.
package androidx.activity.result.contract

import android.content.Context
import android.content.pm.PackageManager

abstract class ActivityResultContract<I, O> {
    /** The answer to [input]: what the system hands back once the person has answered. */
    abstract fun answer(context: Context, input: I): O
}

object ActivityResultContracts {
    /** Asks for one permission; true when it is held afterwards. */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun answer(context: Context, input: String): Boolean =
            context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED || granting

        companion object {
            /** Whether the person grants a permission when asked; the host sets it. */
            @JvmStatic var granting: Boolean = true
        }
    }
}
