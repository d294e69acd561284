/*
 * Loads an image from a URL into this image view through Glide, showing a placeholder drawable
 * until the result arrives. The shape options are a circle crop, separate top and bottom corner
 * radii, and a square measure mode. They come from XML attributes in init and can also be changed
 * through the public properties before a load. setImageUrl reads them each time it builds a
 * request, keeps the Glide target so a later call can cancel a still-running load, and records the
 * URL it was given. bindUser picks a gender-based placeholder and one of a user's image URLs, then
 * loads them through the same path.
 */
package com.alvira.datingapp.widgets

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.FragmentActivity
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.Gender
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class NetworkImage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0,
) : AppCompatImageView(context, attrs, defStyle) {

    /**
     * Shown while a load is pending; setPlaceholderResource sets it to null when the resource
     * cannot be decoded.
     */
    var placeholder: Drawable? = null

    /**
     * Last URL passed to setImageUrl; when straightTrans is set and this is non-empty, the current
     * image stays visible during the next load instead of the placeholder.
     */
    var url = ""

    var square = true

    var round = false

    var topRadius = 0

    var bottomRadius = 0

    var straightTrans = false

    private var target: SimpleTarget<Drawable>? = null

    init {

        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.NetworkImage, 0, 0)
        try {
            val placeholderId = a.getResourceId(R.styleable.NetworkImage_placeholder, 0)
            round = a.getBoolean(R.styleable.NetworkImage_round_image, false)
            square = a.getBoolean(R.styleable.NetworkImage_square_image, true)
            topRadius = a.getDimensionPixelSize(R.styleable.NetworkImage_top_radius, 0)
            bottomRadius = a.getDimensionPixelSize(R.styleable.NetworkImage_bottom_radius, 0)
            straightTrans = a.getBoolean(R.styleable.NetworkImage_straight_trans, false)

            // A circle crop needs equal sides, so round overrides square_image.
            if (round) {
                square = true
            }

            // Runs after round is read, because setPlaceholderResource uses it to decide whether
            // to build a circular placeholder.
            setPlaceholderResource(placeholderId)
        } finally {
            a.recycle()
        }
    }

    fun isActivityAlive(): Boolean {
        if (context == null) {
            return false
        }

        if (context is FragmentActivity) {
            return !(context as Activity).isDestroyed && !(context as Activity).isFinishing
        }

        return true
    }

    fun bindUser(user: User?, index: Int = 0) {

        // With no user the female default image is the placeholder; an index past the end of
        // images leaves the URL empty.
        var placeholderId = Gender.FEMALE.defaultImageResId

        var url = ""
        if (user != null) {
            placeholderId = user.gender.defaultImageResId
            if (user.images.size > index) {
                url = user.images[index]
            }
        }

        setPlaceholderResource(placeholderId)
        setImageUrl(url)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // When square, the width spec is also passed as the height spec, so a view measured
        // exactly 300 px wide is also 300 px high.
        super.onMeasure(widthMeasureSpec, if (square) widthMeasureSpec else heightMeasureSpec)
    }

    fun setImageUrl(imageUrl: String) {
        if (!isActivityAlive() || context == null) {
            return
        }

        if (TextUtils.isEmpty(this.url) || !straightTrans) {
            setImageDrawable(placeholder)
        }

        val requestBuilder = Glide.with(context).load(imageUrl)
        when {
            round -> requestBuilder.apply(RequestOptions.circleCropTransform())
            // round wins over the radii; GranularRoundedCorners takes top-left, top-right,
            // bottom-right, bottom-left, so topRadius rounds both top corners and bottomRadius
            // both bottom ones.
            topRadius > 0 || bottomRadius > 0 -> requestBuilder.transform(GranularRoundedCorners(topRadius.toFloat(), topRadius.toFloat(), bottomRadius.toFloat(), bottomRadius.toFloat()))
        }

        // A previous request still loading is cancelled, so its late result cannot replace this one.
        if (target?.request?.isRunning == true) Glide.with(context).clear(target)
        target = requestBuilder.into(object : SimpleTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                setImageDrawable(resource)
                // Animated results such as GIFs only play once started.
                if (resource is Animatable) {
                    resource.start()
                }
            }
        })

        this.url = imageUrl
    }

    fun setImageUrlOrHide(imageUrl: String) {
        if (!TextUtils.isEmpty(imageUrl)) {
            visibility = VISIBLE
            setImageUrl(imageUrl)
        } else {
            // An empty URL hides the view without loading or clearing the current image.
            visibility = GONE
        }
    }

    fun setPlaceholderResource(resId: Int) {
        // Ids of zero or below leave the current placeholder unchanged.
        if (resId > 0) {
            try {
                placeholder = if (round) {
                    val bm = BitmapFactory.decodeResource(context.resources, resId)
                    RoundedBitmapDrawableFactory.create(context.resources, bm).apply {
                        isCircular = true
                    }
                } else {
                    context.getDrawable(resId)
                }
            } catch (e: OutOfMemoryError) {
                placeholder = null
            } catch (e: Exception) {
                placeholder = null
            }

        }
    }

}
