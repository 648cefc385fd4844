/*
 * Draws a circular stick base and a knob that follows the finger, reporting each position to the
 * onMove callback. onTouchEvent clamps the touch to the base radius, stores the knob position,
 * converts it to axis values and calls invalidate, and onDraw then paints the knob at that stored
 * point. Both methods derive the centre and radius from the current view size, so touch mapping
 * and drawing stay in agreement after a resize.
 */
package com.veldeza.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import kotlin.math.sqrt

/** A draggable analogue stick emitting normalized (dx, dy) in -1..1, snapping back to centre on release. */
class JoystickView(ctx: Context, private val onMove: (dx: Float, dy: Float) -> Unit) : View(ctx) {

  private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.argb(40, 245, 158, 11); style = Paint.Style.FILL }
  private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.argb(90, 245, 158, 11); style = Paint.Style.STROKE; strokeWidth = 3f }
  private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val knobStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.argb(200, 217, 119, 6); style = Paint.Style.STROKE; strokeWidth = 3f }

  /**
   * -1 means not yet placed; the first onDraw moves the knob to the centre, since the view size is
   * unknown until layout.
   */
  private var knobX = -1f; private var knobY = -1f

  override fun onDraw(c: Canvas) {
    val cx = width / 2f; val cy = height / 2f
    // The 8-pixel inset keeps the ring's stroke inside the view bounds.
    val r = minOf(cx, cy) - 8f
    if (knobX < 0) { knobX = cx; knobY = cy }
    basePaint.shader = RadialGradient(cx, cy, r,
      Color.argb(50, 245, 158, 11), Color.argb(18, 245, 158, 11),
      Shader.TileMode.CLAMP)
    c.drawCircle(cx, cy, r, basePaint)
    c.drawCircle(cx, cy, r, ringPaint)
    // The gradient centre sits slightly above the knob's centre, giving it a lit-from-above look.
    knobPaint.shader = RadialGradient(knobX, knobY - r * 0.12f, r * 0.45f,
      Color.argb(255, 251, 191, 36), Color.argb(255, 217, 119, 6),
      Shader.TileMode.CLAMP)
    c.drawCircle(knobX, knobY, r * 0.28f, knobPaint)
    c.drawCircle(knobX, knobY, r * 0.28f, knobStroke)
  }

  @Suppress("ClickableViewAccessibility")
  override fun onTouchEvent(e: MotionEvent): Boolean {
    val cx = width / 2f; val cy = height / 2f; val r = minOf(cx, cy) - 8f
    when (e.action) {
      MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
        var dx = e.x - cx; var dy = e.y - cy
        val d = sqrt(dx * dx + dy * dy)
        // Touches beyond the rim are scaled back onto it: with r = 100 and a touch 200 to the
        // right, s = 0.5, so dx = 100 and the reported x is 1.
        if (d > r) { val s = r / d; dx *= s; dy *= s }
        knobX = cx + dx; knobY = cy + dy
        // Screen y grows downward, so dy is negated to make an upward drag positive.
        onMove((dx / r).coerceIn(-1f, 1f), (-dy / r).coerceIn(-1f, 1f)) // up = +y
        invalidate()
        return true
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        // Release or cancel snaps the knob to the centre and reports (0, 0), so movement stops.
        knobX = cx; knobY = cy
        onMove(0f, 0f); invalidate()
        return true
      }
    }
    // Other actions, such as extra pointers, fall back to the default View handling.
    return super.onTouchEvent(e)
  }
}
