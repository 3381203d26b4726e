/*
 * Holds the root directory that stored files, such as cached settings, live under.
 */
package crashfiles

import java.io.File

class FileStore(@JvmField val rootDir: File)
