package com.yy.myuko.feature.riskcollector.fourlink

/** Which track signed a four-link report; [wire] is its value in the report body and signing payload. */
enum class ReportSource(val wire: String) {
    JAVA("java"),
    NATIVE("native"),
}
