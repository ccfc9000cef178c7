/*
 * Enumerates four tab values: MESSAGES, CONTACTS, PROFILE and SETTINGS.
 */
package com.selsavel.wififile

enum class BottomTab { MESSAGES, CONTACTS, PROFILE, SETTINGS }
