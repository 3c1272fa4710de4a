package io.alnelio.android.core.profilepin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import io.alnelio.android.core.R

/**
 * A Profile PIN entry field that masks the PIN with circular dots and supports toggling visibility.
 *
 * Can be used to input up to a 4 digit PIN for a Profile, and shows a visibility toggle button
 * that toggles PIN visibility onClick.
 */
class PinEntryView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    companion object {
        private const val PASSWORD_DOT = '\u2B24'
        /**
         * Dots get wider spacing than visible digits. An empty field uses spacing 0.
         */
        private const val LETTER_SPACING_PIN_HIDDEN = 0.4f
        private const val LETTER_SPACING_PIN_VISIBLE = 0.2f
    }

    /**
     * Both colours are resolved from the theme once. The underline uses colorNormal while the PIN
     * is empty and colorActivated once it has digits.
     */
    private val colorNormal: Int
    private val colorActivated: Int
    private val pinEditText: AppCompatEditText
    private val pinVisibilityToggleButton: AppCompatImageButton
    /**
     * Holds the real digits. The edit text shows either the same digits or one dot per digit, so
     * both must stay the same length.
     */
    private val _pin: StringBuilder
    private var pinVisible: Boolean

    // Paint instance to draw the line
    private val underlinePaint: Paint

    /**
     * The entered PIN.
     */
    val pin: String get() = _pin.toString()

    init {
        // This is required because LinearLayout won't draw by default
        setWillNotDraw(false)

        inflate(context, R.layout.layout_pin_entry_view, this)

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        val typedValue = TypedValue()
        // A colour state list resolves to a resource id whose data is no colour.
        fun TypedValue.color() = if (resourceId != 0) ContextCompat.getColor(context, resourceId) else data
        context.theme.resolveAttribute(R.attr.colorControlNormal, typedValue, true)
        colorNormal = typedValue.color()
        context.theme.resolveAttribute(R.attr.colorControlActivated, typedValue, true)
        colorActivated = typedValue.color()

        pinEditText = findViewById(R.id.pev_pin_edit_text)
        pinVisibilityToggleButton = findViewById(R.id.pev_pin_visibility_image_button)
        _pin = StringBuilder()
        pinVisible = false
        pinVisibilityToggleButton.setImageResource(
            R.drawable.ic_pin_hidden_24
        )

        underlinePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = colorNormal // Line color
        }

        pinVisibilityToggleButton.setOnClickListener {
            onPinVisibilityToggleButtonClicked()
        }
    }

    /**
     * Enter 1 digit of the PIN.
     *
     * @param digit: Char A digit between 0-9.
     * @throws IllegalStateException If the [digit] is not a digit.
     */
    fun enterPinDigit(digit: Char) {
        if (!digit.isDigit()) {
            throw IllegalStateException("Only digit 0-9 are allowed.")
        }
        // The PIN is capped at 4 digits, and further digits are ignored without error.
        if (_pin.length < 4) {
            val isEmpty = _pin.isEmpty()
            _pin.append(digit)
            val editable = pinEditText.editableText
            if (!pinVisible) {
                editable.append(PASSWORD_DOT)
            } else {
                editable.append(digit)
            }
            pinEditText.setText(editable)
            // Spacing and underline colour change only on the empty-to-one transition, because
            // they stay the same while the PIN is non-empty.
            if (isEmpty) {
                if (pinVisible && pinEditText.letterSpacing != LETTER_SPACING_PIN_VISIBLE) {
                    pinEditText.letterSpacing = LETTER_SPACING_PIN_VISIBLE
                } else if (
                    !pinVisible && pinEditText.letterSpacing != LETTER_SPACING_PIN_HIDDEN
                ) {
                    pinEditText.letterSpacing = LETTER_SPACING_PIN_HIDDEN
                }
                underlinePaint.color = colorActivated
                invalidate()
            }
        }
    }

    /**
     * Delete the last digit of the PIN.
     */
    fun deletePinDigit() {
        if (_pin.isNotEmpty()) {
            // Checked before deleting so the reset below runs only when the PIN becomes empty.
            val isLastDigit = (_pin.length == 1)
            _pin.deleteCharAt(_pin.length - 1)
            val editable = pinEditText.editableText
            if (editable.isNotEmpty()) {
                editable.delete(editable.length - 1, editable.length)
                pinEditText.setText(editable)
            }
            // This restores the empty state, undoing what enterPinDigit set on the first digit.
            if (isLastDigit) {
                pinEditText.letterSpacing = 0f
                underlinePaint.color = colorNormal
                invalidate()
            }
        }
    }

    /**
     * Clears the PIN.
     */
    fun clear() {
        // An empty PIN is left untouched.
        if (_pin.isNotEmpty()) {
            _pin.clear()
            pinEditText.text?.clear()
            pinEditText.letterSpacing = 0f
            underlinePaint.color = colorNormal
            invalidate()
        }
    }

    private fun onPinVisibilityToggleButtonClicked() {
        pinVisible = !pinVisible
        togglePinText(pinVisible)
        toggleButtonIcon(pinVisible)
    }

    private fun togglePinText(pinVisible: Boolean) {
        // With an empty PIN only the flag and icon change. enterPinDigit applies the matching
        // spacing when the first digit arrives.
        if (_pin.isNotEmpty()) {
            if (pinVisible) {
                pinEditText.setText(_pin.toString())
                pinEditText.letterSpacing = LETTER_SPACING_PIN_VISIBLE
            } else {
                // One dot per stored digit, so the masked text matches the PIN length.
                val dots = CharArray(_pin.length) { PASSWORD_DOT }
                pinEditText.setText(dots, 0, dots.size)
                pinEditText.letterSpacing = LETTER_SPACING_PIN_HIDDEN
            }
        }
    }

    private fun toggleButtonIcon(pinVisible: Boolean) {
        if (pinVisible) {
            pinVisibilityToggleButton.setImageResource(
                R.drawable.ic_pin_visible_24
            )
        } else {
            pinVisibilityToggleButton.setImageResource(
                R.drawable.ic_pin_hidden_24
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Draw the line at the bottom of the view
        canvas.drawLine(
            0f, height - 1f, width.toFloat(), height - 1f, underlinePaint
        )

        // Drawn before super.onDraw so content drawn by the layout appears over the line.
        super.onDraw(canvas)
    }
}
