package dev.garsato.pi

import android.content.res.ApkAssets
import android.content.res.AssetManager
import android.content.res.Resources
import android.content.res.XmlBlock
import android.content.res.XmlResourceParser
import android.os.Build
import org.xmlpull.v1.XmlPullParser
import java.io.FileDescriptor
import java.io.FileInputStream
import java.util.Locale

fun newAssetManager(): AssetManager = AssetManager()

fun setApkAssets(assetManager: AssetManager, apkAssets: Array<ApkAssets>) = assetManager.setApkAssets(apkAssets, false)

/** The stream is left open: on the JVM closing it would close the caller's descriptor. */
fun descriptorLength(fd: FileDescriptor): Long = FileInputStream(fd).channel.size()

fun parseBinaryXml(bytes: ByteArray): XmlResourceParser = XmlBlock(bytes).newParser()

private fun XmlResourceParser.indexOf(attr: Int) = (0 until attributeCount).firstOrNull { getAttributeNameResource(it) == attr } ?: -1

private fun XmlResourceParser.int(attr: Int) = indexOf(attr).let { if (it < 0) 0 else getAttributeIntValue(it, 0) }

private fun XmlResourceParser.versionCode() =
    (int(android.R.attr.versionCodeMajor).toLong() shl 32) or (int(android.R.attr.versionCode).toLong() and 0xffffffffL)

/** A string attribute, resolved through resources when it refers to one. */
private fun XmlResourceParser.text(attr: Int, res: Resources): CharSequence? = indexOf(attr).let {
    if (it < 0) null else getAttributeResourceValue(it, 0).let { id -> if (id != 0) res.getText(id) else getAttributeValue(it) }
}

/** A base APK's manifest: package, version, SDK levels, and the application's label and icon. */
fun parseManifest(parser: XmlResourceParser, res: Resources): AppInfoItem {
    var packageName = ""
    var versionCode = 0L
    var name = ""
    var compileSdk = 0
    var sdk = IntArray(3)
    var label: CharSequence? = null
    var icon: android.graphics.drawable.Drawable? = null
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType != XmlPullParser.START_TAG) continue
        when (parser.name) {
            "manifest" -> {
                packageName = parser.getAttributeValue(null, "package") ?: ""
                versionCode = parser.versionCode()
                name = parser.text(android.R.attr.versionName, res)?.toString() ?: ""
                compileSdk = parser.int(android.R.attr.compileSdkVersion)
            }
            "uses-sdk" -> sdk = intArrayOf(android.R.attr.minSdkVersion, android.R.attr.targetSdkVersion, android.R.attr.maxSdkVersion)
                .map { parser.int(it) }.toIntArray()
            "application" -> {
                label = parser.text(android.R.attr.label, res)
                val iconIndex = parser.indexOf(android.R.attr.icon)
                if (iconIndex >= 0) icon = res.getDrawable(parser.getAttributeResourceValue(iconIndex, 0), null)
            }
        }
    }
    return AppInfoItem(packageName, versionCode, compileSdk, name, sdk[0], "", sdk[1], sdk[2], label, icon)
}

/** A split APK's manifest, read without resources: its split name and version code. */
fun parseSplitManifest(parser: XmlResourceParser): SizeEntry {
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType == XmlPullParser.START_TAG && parser.name == "manifest") {
            return SizeEntry("", 0, parser.getAttributeValue(null, "split") ?: "", parser.versionCode(), false, false)
        }
    }
    return SizeEntry("", 0, "", 0, false, false)
}

/**
 * A split's row. A config split ("config.<qualifier>") matching the device's ABI, density bucket or
 * language is required; other config splits are left out; any other split is selected.
 */
fun splitEntryOf(split: SizeEntry, name: String, size: Long): SizeEntry {
    val qualifier = split.split.substringAfter("config.", "")
    val matches = qualifier in deviceQualifiers()
    return SizeEntry(name, size, split.split, split.versionCode, qualifier.isEmpty() || matches, matches)
}

private fun deviceQualifiers(): Set<String> {
    val dpi = Resources.getSystem().displayMetrics.densityDpi
    val density = listOf<Pair<Int, String>>(120 to "ldpi", 160 to "mdpi", 213 to "tvdpi", 240 to "hdpi", 320 to "xhdpi", 480 to "xxhdpi")
        .firstOrNull { dpi <= it.first }?.second ?: "xxxhdpi"
    return Build.SUPPORTED_ABIS.map { it.replace('-', '_') }.toSet() + density + Locale.getDefault().language
}
