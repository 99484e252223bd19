package com.lanrovel.app

/** Fixed comparison modules of the direct-scan report. */
enum class DirectScanReportSection(val label: String) {
    /**
     * Declaration order is the order values() lists the sections.
     */
    DURATION_AND_RESPONSES("扫描时长与发现响应"),
    UPNP_DESCRIPTION("UPnP 描述读取"),
    PERIOD_COMPARISON("相邻周期对比");
}
