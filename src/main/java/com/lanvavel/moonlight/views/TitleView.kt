/*
 * Inflates layout_title into this ConstraintLayout and forwards text to its title_text child. The
 * initial text comes from the first TitleView styled attribute, and an empty string is used when
 * that attribute is absent.
 */
package com.lanvavel.moonlight.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanvavel.moonlight.R
import org.koin.core.KoinComponent

class TitleView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : ConstraintLayout( context, attrs ), KoinComponent {

    /**
     * The initializer writes the backing field directly without running the setter. The setter
     * looks up title_text, so it works only after init has inflated the layout.
     */
    var text : String = ""
        set( text ) {
            field = text
            val titleTextView = findViewById<TextView>( R.id.title_text )
            titleTextView.text = text
        }

    init {
        LayoutInflater.from(context).let { inflater ->
            addView( inflater.inflate(R.layout.layout_title, this, false ) )
        }
        attrs?.let {
            // Index 0 is the first attribute declared in the TitleView styleable. The typed array
            // is recycled once it has been read.
            context.obtainStyledAttributes(it, R.styleable.TitleView, 0, 0)?.let { attributes ->
                attributes.getString(0).let { title ->
                    this@TitleView.text = title ?: ""
                }
                attributes.recycle()
            }
        }
    }
}
