package com.renrivo.labs.deviceControlLibrary

/**
 * The kinds of devices the library controls.
 */
enum class ModuleType {
    VanMoof,
    ViansLock
}
