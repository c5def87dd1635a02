/*
 * Adapts pushed bytes into the InputStream that NanoHTTPD reads: a writer thread feeds a pipe and
 * the HTTP side reads from its other end. After close, writes are silently dropped and both pipe
 * ends are closed.
 */
package com.renrovik.ipcamerastream

import fi.iki.elonen.NanoHTTPD
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream

class MJPEGStream(session: NanoHTTPD.IHTTPSession) : InputStream() {

    @Volatile
    var closed = false
        private set

    /**
     * The pipe blocks writers when its buffer is full and readers when it is empty.
     */
    private val pipedOutput = PipedOutputStream()

    private val pipedInput = PipedInputStream(pipedOutput)

    fun write(bytes: ByteArray) {
        if(!closed) pipedOutput.write(bytes)
    }

    fun write(bytes: ByteArray, offset: Int, len: Int) {
        if(!closed) pipedOutput.write(bytes, offset, len)
    }

    fun flush() {
        if(!closed) pipedOutput.flush()
    }

    override fun read(): Int = pipedInput.read()

    override fun read(b: ByteArray, off: Int, len: Int): Int = pipedInput.read(b, off, len)

    /**
     * closed is set first, so write calls made after this point do nothing.
     */
    override fun close() {
        closed = true
        pipedInput.close()
        pipedOutput.close()
    }
}
