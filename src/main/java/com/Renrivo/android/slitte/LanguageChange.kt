package com.Renrivo.android.slitte

/**
 * Posted on the [MainThreadBus] to every other receiver when the configuration (and with it
 * possibly the language) changed.
 */
class LanguageChange
