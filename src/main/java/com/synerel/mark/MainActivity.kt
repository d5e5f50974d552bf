/*
 * Builds the two-page home screen: HomeFragment in page_home, one SkillView per skillData entry in
 * tips_ll, and two tabs that call setPos. It starts on page 0.
 */
package com.synerel.mark

import android.os.Bundle
import android.view.View

import com.synerel.mark.main.HomeFragment
import com.synerel.mark.model.skillData
import com.synerel.mark.widget.SkillView

import kotlinx.android.synthetic.main.activity_main.*

/** The launcher: page 0 is the home screen, page 1 lists the tips; the tabs switch between them. */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // After recreation the FragmentManager restores the fragment it had, so adding one only
        // when there is no saved state keeps HomeFragment from appearing twice.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.page_home, HomeFragment()).commit()
        }
        skillData.forEach {
            val skill = SkillView(this)
            skill.setData(it)
            tips_ll.addView(skill)
        }
        tab_home.setOnClickListener { selectTab(0) }
        tab_tips.setOnClickListener { selectTab(1) }
        setPos(0)
    }

    /** Shows page pos and marks its tab. */
    fun setPos(pos: Int) {
        // Any pos other than 0 or 1 hides both pages and selects neither tab.
        page_home.visibility = if (pos == 0) View.VISIBLE else View.GONE
        page_tips.visibility = if (pos == 1) View.VISIBLE else View.GONE
        tab_home.isSelected = pos == 0
        tab_tips.isSelected = pos == 1
    }

    fun selectTab(index: Int) = setPos(index)
}
