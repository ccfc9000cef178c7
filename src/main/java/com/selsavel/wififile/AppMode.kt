/*
 * Lists the two values an app mode can take: NONE or WEBSHARE.
 */
package com.selsavel.wififile

enum class AppMode { NONE, WEBSHARE }
