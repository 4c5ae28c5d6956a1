/*
 * Finds cheat tools on the device in two steps: it matches installed package names against a fixed
 * set of engines, then opens each matching package's archive and searches its text entries for
 * that set's patterns. protectFromCheating runs the scan on a background coroutine and logs events
 * for each confirmed engine. It then hands off to CrashHelper if anything was found.
 * lookForCheatEngines chooses the candidate packages and gathers results. checkCheatsOnZip runs
 * two archive searches at once and keeps the first non-null answer. Each CheatEngines object holds
 * the package names, match strings and display name that both steps read.
 */
package com.brisario.mobileprotect.protection

import android.content.Context
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.EventContext
import com.brisario.mobileprotect.model.SdkEvent
import hooks.StringDecoder
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object CheatingProtection : ProtectionItem() {
    override val protectionItem = MobileProtectConfig.CHEATING_DETECTION

    fun protectFromCheating(appContext: Context) {
        // A new scope on Dispatchers.IO is created and not kept, so this call returns at once, the
        // package query and archive reads run off the caller's thread, and nothing here can cancel
        // the work.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val listOfCheatEnginesDetected =
                lookForCheatEngines(
                    appContext,
                    listOf(
                        CheatEngines.LuckyPatcher,
                        CheatEngines.GameGuardian,
                        CheatEngines.Hackerbot,
                        CheatEngines.XModGames,
                        CheatEngines.FreedomAPK,
                        CheatEngines.Wyflac
                    )
                )
            // The result is a Set, so each engine is logged once; with two engines found and
            // shouldBlock true, four events are logged in total.
            listOfCheatEnginesDetected.forEach { cheatEngines ->
                SdkEvent.logNewEvent(
                    name = StringDecoder.decode(3158),
                    context = EventContext(mapOf(StringDecoder.decode(3159) to cheatEngines.name)),
                    appContext = appContext
                )
                if (shouldBlock) {
                    SdkEvent.logNewEvent(
                        name = StringDecoder.decode(3160),
                        context = EventContext(mapOf(StringDecoder.decode(3159) to cheatEngines.name)),
                        appContext = appContext
                    )
                }
            }

            // The crash check runs only after every event above has been logged; an empty result
            // skips it entirely.
            if (listOfCheatEnginesDetected.isNotEmpty()) {
                CrashHelper.crashIfNeeded(protectionItem, shouldBlock)
            }
        }
    }

    /**
     * A package yields at most one engine. A package whose name matches but whose archive shows no
     * matching text is not reported. Packages with no applicationInfo or sourceDir give null and
     * are dropped.
     */
    internal suspend fun lookForCheatEngines(
        context: Context,
        listOfCheatEnginesToCheck: List<CheatEngines>
    ): Set<CheatEngines> {
        val installedPackages = context.packageManager.getInstalledPackages(0)
        // Package names of all engines are flattened into one list, rebuilt for each installed
        // package, and compared by exact equality.
        val installedCheatPackages = installedPackages.filter { packageInfo ->
            listOfCheatEnginesToCheck.map { it.packageNames }.flatten()
                .contains(packageInfo.packageName)
        }

        return installedCheatPackages
            .map { installedCheatPackage ->
                installedCheatPackage.applicationInfo?.sourceDir
                    ?.let {
                        // Only opening the archive is guarded here; errors thrown later while
                        // reading entries are not caught in this method.
                        try {
                            ZipFile(it)
                        } catch (e: Throwable) {
                            // Archives that cannot be opened are skipped.
                            null
                        }
                    }
                    ?.use { zipFile ->
                        checkCheatsOnZip(zipFile, listOfCheatEnginesToCheck)
                    }
            }
            .filterNotNull()
            .toSet()
    }

    /**
     * Both searches are children of coroutineScope, so this returns only after both finish. If
     * both find an engine, the single-entry result is first in the awaitAll list and wins.
     */
    private suspend fun checkCheatsOnZip(
        zipFile: ZipFile,
        listOfCheatEnginesToCheck: List<CheatEngines>
    ): CheatEngines? = coroutineScope {
        // Reads one named entry; a missing entry gives null.
        val dexSearch = async {
            zipFile.getEntry(StringDecoder.decode(2432))
                ?.let { entry ->
                    zipFile.getInputStream(entry)?.use { inputStream ->
                        inputStream.bufferedReader().use { reader ->
                            var foundLibrary: CheatEngines? = null
                            val readers = reader.lineSequence().iterator()
                            // Reading stops at the first line any matcher hits. Engines are tried
                            // in list order, so a line matching two engines reports the earlier
                            // one.
                            while (readers.hasNext() && foundLibrary == null) {
                                val line = readers.next()
                                foundLibrary = listOfCheatEnginesToCheck.firstOrNull {
                                    it.matcher.containsMatchIn(line)
                                }
                            }

                            foundLibrary
                        }
                    }
                }
        }

        // Checks every entry whose name has the decoded prefix and suffix, in archive order.
        val resSearch = async {
            zipFile.entries().asSequence()
                .filter {
                    it.name.startsWith(StringDecoder.decode(2436)) &&
                        it.name.endsWith(StringDecoder.decode(2437))
                }
                .forEach { entry ->
                    zipFile.getInputStream(entry)?.let { inputStream ->
                        inputStream.bufferedReader().use { reader ->
                            var foundLibrary: CheatEngines? = null
                            val readers = reader.lineSequence().iterator()
                            while (readers.hasNext() && foundLibrary == null) {
                                val line = readers.next()
                                foundLibrary = listOfCheatEnginesToCheck.firstOrNull {
                                    it.matcher.containsMatchIn(line)
                                }
                            }

                            if (foundLibrary != null) {
                                // Returning from async leaves forEach early, so entries after the
                                // first match are never opened.
                                return@async foundLibrary
                            }
                        }
                    }
                }

            // Reached only when no qualifying entry matched.
            null
        }

        awaitAll(dexSearch, resSearch)
            .filterNotNull()
            .firstOrNull()
    }

    /**
     * The private constructor limits the engines to the nested objects below.
     */
    sealed class CheatEngines private constructor(
        val packageNames: List<String>,
        private val stringsToMatch: List<String>,
        val name: String
    ) {
        /**
         * A getter, not a stored field, so each access builds and compiles a new Regex from the
         * decoded prefix followed by stringsToMatch joined with the decoded separator.
         */
        val matcher: Regex
            get() = stringsToMatch.joinToString(
                separator = StringDecoder.decode(1837),
                prefix = StringDecoder.decode(1838)
            ).toRegex()

        object GameGuardian : CheatEngines(
            packageNames = listOf(StringDecoder.decode(3032), StringDecoder.decode(3031)),
            stringsToMatch = listOf(StringDecoder.decode(3033), StringDecoder.decode(3032)),
            name = StringDecoder.decode(3034)
        )

        object LuckyPatcher : CheatEngines(
            packageNames = listOf(StringDecoder.decode(2368), StringDecoder.decode(2369)),
            stringsToMatch = listOf(
                StringDecoder.decode(2370),
                StringDecoder.decode(2371)
            ),
            name = StringDecoder.decode(2372)
        )

        /**
         * The same decoded entry serves as both the package name and the match string.
         */
        object Hackerbot : CheatEngines(
            packageNames = listOf(StringDecoder.decode(28)),
            stringsToMatch = listOf(StringDecoder.decode(28)),
            name = StringDecoder.decode(29)
        )

        object XModGames : CheatEngines(
            packageNames = listOf(StringDecoder.decode(2561), StringDecoder.decode(2562)),
            stringsToMatch = listOf(StringDecoder.decode(2562), StringDecoder.decode(2563)),
            name = StringDecoder.decode(2564)
        )

        object FreedomAPK : CheatEngines(
            packageNames = listOf(StringDecoder.decode(2053)),
            stringsToMatch = listOf(StringDecoder.decode(2054)),
            name = StringDecoder.decode(2055)
        )

        object Wyflac : CheatEngines(
            packageNames =
                listOf(StringDecoder.decode(2424), StringDecoder.decode(2425)),
            stringsToMatch = listOf(StringDecoder.decode(2426)),
            name = StringDecoder.decode(2427)
        )
    }
}
