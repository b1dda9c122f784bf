/*
 * Robolectric UI tests that drive MainActivity through the keypad, the vault screens and the
 * viewer, and check files on disk alongside the UI. The helpers type keys, answer the picker
 * through the shadow activity, lock by stopping and resuming the activity, and store a file
 * directly before opening it. Every unlock uses 1234, which the first such entry stores as the
 * passcode.
 */
package com.bralelin.voxcalc

import android.app.Activity
import android.content.*
import android.graphics.*
import android.net.Uri
import android.os.Environment
import android.view.*
import android.widget.VideoView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bralelin.voxcalc.VaultCategory.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.*
import javax.imageio.ImageIO

@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * Runs in the constructor, before the rule launches the activity.
     */
    init {
        AndroidKeyStoreStub.install()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity

    /**
     * Requiring a click action matches keypad buttons only, not display text showing the same
     * characters.
     */
    private fun press(keys: String) = keys.forEach { rule.onNode(hasText("$it") and hasClickAction()).performClick() }
    private fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performClick()
    private fun longClick(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()
    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()
    /**
     * Polls for up to 5 seconds for work the screens run in coroutines.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun back() = rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * By default each file holds its own name as content, which the export test reads back.
     */
    private fun uri(name: String, bytes: ByteArray = name.toByteArray()) = Uri.fromFile(File(activity.cacheDir, name).apply { writeBytes(bytes) })

    private fun open(category: VaultCategory) {
        press("1234=")
        click(category.title, true)
    }

    /** Adds the files through the picker and the move dialog. */
    private fun pick(vararg names: String) {
        click("Add")
        // The first URI starts the clip and the rest are added as items, the form in which
        // GetMultipleContents receives several picks.
        val clip = ClipData.newRawUri("", uri(names[0])).apply { names.drop(1).forEach { addItem(ClipData.Item(uri(it))) } }
        // Answers the intent that Add started, as the system picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        click("Move")
        waitFor("Delete the originals")
        click("OK")
    }

    /**
     * CREATED sends ON_STOP with no picker active, which returns the app to the calculator.
     */
    private fun lock() = rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)

    /** Secures the file and taps it from the calculator on; beforeTap gets the viewer's decrypted copy. */
    private fun view(category: VaultCategory, name: String, bytes: ByteArray = name.toByteArray(), beforeTap: (File) -> Unit = {}) {
        copyFileToCategory(activity, uri(name, bytes), category)
        lock()
        open(category)
        // beforeTap runs before the tap, so the audio test can register media for the path the
        // player will use; the video test expects the viewer to use this same path.
        beforeTap(tempFileForViewer(loadCategoryFiles(activity, category).first { cleanDisplayName(it.name) == name }, activity)!!)
        // Photos appear as images named by content description, other files as text.
        rule.onNode(hasText(name) or hasContentDescription(name)).performClick()
    }

    /** The README's start command. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        // Draws the window into a bitmap with native graphics and writes it as a PNG under target.
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/voxcalc.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun calculatesWithPrecedenceAndShowsErrorOnDivisionByZero() {
        // 12+3x4 must give 24, not 15x4 = 60.
        press("12+3x4=")
        shows("24")
        press("C7/0=")
        shows("Error")
    }

    @Test
    fun firstPasscodeOpensTheVaultAndStopLocksIt() {
        // Three digits are too short to become the passcode; after the lock, 5678 only calculates
        // because 1234 is already stored.
        press("123=")
        shows("123")
        press("C1234=")
        shows("Private Space")
        lock()
        press("5678=")
        shows("5678")
        press("C1234=")
        shows("Private Space")
    }

    @Test
    fun securedFileComesBackByteForByte() {
        val plain = ByteArray(5000) { (it * 7).toByte() }
        copyFileToCategory(activity, uri("photo.png", plain), PHOTOS)
        val stored = loadCategoryFiles(activity, PHOTOS).single()
        assertFalse(stored.readBytes().contentEquals(plain))
        assertArrayEquals(plain, tempFileForViewer(stored, activity)!!.readBytes())
        // Ciphertext reaches the file before the input ends.
        val big = File(activity.cacheDir, "big.vox")
        var left = 1 shl 20
        VaultCrypto.encryptToFile(object : InputStream() {
            // Each read past the 1 MiB of zeros checks that bytes already reached the file, so
            // encryptToFile must write while still reading.
            override fun read() = if (left-- > 0) 0 else -1.also { assertTrue(big.length() > 0) }
        }, big)
    }

    @Test
    fun categorySecuresSortsAndExportsPickedFiles() {
        open(DOCUMENTS)
        pick("b.txt", "c.txt", "a.txt")
        // Vertical positions in name order, which must ascend for A-Z and descend for Z-A.
        val tops = { listOf("a.txt", "b.txt", "c.txt").map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y } }
        click("Sort: Newest")
        click("A-Z")
        assertEquals(tops().sorted(), tops())
        click("Sort: A-Z")
        click("Z-A")
        assertEquals(tops().sortedDescending(), tops())
        // The long press selects a.txt and the tap adds b.txt; the exported contents then read
        // "a.txtb.txt".
        longClick("a.txt")
        click("b.txt")
        click("Export")
        click("Decrypt")
        waitFor("2 file(s) exported successfully.")
        val exported = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        assertEquals("a.txtb.txt", exported.list()!!.sorted().joinToString("") { File(exported, it).readText() })
    }

    @Test
    fun newFolderTakesPickedFilesAndABlankNameMakesNone() {
        open(DOCUMENTS)
        // A single space is blank, so only Trip is created.
        for (name in listOf(" ", "Trip")) {
            click("New folder")
            rule.onNode(hasSetTextAction()).performTextInput(name)
            click("Create")
        }
        assertEquals(listOf("Trip"), loadCategoryFolders(activity, DOCUMENTS).map { it.name })
        click("📁 Trip")
        pick("c.txt")
        assertEquals("c.txt", cleanDisplayName(File(categoryDir(activity, DOCUMENTS), "Trip").loadFolderFiles().single().name))
    }

    @Test
    fun trashedFileIsCountedRestoredAndDeletedForever() {
        open(DOCUMENTS)
        pick("a.txt")
        // The first pass restores the file so the second can trash it again and delete it forever;
        // each pass goes vault home, trash and Documents, then back twice.
        for (action in listOf("Restore", "Delete forever")) {
            longClick("a.txt")
            click("Delete")
            back()
            click("Trash")
            click("Documents (1)", true)
            click(action)
            gone("a.txt")
            back()
            back()
            click(DOCUMENTS.title, true)
        }
        gone("a.txt")
        assertEquals(0, trashDir(activity, DOCUMENTS).loadFolderFiles().size)
    }

    @Test
    fun viewerShowsPhotoPdfPagesAndDocumentText() {
        val png = File(activity.cacheDir, "p").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        view(PHOTOS, "pic.png", png.readBytes())
        rule.onNodeWithContentDescription("pic.png").assertWidthIsEqualTo(40.dp).assertHeightIsEqualTo(30.dp)
        view(DOCUMENTS, "note.txt", "Hello vault".toByteArray())
        shows("Hello vault")
        // The zero byte marks the content as binary, so the message replaces text.
        view(DOCUMENTS, "blob.bin", byteArrayOf(1, 0, 2))
        shows("No readable text found in this document.")
        // Two page objects, for which the viewer must report two pages and disable Next on the
        // last.
        view(PDF, "two.pdf", "%PDF <</MediaBox [0 0 200 100]>> <</Type /Page>> <</Type /Page>>".toByteArray())
        shows("Page 1 of 2")
        click("Next")
        shows("Page 2 of 2")
        rule.onNodeWithText("Next").assertIsNotEnabled()
    }

    @Test
    fun audioPlaysPausesAndIsReleasedOnLeaving() {
        lateinit var player: ShadowMediaPlayer
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        view(AUDIO, "song.mp3") { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.path), ShadowMediaPlayer.MediaInfo(1000, 0)) }
        click("Play")
        assertTrue(player.isReallyPlaying)
        click("Pause")
        assertFalse(player.isReallyPlaying)
        back()
        rule.waitForIdle()
        // Leaving the viewer must release the player.
        assertEquals(ShadowMediaPlayer.State.END, player.state)
    }

    @Test
    fun videoPlaysTheDecryptedCopy() {
        lateinit var temp: File
        view(VIDEOS, "clip.mp4") { temp = it }
        rule.waitForIdle()
        // Searches the view tree depth first for the VideoView that AndroidView hosts.
        fun View.video(): VideoView? = this as? VideoView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.video() }
        assertEquals(temp.path, shadowOf(activity.window.decorView.video()).videoPath)
    }
}
