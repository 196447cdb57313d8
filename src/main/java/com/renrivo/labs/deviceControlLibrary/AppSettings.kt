package com.renrivo.labs.deviceControlLibrary

/**
 * Settings a module gets from the app; modules extend it with their own.
 */
open class AppSettings
