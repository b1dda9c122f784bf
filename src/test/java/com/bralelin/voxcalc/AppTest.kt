package com.bralelin.voxcalc

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bralelin.voxcalc.VaultCategory.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The app from MainActivity, with the keystore stand-in installed before it starts. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    init {
        AndroidKeyStoreStub.install()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity

    private fun press(keys: String) = keys.forEach { rule.onNode(hasText("$it") and hasClickAction()).performClick() }
    private fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performClick()
    private fun longClick(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()
    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()
    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun back() = rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    private fun plainFile(name: String, bytes: ByteArray = name.toByteArray()) = File(activity.cacheDir, name).apply { writeBytes(bytes) }
    private fun names(dir: File) = dir.loadFolderFiles().map { cleanDisplayName(it.name) }.sorted()

    private fun openCategory(category: VaultCategory) {
        press("1234=")
        click(category.title, true)
    }

    /** Adds the files through the category's picker and the move dialog. */
    private fun pick(vararg files: File) {
        click("Add")
        val picker = shadowOf(activity).nextStartedActivityForResult
        val uris = files.map { Uri.fromFile(it) }
        val clip = ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        click("Move")
        waitFor("Delete the originals")
        click("OK")
    }

    /** Secures the file, opens its category and gives the viewer's decrypted copy, before the file is tapped. */
    private fun secure(category: VaultCategory, name: String, bytes: ByteArray = name.toByteArray()): File {
        copyFileToCategory(activity, Uri.fromFile(plainFile(name, bytes)), category)
        openCategory(category)
        return tempFileForViewer(loadCategoryFiles(activity, category).single(), activity)!!
    }

    /** The start command: saves a picture of the first screen as target/voxcalc.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/voxcalc.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun calculatesWithPrecedenceAndShowsErrorOnDivisionByZero() {
        press("12+3x4=")
        shows("24")
        press("C7/0=")
        shows("Error")
    }

    @Test
    fun firstPasscodeOpensTheVaultAndStopLocksIt() {
        press("123=")
        shows("123")
        press("C1234=")
        shows("Private Space")
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        gone("Private Space")
        press("5678=")
        shows("5678")
        press("C1234=")
        shows("Private Space")
    }

    @Test
    fun securedFileComesBackByteForByte() {
        val plain = ByteArray(5000) { (it * 7).toByte() }
        copyFileToCategory(activity, Uri.fromFile(plainFile("photo.png", plain)), PHOTOS)
        val stored = loadCategoryFiles(activity, PHOTOS).single()
        assertFalse(stored.readBytes().contentEquals(plain))
        assertArrayEquals(plain, tempFileForViewer(stored, activity)!!.readBytes())
    }

    @Test
    fun securesPickedFilesIntoTheCategory() {
        openCategory(DOCUMENTS)
        pick(plainFile("a.txt"), plainFile("b.txt"))
        shows("a.txt")
        shows("b.txt")
        assertEquals(listOf("a.txt", "b.txt"), names(categoryDir(activity, DOCUMENTS)))
    }

    @Test
    fun newFolderTakesPickedFilesAndABlankNameMakesNone() {
        openCategory(DOCUMENTS)
        click("New folder")
        rule.onNode(hasSetTextAction()).performTextInput("  ")
        click("Create")
        assertEquals(0, loadCategoryFolders(activity, DOCUMENTS).size)
        click("New folder")
        rule.onNode(hasSetTextAction()).performTextInput("Trip")
        click("Create")
        click("📁 Trip")
        pick(plainFile("c.txt"))
        shows("c.txt")
        assertEquals(listOf("c.txt"), names(File(categoryDir(activity, DOCUMENTS), "Trip")))
    }

    @Test
    fun exportsAndTrashesSelectedFiles() {
        openCategory(DOCUMENTS)
        pick(plainFile("a.txt"), plainFile("b.txt"))
        longClick("a.txt")
        click("b.txt")
        click("Export")
        click("Decrypt")
        waitFor("2 file(s) exported successfully.")
        val exported = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        assertEquals("b.txt", File(exported, "b.txt").readText())
        assertEquals(listOf("a.txt", "b.txt"), names(exported))
        click("OK")
        longClick("a.txt")
        click("Delete")
        gone("a.txt")
        assertEquals(listOf("a.txt"), names(trashDir(activity, DOCUMENTS)))
    }

    @Test
    fun sortsByNameBothWays() {
        openCategory(DOCUMENTS)
        pick(plainFile("b.txt"), plainFile("c.txt"), plainFile("a.txt"))
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y }
        click("Sort: Newest")
        click("A-Z")
        assertTrue(top("a.txt") < top("b.txt") && top("b.txt") < top("c.txt"))
        click("Sort: A-Z")
        click("Z-A")
        assertTrue(top("c.txt") < top("b.txt") && top("b.txt") < top("a.txt"))
    }

    @Test
    fun trashedFileIsCountedRestoredAndDeletedForever() {
        openCategory(DOCUMENTS)
        pick(plainFile("a.txt"))
        repeat(2) {
            longClick("a.txt")
            click("Delete")
            back()
            click("Trash")
            click("Documents (1)", true)
            click(if (it == 0) "Restore" else "Delete forever")
            gone("a.txt")
            back()
            back()
            click("Documents (${1 - it})", true)
        }
        assertEquals(0, trashDir(activity, DOCUMENTS).loadFolderFiles().size)
    }

    @Test
    fun photoOpensAsABitmapOfItsOwnSize() {
        val png = File(activity.cacheDir, "p").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        secure(PHOTOS, "pic.png", png.readBytes())
        rule.onNodeWithContentDescription("pic.png").performClick()
        shows("pic.png")
        rule.onNodeWithContentDescription("pic.png").assertWidthIsEqualTo(40.dp).assertHeightIsEqualTo(30.dp)
    }

    @Test
    fun pdfPagesMoveWithinTheDocument() {
        val page = "<</Type /Page /Parent 2 0 R>>"
        secure(PDF, "two.pdf", "%PDF-1.4 <</Type /Pages /Count 2 /MediaBox [0 0 200 100]>> $page $page".toByteArray())
        click("two.pdf")
        shows("Page 1 of 2")
        click("Next")
        shows("Page 2 of 2")
        rule.onNodeWithText("Next").assertIsNotEnabled()
    }

    @Test
    fun documentShowsItsTextOrTheNoTextMessage() {
        secure(DOCUMENTS, "note.txt", "Hello vault".toByteArray())
        copyFileToCategory(activity, Uri.fromFile(plainFile("blob.bin", byteArrayOf(1, 0, 2))), DOCUMENTS)
        click("note.txt")
        shows("Hello vault")
        back()
        back()
        click(DOCUMENTS.title, true)
        click("blob.bin")
        shows("No readable text found in this document.")
    }

    @Test
    fun audioPlaysPausesAndIsReleasedOnLeaving() {
        val temp = secure(AUDIO, "song.mp3")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(temp.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        lateinit var player: ShadowMediaPlayer
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        click("song.mp3")
        click("Play")
        assertEquals(State.STARTED, player.state)
        click("Pause")
        assertEquals(State.PAUSED, player.state)
        back()
        rule.waitForIdle()
        assertEquals(State.END, player.state)
    }

    @Test
    fun videoPlaysTheDecryptedCopy() {
        val temp = secure(VIDEOS, "clip.mp4")
        click("clip.mp4")
        rule.waitForIdle()
        fun View.video(): VideoView? = this as? VideoView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.video() }
        assertEquals(temp.path, shadowOf(activity.window.decorView.video()).videoPath)
    }
}
