package com.welvelix.android.testing

import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.internal.ManifestFactory
import org.robolectric.internal.ManifestIdentifier
import java.nio.file.Paths
import java.util.Properties

/** The application id a test class runs as; without it, com.welvelix.android. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class AppPackage(val value: String)

/** Picks the manifest and resource apk (with its runtime assets) that tools/android-build.sh made for the application id. */
class FlavorTestRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    override fun getManifestFactory(config: Config): ManifestFactory {
        val props = Properties()
        FlavorTestRunner::class.java.classLoader.getResourceAsStream("com/android/tools/test_config.properties")!!
            .use { props.load(it) }
        val rPackage = props.getProperty("android_custom_package")
        val pkg = testClass.javaClass.getAnnotation(AppPackage::class.java)?.value ?: rPackage
        return ManifestFactory {
            ManifestIdentifier(
                rPackage,
                Paths.get(props.getProperty("android_merged_manifest.$pkg")),
                null, null, emptyList(), Paths.get(props.getProperty("android_resource_apk.$pkg")),
            )
        }
    }
}
