package dev.fenlevio.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import dev.fenlevio.stub.DeviceContacts
import dev.fenlevio.stub.StubServer
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.ImageIcon
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/**
 * The start (see README): the app under Robolectric against the stub server, its windows drawn into
 * a Swing frame. Mouse press, drag and release come back as touches, typed keys as key events, Home
 * sends the app to the background and back. The app's clocks (looper, frames, delays) follow real
 * time. The desktop's file chooser answers the app's file picker, the window shows toasts and a permission
 * request is answered as by «Разрешить». Runs for -Dpreview=SECONDS or until the frame is closed; needs a display (Xvfb on a headless machine).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AppWindow {
    @Test fun show() {
        System.setProperty("java.awt.headless", "false")  // Robolectric's default is headless
        val input = LinkedBlockingQueue<() -> Unit>()
        val label = JLabel()
        val open = java.util.concurrent.atomic.AtomicBoolean(true)
        // Телефон: контакты устройства (у первого номер Бориса) и доступ к ним, как его дал бы пользователь.
        DeviceContacts.register("Боря" to "+7 (000) 000-00-03", "Мама" to "+7 900 123-45-67", "Такси" to "8 800 555-35-35")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Дальше кадры — только по ходу часов петли, раз в 16 мс, а не сразу по запросу.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        app.windowFocusChanged(true)
        val root = app.get().window.decorView
        var background = false
        var touched: Pair<View, Rect>? = null
        var down = 0L
        var answered: ShadowActivity.PermissionsRequest? = null
        var toasts = 0
        var toast = ""
        var toastUntil = 0L
        fun key(code: Int) {
            val t = SystemClock.uptimeMillis()
            focused()?.apply { dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0)); dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0)) }
        }
        fun touch(action: Int, e: MouseEvent) {
            if (background) return
            val t = SystemClock.uptimeMillis()
            if (action == MotionEvent.ACTION_DOWN) { touched = under(e.x, e.y); down = t }
            val (view, at) = touched ?: return
            val ev = MotionEvent.obtain(down, t, action, (e.x - at.left).toFloat(), (e.y - at.top).toFloat(), 0)
            view.dispatchTouchEvent(ev)
            ev.recycle()
            if (action == MotionEvent.ACTION_UP) touched = null
        }
        lateinit var frame: JFrame
        SwingUtilities.invokeAndWait {
            frame = JFrame("fenlevio")
            val mouse = object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) { input.add { touch(MotionEvent.ACTION_DOWN, e) } }
                override fun mouseDragged(e: MouseEvent) { input.add { touch(MotionEvent.ACTION_MOVE, e) } }
                override fun mouseReleased(e: MouseEvent) { input.add { touch(MotionEvent.ACTION_UP, e) } }
            }
            label.addMouseListener(mouse)
            label.addMouseMotionListener(mouse)
            frame.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: java.awt.event.KeyEvent) {
                    when (e.keyCode) {
                        java.awt.event.KeyEvent.VK_BACK_SPACE -> input.add { key(KeyEvent.KEYCODE_DEL) }
                        java.awt.event.KeyEvent.VK_ENTER -> input.add { key(KeyEvent.KEYCODE_ENTER) }
                        java.awt.event.KeyEvent.VK_ESCAPE -> input.add { key(KeyEvent.KEYCODE_BACK) }
                        // Home: приложение уходит в фон, как по кнопке «Домой», и возвращается по ней же.
                        java.awt.event.KeyEvent.VK_HOME -> input.add {
                            background = !background
                            if (background) app.pause().stop() else app.restart().resume()
                            frame.title = if (background) "fenlevio — в фоне (Home — вернуть)" else "fenlevio"
                        }
                    }
                }
                override fun keyTyped(e: java.awt.event.KeyEvent) {
                    val c = e.keyChar
                    if (c.code < 32 || c.code == 127) return
                    // Не ASCII (кириллица) на виртуальной клавиатуре Android нет: такие буквы — через поле ввода, как от экранной клавиатуры.
                    input.add {
                        if (c.code < 128) KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(charArrayOf(c))?.forEach { focused()?.dispatchKeyEvent(it) }
                        else focused()?.findFocus()?.onCreateInputConnection(EditorInfo())?.commitText(c.toString(), 1)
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
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(System.getProperty("preview")?.toLongOrNull() ?: 3600)
        var last = System.nanoTime()
        while (open.get() && System.nanoTime() < deadline) {
            input.poll(20, TimeUnit.MILLISECONDS)?.invoke()
            while (input.isNotEmpty()) input.poll()?.invoke()
            // Часы приложения идут вслед настоящим, не больше 50 мс за шаг.
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(minOf(now - last, 50_000_000L)))
            last = now
            // Запрос разрешений — ответ, как от пользователя, нажавшего «Разрешить».
            shadowOf(app.get()).lastRequestedPermission?.takeIf { it !== answered }?.let { r ->
                answered = r
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*r.requestedPermissions)
                app.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            // Выбор файла (GetContent) — в окне выбора файла на компьютере; ответ идёт через очередь ввода, а петля приложения тем временем идёт.
            shadowOf(app.get()).nextStartedActivityForResult?.intent?.takeIf { it.action == Intent.ACTION_GET_CONTENT }?.let { asked ->
                SwingUtilities.invokeLater {
                    val file = JFileChooser().takeIf { it.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION }?.selectedFile
                    input.add { shadowOf(app.get()).receiveResult(asked, if (file != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, file?.let { Intent().setData(Uri.fromFile(it)) }) }
                }
            }
            // Тосты Robolectric только записывает: окно показывает последний, сколько он длится.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                toast = ShadowToast.getTextOfLatestToast()
                toastUntil = SystemClock.uptimeMillis() + if (ShadowToast.getLatestToast().duration == Toast.LENGTH_LONG) 3500 else 2000
            }
            if (background) continue
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            for ((view, at) in windows()) {
                val lp = view.layoutParams as WindowManager.LayoutParams
                if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(lp.dimAmount, 0f, 0f, 0f))
                if (view.width == 0 || view.height == 0) continue
                // Через аппаратный отрисовщик Robolectric: программный Canvas не рисует RenderNode (уходящие строки списков).
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                screenshot.invoke(null, view, shot)
                canvas.drawBitmap(shot, at.left.toFloat(), at.top.toFloat(), null)
            }
            if (SystemClock.uptimeMillis() < toastUntil) drawToast(canvas, toast, root.resources.displayMetrics.density)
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
        val views = WindowManagerGlobal.getInstance().windowViews
        val screen = Rect(0, 0, views[0].width, views[0].height)
        return views.map { v ->
            val lp = v.layoutParams as WindowManager.LayoutParams
            v to Rect().also { Gravity.apply(lp.gravity, v.width, v.height, screen, lp.x, lp.y, it) }
        }
    }

    /** Тост, как на телефоне: текст на тёмной плашке над нижним краем экрана. */
    private fun drawToast(canvas: Canvas, text: String, dp: Float) {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 14 * dp }
        val pad = 16 * dp
        val width = minOf(paint.measureText(text).toInt() + 1, (canvas.width - 4 * pad).toInt())
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width).setAlignment(Layout.Alignment.ALIGN_CENTER).build()
        val left = (canvas.width - width) / 2f
        val top = canvas.height - 64 * dp - layout.height
        canvas.drawRoundRect(left - pad, top - pad / 2, left + width + pad, top + layout.height + pad / 2, 24 * dp, 24 * dp,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(230, 50, 50, 50) })
        canvas.save(); canvas.translate(left, top); layout.draw(canvas); canvas.restore()
    }

    /** HardwareRenderingScreenshot.takeScreenshot(View, Bitmap) из Robolectric закрыт в пакете — поэтому через отражение. */
    private val screenshot = Class.forName("org.robolectric.shadows.HardwareRenderingScreenshot")
        .getDeclaredMethod("takeScreenshot", View::class.java, Bitmap::class.java).apply { isAccessible = true }

    private fun flags(v: View) = (v.layoutParams as WindowManager.LayoutParams).flags

    /** Окно с фокусом ввода: верхнее из тех, что его берут (маркер курсора и подсказки — нет). */
    private fun focused(): View? = windows().lastOrNull { flags(it.first) and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }?.first

    /** Касание — верхнему окну под ним; модальное окно (диалог, меню) берёт и касания вне себя, как на телефоне. */
    private fun under(x: Int, y: Int): Pair<View, Rect>? = windows().lastOrNull { (v, at) ->
        at.contains(x, y) || flags(v) and (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
    }

    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
