package com.melleto.magteklib

/**
 * A card reader as the <magtek> channel reports it: name, address, and the SDK's device type,
 * connection type and connection state as text.
 */
data class DeviceInfoDto(
    val name: String?,
    val address: String,
    val deviceType: String,
    val connectionType: String,
    val connectionState: String,
)
