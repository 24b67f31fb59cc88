// The start: runs the app in Robolectric (its host here) against the stand-in portal, as a user
// would: it opens LoginActivity, types the stand-in's sample account, presses the login button,
// follows the screens the app opens, then prints where it stopped and what that screen shows, and
// saves a picture of it as target/start-screen.png.
// Run: mvn -B test -Dtest=StartApp
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belletia.R
import com.belletia.ui.LoginActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class StartApp {
    @Test
    fun start() {
        val portal = PortalStub().start()
        try {
            val account = portal.data.getJSONArray("accounts").getJSONObject(0)
            var screen: Activity = Host.launch(LoginActivity::class.java)
            screen.findViewById<EditText>(R.id.username).setText(account.getString("username"))
            screen.findViewById<EditText>(R.id.password).setText(account.getString("password"))
            screen.findViewById<View>(R.id.loginButton).performClick()
            while (true) screen = Host.awaitNext(5_000) ?: break
            Host.waitUntil(3_000) { false }

            println("Tela: " + screen.javaClass.simpleName)
            texts(screen.window.decorView).forEach { println("  " + it.replace("\n", "\n  ")) }
            val root = screen.window.decorView
            val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            File("target/start-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Imagem: target/start-screen.png")
        } finally {
            portal.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
