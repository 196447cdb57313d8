package com.Renrivo.android.slitte

/**
 * Posted on the [MainThreadBus] when the configuration changes, so the QR code views are sent
 * again in the new size.
 */
class SendQrCode
