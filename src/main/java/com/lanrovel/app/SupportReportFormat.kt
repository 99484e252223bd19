/*
 * Report output formats, each with a display label and MIME type.
 */
package com.lanrovel.app

enum class SupportReportFormat(val label: String, val mimeType: String) {
    TEXT("纯文本", "text/plain"),
    JSON("JSON", "application/json")
}
