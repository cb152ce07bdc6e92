package com.albenia.capi.study

import java.time.Instant

/** The shop-visit study in src/test/resources/study. */
internal object Fixture {
    fun text(name: String): String = Fixture::class.java.getResource("/study/$name")!!.readText()

    fun load(definition: String = text("definition.json")): StudyLoadResult = StudyLoader.load(definition, text("fieldwork.json"))

    val study: Study get() = (load() as StudyLoadResult.Loaded).study

    /** 12:00 in the study's zone, while the shops are open. */
    val noon: Instant = Instant.parse("2026-06-01T10:00:00Z")
}
