package com.obtevan.myandroidauto.obd

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** An open adapter link as two streams, plus what closes it. */
class ObdPipe(val input: InputStream, val output: OutputStream, val link: Closeable)
