/*
 * Guesses whether the device is rooted by OR-ing four checks: build tags, known su file paths, a
 * which su lookup, and two system properties. Short-circuiting means the process-spawning checks
 * run only when the cheaper file and tag checks find nothing. Any exception inside a process check
 * counts as "not rooted", so a failed probe never raises the flag by itself.
 */
package io.alnelio.android.core.common.domain

import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class DeviceUtils {
    fun isDeviceRooted(): Boolean {
        return checkBuildTags() ||
                checkRootFiles() ||
                checkSuCommand() ||
                checkDangerousProps()
    }

    private fun checkBuildTags(): Boolean {
        val tags: String? = Build.TAGS
        // Build.TAGS can be null, and a null value is treated as a clean build.
        return tags != null && tags.contains("test-keys")
    }

    private fun checkRootFiles(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        )
        for (path in paths) {
            // The first path that exists ends the scan and returns true.
            if (File(path).exists()) return true
        }
        return false
    }

    private fun checkSuCommand(): Boolean {
        return try {
            // If /system/xbin/which is missing, exec throws and the catch returns false.
            val process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            // Only the first output line is read. Any printed path means su was found, while no
            // output gives null and therefore false.
            val path = reader.readLine()
            process.destroy()
            path != null
        } catch (e: Exception) {
            false
        }
    }

    private fun checkDangerousProps(): Boolean {
        return try {
            val requiredProps = arrayOf("ro.debuggable", "ro.secure")
            val process = Runtime.getRuntime().exec("getprop")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            // getprop prints one property per line in the form "[ro.secure]: [1]".
            val lines = reader.readLines()
            process.destroy()

            lines.any { line ->
                requiredProps.any { prop ->
                    if (line.contains(prop)) {
                        // This return is a non-local return out of the inlined any lambdas, so it
                        // exits checkDangerousProps directly. For example, "[ro.debuggable]: [1]"
                        // yields true.
                        if (prop == "ro.debuggable" && line.contains("[1]")) return true
                        // For example, "[ro.secure]: [0]" yields true, while "[ro.secure]: [1]"
                        // falls through to false for that property.
                        if (prop == "ro.secure" && line.contains("[0]")) return true
                    }
                    false
                }
            }
        } catch (e: Exception) {
            Log.e("DeviceUtils", "Error reading props", e)
            false
        }
    }
}
