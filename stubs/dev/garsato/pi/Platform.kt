// Stands in for kotlin-stdlib's reflective SDK level (ReflectSdkVersion) and the platform's high-end switch.
package dev.garsato.pi

object VersionInfo {
    @JvmField val SDK_INT: Int? = try {
        Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
    } catch (e: Throwable) {
        null
    }?.takeIf { it > 0 }
}

object Platform {
    @JvmField val isHighEnd = android.app.ActivityManager.isHighEndGfx()
}
