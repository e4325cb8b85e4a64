/*
 * Reads, writes and removes whole files by name under one folder. items gives the names sorted,
 * and is empty when the folder is absent or cannot be listed. write creates the folder first.
 * remove of a missing name does nothing.
 */
package tech.solnovia

import java.io.File

/**
 * Named files in one folder on disk.
 */
class Storage(private val folder: File) {
    val items: List<String>
        get() = folder.list()?.sorted().orEmpty()

    fun read(name: String): ByteArray = File(folder, name).readBytes()

    fun write(name: String, bytes: ByteArray) {
        folder.mkdirs()
        File(folder, name).writeBytes(bytes)
    }

    fun remove(name: String) {
        File(folder, name).delete()
    }

    companion object {
        /** The folder is read on each use, so a run or a test can point the property elsewhere. */
        val main: Storage
            get() = Storage(File(System.getProperty("solnovia.storage") ?: "${System.getProperty("user.home")}/.solnovia"))
    }
}
