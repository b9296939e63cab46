/*
 * Shows one billing product as a tappable row of credit label, price, thumbnail and a hidden
 * promotion badge, inflated from layout_bank_item. Styled attributes set the regular and
 * free-level thumbnails, the scale type and freeAmount. setData binds a SkuDetails and click
 * listener and makes the row visible; isFreeLevel then switches the texts and thumbnail between
 * the free-level strings and the bound product, which shows empty text when no product was bound.
 */
package com.lanvavel.moonlight.views.layouts

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.billingclient.api.SkuDetails
import com.lanvavel.moonlight.R

import org.koin.core.KoinComponent

class BankProductLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {

    private lateinit var mProductCredit: TextView
    private lateinit var mProductPrice: TextView
    private lateinit var mProductThumbnail: ImageView
    private lateinit var mProductPromotion: ImageView
    private var drawable: Drawable? = null
    private var freeDrawable: Drawable? = null
    /**
     * Read only when isFreeLevel is set to true, so it must be assigned before that to appear in
     * the common_pa text.
     */
    var freeAmount: Int = 0
    var isFreeLevel: Boolean = false
        set(isFreeLevel) {
            field = isFreeLevel

            if (isFreeLevel) {
                mProductPrice.text = context.getString(R.string.bank_free_level)
                mProductCredit.text = String.format(context.getString(R.string.common_pa), freeAmount)
                mProductThumbnail.setImageDrawable(freeDrawable)
            } else {
                mProductPrice.text = skuDetails?.price
                // Keeps the title text before the first "(", so "100 credits (Shop)" shows "100
                // credits ".
                mProductCredit.text = skuDetails?.title?.split("(")?.get(0)
                mProductThumbnail.setImageDrawable(drawable)
            }
        }

    var skuDetails: SkuDetails? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_bank_item, this, false).also {
            addView(it)
        }

        mProductCredit = findViewById(R.id.product_credit)
        mProductPrice = findViewById(R.id.product_price)
        mProductThumbnail = findViewById(R.id.product_thumbnail)
        mProductPromotion = findViewById(R.id.product_promotion)

        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.BankProductLayout, 0, 0).also {
                // Styleable indices 3 and 1 are the regular and free thumbnails, both falling back
                // to img_banque_v1.
                drawable = AppCompatResources.getDrawable(context, it.getResourceId(3, R.drawable.img_banque_v1))
                mProductThumbnail.setImageDrawable(drawable)
                // The attribute indexes ScaleType.values(); the default 3 is FIT_CENTER, and a
                // value outside the enum throws.
                mProductThumbnail.scaleType = ImageView.ScaleType.values()[it.getInt(2, 3)]
                freeAmount = it.getInt(0, 0)
                freeDrawable = AppCompatResources.getDrawable(context, it.getResourceId(1, R.drawable.img_banque_v1))
            }.recycle()
        }
    }

    fun setData(sku: SkuDetails, onClickListener: OnClickListener) {
        skuDetails = sku
        this.setOnClickListener(onClickListener)
        mProductPrice.text = sku.price
        // A title with no "(" is shown whole.
        mProductCredit.text = sku.title.split("(")[0]
        visibility = VISIBLE
    }

    fun activatePromotion() {
        // Nothing in this class hides the badge again.
        findViewById<ImageView>(R.id.product_promotion).visibility = View.VISIBLE
    }

}
