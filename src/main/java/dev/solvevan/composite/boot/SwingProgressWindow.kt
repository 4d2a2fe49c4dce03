/*
 * Shows a small undecorated, always-on-top window with a title label and a progress bar while
 * something loads, and always logs the text passed to show and close. `show` must run first,
 * because it builds the window and keeps it in the shared `frame` field. `update` and `close` both
 * work through that field. If the window cannot be created, `frame` stays null and `update` does
 * nothing.
 */
package dev.solvevan.composite.boot

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JProgressBar
import javax.swing.SwingConstants
import javax.swing.WindowConstants
import org.slf4j.LoggerFactory

object SwingProgressWindow {
    private val log = LoggerFactory.getLogger("Composite/Boot")
    private var frame: JFrame? = null

    fun show(title: String) {
        log.info(title)
        // Set before the first JFrame is built, because a headless AWT makes the JFrame
        // constructor throw; if no display exists, the catch below still handles the failure.
        System.setProperty("java.awt.headless", "false")
        try {
            val window = JFrame("Composite").apply {
                defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
                isResizable = false
                isAlwaysOnTop = true
                isUndecorated = true
                layout = BorderLayout(10, 10)
                minimumSize = Dimension(420, 120)
            }
            val label = JLabel(title).apply { horizontalAlignment = SwingConstants.CENTER }
            window.add(label, BorderLayout.NORTH)
            val progressBar = JProgressBar(0, 100).apply {
                isIndeterminate = true
            }
            window.add(progressBar, BorderLayout.CENTER)
            window.pack()
            window.setLocationRelativeTo(null)
            window.isVisible = true
            window.toFront()
            frame = window
        } catch (e: Exception) {
            // Leaving frame null makes later update calls return at once, so loading continues
            // with log output only.
            log.warn("Swing window unavailable, progress shown in log", e)
            frame = null
        }
    }

    fun update(progress: Int, status: String) {
        val window = frame ?: return
        try {
            // Indices 1 and 0 follow the order in which show added the label and the bar; the as?
            // casts make update return quietly if that layout differs.
            val bar = window.contentPane.getComponent(1) as? JProgressBar ?: return
            val label = window.contentPane.getComponent(0) as? JLabel ?: return
            // The first update stops the indeterminate animation; JProgressBar keeps the value
            // within its 0 to 100 range.
            bar.isIndeterminate = false
            bar.value = progress
            // An empty status leaves the previous label text in place.
            if (status.isNotEmpty()) label.text = status
        } catch (_: Exception) {}
    }

    fun close() {
        log.info("done")
        try {
            frame?.isVisible = false
            frame?.dispose()
        } catch (_: Exception) {}
        // Cleared even if hiding or disposing threw, so a later show starts fresh.
        frame = null
    }
}
