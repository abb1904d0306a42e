package com.fenvirix.xiaodou.mobile.update

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.fenvirix.xiaodou.mobile.start.AppHost

import java.io.File
import java.io.FileNotFoundException

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import stubs.WorkbenchStub

@RunWith(RobolectricTestRunner::class)
class ReleaseUpdateTest {
    private val stub = WorkbenchStub.start()

    @After
    fun stop() = stub.stop()

    /**
     * Builds the manifest with six release notes, so the prompt test can show that only five are
     * listed.
     */
    private fun manifest(version: Int, download: String = "/downloads/xiaodou-30.apk", extra: String = "") =
        """{"android":{"versionCode":$version,"versionName":"V$version","minimumSupportedVersionCode":1,""" +
            """"downloadUrl":"$download","releaseNotes":["a","b","c","d","e","f"]$extra}}"""

    private fun launch(manifest: String, expectPrompt: Boolean = true): Pair<AppHost, AlertDialog?> {
        stub.releaseManifestJson = manifest.replace("\"/downloads", "\"${stub.baseUrl}/downloads")
        val host = AppHost().apply { launch() }
        var waited = 0
        // With expectPrompt true, this waits until a dialog exists. With expectPrompt false,
        // waited goes up only on checks that find no dialog, so the wait ends on the 76th such
        // check.
        host.awaitReal { ShadowAlertDialog.getLatestAlertDialog() != null || !expectPrompt && ++waited > 75 }
        return host to ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    @Test
    fun newerVersionPromptsWithFiveNotesAndLaterCloses() {
        val (host, dialog) = launch(manifest(30))
        // The manifest lists six notes, a to f, but only a to e come before the blank line.
        assertTrue(message(dialog!!).startsWith("发现新版本 V30\n\n- a\n- b\n- c\n- d\n- e\n\n"))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        host.settle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun mandatoryUpdateCannotBeDismissed() {
        val (_, dialog) = launch(manifest(30, extra = ",\"forceUpdate\":true"))
        assertFalse(dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun sameVersionOrAnotherOriginShowsNothing() {
        // The second launch runs in the same test, so its null result also shows that the first
        // launch left no dialog.
        assertNull(launch(manifest(29), expectPrompt = false).second)
        assertNull(launch(manifest(30, "https://other.example/x.apk"), expectPrompt = false).second)
    }

    @Test
    fun updateDownloadsAndHandsTheApkToTheInstaller() {
        val (host, dialog) = launch(manifest(30))
        // Grants the install permission; the test below leaves it out, and the unknown-sources
        // settings screen opens instead.
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor(1000)
        val install = host.externalStarts.single { it.action == Intent.ACTION_INSTALL_PACKAGE }
        assertEquals("content", install.data!!.scheme)
        val served = File("stubs/downloads/xiaodou-30.apk").readBytes()
        assertTrue(served.contentEquals(host.app.contentResolver.openInputStream(install.data!!)!!.readBytes()))
    }

    @Test
    fun withoutInstallPermissionTheUnknownSourcesScreenOpens() {
        val (host, dialog) = launch(manifest(30))
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor(1000)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.externalStarts.last().action)
    }

    @Test
    fun failedDownloadShowsItsMessageAndOpensTheUrl() {
        val (host, dialog) = launch(manifest(30, "/downloads/missing.apk"))
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor(1000)
        assertEquals("更新下载失败，将打开下载页面。", ShadowToast.getTextOfLatestToast())
        assertEquals("${stub.baseUrl}/downloads/missing.apk", host.externalStarts.last().dataString)
    }

    @Test
    fun manifestPolicyAndProviderRules() {
        assertNull(ReleaseManifest.fromJson("""{"android":{"versionCode":30,"versionName":" ","minimumSupportedVersionCode":1}}"""))
        assertNull(ReleaseManifest.fromJson("""{"versionCode":30}"""))
        // Port 443 is written out here but is the default for https, so this URL counts as the
        // same origin as url.
        val base = ReleaseManifest.fromJson(manifest(30, "https://preview.workbench.example:443/a.apk"))!!
        val url = "https://preview.workbench.example/mobile-workbench/"
        assertTrue(ReleaseUpdatePolicy.decide(29, url, base).shouldPrompt)
        assertFalse(ReleaseUpdatePolicy.decide(29, url, base).isMandatory)
        // A minimumSupportedVersionCode of 30, above the current 29, makes the update mandatory.
        assertTrue(ReleaseUpdatePolicy.decide(29, url, base.copy(minimumSupportedVersionCode = 30)).isMandatory)
        assertFalse(ReleaseUpdatePolicy.decide(29, url, base.copy(downloadUrl = "https://u@preview.workbench.example/a.apk")).shouldPrompt)
        assertFalse(ReleaseUpdatePolicy.decide(29, url, base.copy(downloadUrl = "https://preview.workbench.example:8443/a.apk")).shouldPrompt)
        val host = AppHost()
        // The encoded "../" parts try to leave the provider's folder; opening this URI must fail
        // with FileNotFoundException.
        val outside = Uri.parse("content://${host.app.packageName}.update/..%2F..%2Fshared_prefs%2Fx.xml")
        assertTrue(runCatching { host.app.contentResolver.openInputStream(outside) }.exceptionOrNull() is FileNotFoundException)
    }
}
