/*
 * Shows one Skill as a padded text row. A tap opens WebPage with the title and the link under the
 * two extra names WebPage reads.
 */
package com.synerel.mark.widget

import android.content.Context
import android.content.Intent
import android.widget.TextView

import com.synerel.mark.WebPage
import com.synerel.mark.model.Skill

/** One tip: shows its title; a tap opens its page. */
class SkillView(context: Context?) : TextView(context) {
    init {
        // The values are in pixels, not dp.
        setPadding(32, 24, 32, 24)
    }

    fun setData(skill: Skill) {
        text = skill.title
        setOnClickListener {
            val intent = Intent(context, WebPage::class.java)
            intent.putExtra("data:title", skill.title)
            intent.putExtra("data:link", skill.link)
            context.startActivity(intent)
        }
    }
}
