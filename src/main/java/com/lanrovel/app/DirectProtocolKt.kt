package com.lanrovel.app

const val SWITCH_POWER_V1 = "urn:schemas-upnp-org:service:SwitchPower:1"
