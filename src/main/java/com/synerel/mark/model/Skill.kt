package com.synerel.mark.model

/** A tip: its title and the page that explains it. */
data class Skill(val title: String, val link: String)

/** The tips on the home screen and on page 1. */
val skillData = listOf(
    Skill("如何裁切视频画面", "https://notes.example/fx/crop-video"),
    Skill("如何去除视频水印", "https://notes.example/fx/remove-logo"),
    Skill("如何给视频变速", "https://notes.example/fx/video-speed")
)
