// Stand-in for the platform PDF renderer, whose native library Robolectric lacks: shadows (robolectric.properties)
// of PdfRenderer, which counts the file's page objects and reads its MediaBox, and of its Page, which draws nothing.
package com.bralelin.voxcalc

import android.graphics.*
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private var pageCount = 0
    private var size = listOf<Int>()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val pdf = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        pageCount = Regex("/Type\\s*/Page\\b").findAll(pdf).count()
        val box = Regex("/MediaBox\\s*\\[([^]]*)]").find(pdf)?.groupValues?.get(1)?.trim()?.split(Regex("\\s+"))
        if (pageCount == 0 || box?.size != 4) throw IOException("not a PDF document")
        // Every page takes the first MediaBox's upper corner as its size, unlike the real
        // renderer's per-page sizes.
        size = box.drop(2).map { it.toDouble().toInt() }
    }

    @Implementation fun getPageCount() = pageCount

    @Implementation fun close() {}

    /**
     * Unlike the real openPage, a bad index or still-open page isn't rejected.
     */
    @Implementation fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, renderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private var size = listOf<Int>()

        @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {
            size = Shadow.extract<ShadowPdfRenderer>(renderer).size
        }

        @Implementation fun getWidth() = size[0]

        @Implementation fun getHeight() = size[1]

        // Draws nothing, unlike the real render.
        @Implementation fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

        @Implementation fun close() {}
    }
}
