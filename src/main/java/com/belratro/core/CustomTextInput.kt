package com.belratro.core

import android.content.Context
import android.text.InputType
import android.util.AttributeSet

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * A labelled text field: the layout's android:hint is its label and its android:inputType
 * (textPassword masks what is typed) goes to the field inside, which also hears the key listener.
 */
class CustomTextInput(context: Context, attrs: AttributeSet?) : TextInputLayout(context, attrs) {
    private val input = TextInputEditText(getContext())

    init {
        input.inputType = attrs?.getAttributeIntValue(ANDROID_NS, "inputType", InputType.TYPE_CLASS_TEXT)
            ?: InputType.TYPE_CLASS_TEXT
        addView(input)
    }

    var text: String?
        get() = input.text?.toString()
        set(value) = input.setText(value)

    override fun setOnKeyListener(l: OnKeyListener?) = input.setOnKeyListener(l)

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}
