package com.welvelix.android.testing

import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.internal.ManifestFactory
import org.robolectric.internal.ManifestIdentifier
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.junit.runners.model.FrameworkMethod
import java.nio.file.Paths
import java.util.Properties

/** The application id a test class runs as; without it, com.welvelix.android. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class AppPackage(val value: String)

/** Tests that load a native library share one sandbox: the JVM loads a library into one class loader only. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
@java.lang.annotation.Inherited
annotation class SharedSandbox

/** Picks the manifest and resource apk (with its runtime assets) that tools/android-build.sh made for the application id. */
class FlavorTestRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    /**
     * A sandbox of its own for each test, as each app start is a new process: Compose keeps the first test's frame
     * dispatcher in statics, and a later test in the same sandbox never recomposes.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        super.createClassLoaderConfig(method).let { config ->
            if (testClass.javaClass.isAnnotationPresent(SharedSandbox::class.java)) config
            else InstrumentationConfiguration.Builder(config).doNotAcquireClass("${method.declaringClass.name}#${method.name}").build()
        }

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
