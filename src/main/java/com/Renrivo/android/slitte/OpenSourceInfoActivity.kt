/*
 * Builds its screen in code: a padded TextView inside a ScrollView, coloured from ColorManager.
 * The text shows each LIBRARIES pair as a name line followed by a licence line, with a blank line
 * between entries. The up arrow closes the screen.
 */
package com.Renrivo.android.slitte

import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.widget.ScrollView
import android.widget.TextView
import com.Renrivo.android.colors.ColorManager

/**
 * Lists the open source libraries the app is built with and their licences.
 */
class OpenSourceInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = getString(R.string.title_opensourcelicence)
        setActionBarColor()

        // 16 dp converted to pixels and truncated; for example, 48 px at density 3.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val text = TextView(this)
        text.setPadding(padding, padding, padding, padding)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        text.setTextColor(ColorManager.getINSTANCE().bodyText)
        // Destructures each pair. For two entries the text reads name1, licence1, an empty line,
        // name2, licence2.
        text.text = LIBRARIES.joinToString("\n\n") { (name, licence) -> "$name\n$licence" }

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
        scroll.addView(text)
        setContentView(scroll)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = closeOnUp(item) || super.onOptionsItemSelected(item)

    companion object {
        // Shared licence text for every entry under that licence.
        private const val APACHE_2 = "Apache License 2.0 (https://www.apache.org/licenses/LICENSE-2.0)"

        // List order is display order; adding a pair lists another library.
        private val LIBRARIES = listOf(
            "AndroidX (AppCompat, Core, Fragment, RecyclerView, ...) - The Android Open Source Project" to APACHE_2,
            "Material Components for Android - Google" to APACHE_2,
            "Glide - Bump Technologies" to "BSD, part MIT and Apache 2.0 (https://github.com/bumptech/glide/blob/master/LICENSE)",
            "OkHttp, Okio, Otto - Square, Inc." to APACHE_2,
            "Gson - Google" to APACHE_2,
            "Volley - Google" to APACHE_2,
            "Jackson - FasterXML" to APACHE_2,
            "ZXing - ZXing authors" to APACHE_2,
            "APNG4Android - Pengfei Zhou" to APACHE_2,
            "CircleImageView - Henning Dodenhof" to APACHE_2,
            "BlurView - Dmitry Saviuk" to APACHE_2,
            "Kotlin standard library - JetBrains" to APACHE_2
        )
    }
}
