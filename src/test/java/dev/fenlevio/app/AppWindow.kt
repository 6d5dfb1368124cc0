package dev.fenlevio.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import dev.fenlevio.stub.DeviceContacts
import dev.fenlevio.stub.StubServer
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.ImageIcon
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README): the app under Robolectric against the stub server, its window drawn into
 * a Swing frame; clicks come back as touches, typed keys as key events. Runs for -Dpreview=SECONDS
 * or until the frame is closed; needs a display (Xvfb on a headless machine).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AppWindow {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun show() {
        System.setProperty("java.awt.headless", "false")  // Robolectric's default is headless
        val input = LinkedBlockingQueue<() -> Unit>()
        val label = JLabel()
        val open = java.util.concurrent.atomic.AtomicBoolean(true)
        val activity = rule.activity
        // Телефон: контакты устройства (у первого номер Бориса) и доступ к ним, как его дал бы пользователь.
        DeviceContacts.register("Боря" to "+7 (000) 000-00-03", "Мама" to "+7 900 123-45-67", "Такси" to "8 800 555-35-35")
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        fun key(code: Int, meta: Int = 0) {
            val t = SystemClock.uptimeMillis()
            val top = windows().last().first
            top.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta))
            top.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0, meta))
        }
        SwingUtilities.invokeAndWait {
            val frame = JFrame("fenlevio")
            label.addMouseListener(object : MouseAdapter() {
                override fun mouseReleased(e: MouseEvent) { input.add { touch(e.x.toFloat(), e.y.toFloat()) } }
            })
            frame.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: java.awt.event.KeyEvent) {
                    when (e.keyCode) {
                        java.awt.event.KeyEvent.VK_BACK_SPACE -> input.add { key(KeyEvent.KEYCODE_DEL) }
                        java.awt.event.KeyEvent.VK_ENTER -> input.add { key(KeyEvent.KEYCODE_ENTER) }
                        java.awt.event.KeyEvent.VK_ESCAPE -> input.add { key(KeyEvent.KEYCODE_BACK) }
                    }
                }
                override fun keyTyped(e: java.awt.event.KeyEvent) {
                    val c = e.keyChar
                    if (c.code < 32 || c.code == 127) return
                    input.add {
                        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(charArrayOf(c))
                            ?.forEach { windows().last().first.dispatchKeyEvent(it) }
                    }
                }
            })
            frame.addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) { open.set(false) }
            })
            frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            frame.contentPane.add(label)
            frame.isVisible = true
        }
        val root = activity.window.decorView
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(System.getProperty("preview")?.toLongOrNull() ?: 3600)
        while (open.get() && System.nanoTime() < deadline) {
            input.poll(100, TimeUnit.MILLISECONDS)?.invoke()
            rule.waitForIdle()
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            for ((view, at) in windows()) {
                val lp = view.layoutParams as WindowManager.LayoutParams
                if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(lp.dimAmount, 0f, 0f, 0f))
                canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); view.draw(canvas); canvas.restore()
            }
            val px = IntArray(bmp.width * bmp.height)
            bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            val img = BufferedImage(bmp.width, bmp.height, BufferedImage.TYPE_INT_ARGB)
            img.setRGB(0, 0, bmp.width, bmp.height, px, 0, bmp.width)
            SwingUtilities.invokeLater {
                label.icon = ImageIcon(img)
                SwingUtilities.getWindowAncestor(label)?.pack()
            }
        }
    }

    /** Окна снизу вверх (активность, затем диалоги и меню) и их место на экране: Robolectric их не расставляет. */
    private fun windows(): List<Pair<View, Rect>> {
        val screen = Rect(0, 0, rule.activity.window.decorView.width, rule.activity.window.decorView.height)
        return WindowManagerGlobal.getInstance().windowViews.map { v ->
            val lp = v.layoutParams as WindowManager.LayoutParams
            v to Rect().also { Gravity.apply(lp.gravity, v.width, v.height, screen, lp.x, lp.y, it) }
        }
    }

    private fun touch(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        val (view, at) = windows().last()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val ev = MotionEvent.obtain(t, t, action, x - at.left, y - at.top, 0)
            view.dispatchTouchEvent(ev)
            ev.recycle()
        }
    }

    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
