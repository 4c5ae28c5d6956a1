/*
 * Builds a registry of per-feature protection settings through a Kotlin builder DSL.
 * mobileProtectConfiguration creates an instance and runs the caller's block against it. Each
 * feature function in that block passes its MobileProtectConfig key and a default enabled flag to
 * configForKey. configForKey constructs an IndividualConfig, applies the default, runs the
 * feature's own block and stores the result in individualConfigMap. That map is the only state the
 * feature calls share, so call order matters only when two calls land under the same name.
 */
package com.brisario.mobileprotect

import hooks.X

class MobileProtectConfiguration {
  // Published

  var authenticationToken = X.a(1806)
  /**
   * Filled only by configForKey here; the reference is read-only but the HashMap is mutable, so
   * any code holding this object can also add or remove entries.
   */
  val individualConfigMap = HashMap<String, IndividualConfig>()

  // Internal

  private inline fun configForKey(
      configKey: String,
      init: IndividualConfig.() -> Unit,
      isEnabledByDefault: Boolean = false
  ): IndividualConfig {
    // isEnabled is set to the default before init() runs, so a block that assigns isEnabled
    // overrides the default and one that doesn't keeps it.
    val config = IndividualConfig(configKey).apply {
      isEnabled = isEnabledByDefault
      init()
    }
    // The key is read from configName after init() has run, so it is whatever the finished object
    // reports; a second call for the same feature replaces the stored config, though the earlier
    // one is still returned to its own caller.
    individualConfigMap[config.configName] = config
    // The returned object is the one stored in the map, so later changes made through it show up
    // in individualConfigMap.
    return config
  }

  /**
   * Every feature function here follows this pattern with a default of false, except
   * coverageMetrics and activityCoverageMetrics; an empty block such as clipboard {} therefore
   * registers the feature disabled.
   */
  fun clipboard(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.CLIPBOARD, init, false)

  fun camera(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.CAMERA, init, false)

  fun dataAtRestCheck(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.DATA_AT_REST_CHECK, init, false)

  fun debuggerProtection(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.DEBUGGER_PROTECTION, init, false)

  fun deviceIdentifiers(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.DEVICE_IDENTIFIERS, init, false)

  fun deviceLocation(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.DEVICE_LOCATION, init, false)

  fun exifLocation(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.EXIF_LOCATION, init, false)

  fun rootDetection(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.ROOT_DETECTION, init, false)

  fun tapJackingProtection(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.TAPJACKING_PROTECTION, init, false)

  fun screenCastingProtection(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.SCREENCAST_PROTECTION, init, false)

  fun verifyApps(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.VERIFY_APPS, init, false)

  fun photoAccess(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.PHOTO_ACCESS, init, false)

  fun videoAccess(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.VIDEO_ACCESS, init, false)

  fun downloadAccess(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.DOWNLOAD_ACCESS, init, false)

  fun calendarAccess(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.CALENDAR_ACCESS, init, false)

  fun contacts(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.CONTACTS, init, false)

  fun webviews(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.WEBVIEWS, init, false)

  fun TLSProviderSecurity(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.TLS_PROVIDER_SECURITY, init, false)

  fun tamperDetection(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.TAMPER_DETECTION, init, false)

  fun cheatingDetection(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.CHEATING_DETECTION, init, false)

  fun healthAccess(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.HEALTH_ACCESS, init, false)

  fun microphoneAccess(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.MICROPHONE_ACCESS, init, false)

  /**
   * Defaults to true, so coverageMetrics {} registers it enabled, and only an explicit isEnabled =
   * false in the block turns it off.
   */
  fun coverageMetrics(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.COVERAGE_METRICS, init, true)

  fun activityCoverageMetrics(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.ACTIVITY_COVERAGE_METRICS, init, true)

  fun emulatorProtection(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.EMULATOR_PROTECTION, init, false)

  fun virtualPrivateNetwork(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.VIRTUAL_PRIVATE_NETWORK, init, false)

  fun dynamicObfuscation(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.DYNAMIC_OBFUSCATION, init, false)

  fun runningAsRootDetection(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.RUNNING_AS_ROOT_DETECTION, init, false)

  fun clonedAppDetection(init: IndividualConfig.() -> Unit): IndividualConfig =
      configForKey(MobileProtectConfig.CLONED_APP_DETECTION, init, false)
}

/**
 * Entry point of the DSL; a block that calls no feature functions yields a configuration with an
 * empty individualConfigMap.
 */
fun mobileProtectConfiguration(init: MobileProtectConfiguration.() -> Unit) =
    MobileProtectConfiguration().apply {
      init()
    }
