package com.Renrivo.android.slitte.web.call

/**
 * Factory of a page's beacon calls, handed to the calls router with the other factories. It
 * needs no web view. The router has no action of its kind.
 */
class ChaynsBeaconFactory
