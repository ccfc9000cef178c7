package com.selsavel.wififile

/**
 * Integer type code 2 identifies file-transfer messages.
 */
const val MSG_TYPE_FILE_TRANSFER = 2
