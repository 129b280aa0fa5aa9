package com.cydaren.anagram

import java.io.Closeable
import java.io.InputStream

/**
 * Reads the words of exactly [length] letters from a list of one word a line,
 * keeping the [mask] bits of each byte.
 */
class WordReader(stream: InputStream, private val length: Int, private val mask: Int) : Closeable {
    private val reader = stream.bufferedReader(Charsets.US_ASCII)

    fun read(): ByteArray? {
        while (true) {
            val line = reader.readLine() ?: return null
            if (line.length == length)
                return ByteArray(length) { (line[it].code and mask).toByte() }
        }
    }

    fun forEach(action: (ByteArray) -> Unit) {
        while (true) action(read() ?: return)
    }

    override fun close() = reader.close()
}
