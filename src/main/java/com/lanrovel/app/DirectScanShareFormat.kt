/*
 * Pairs each share format with its display label and MIME type.
 */
package com.lanrovel.app

enum class DirectScanShareFormat(val label: String, val mimeType: String) {
    TEXT("文本", "text/plain"),
    JSON("JSON", "application/json")
}
