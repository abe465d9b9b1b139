/*
 * Turns each squad into an ImageCardView card that shows the first video's readable publish date
 * and title over a squad image. When the squad has no image yet, the view holder downloads every
 * video thumbnail through Glide and passes each bitmap to the squad, which builds the image. The
 * card shows that image as soon as it exists. A per-holder map from thumbnail URL to squad ties
 * each download to the bound squad, and unbind empties the map so late results are dropped.
 */
package ru.lordetro.android.squadtube.tv

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import i.d.leanback_sample.extensions.getDimensionPixelSizeRes
import java.util.Collections
import java.util.HashMap
import ru.lordetro.android.squadtube.R
import ru.lordetro.android.squadtube.data.Squad

class VideoCardPresenter : Presenter() {

    val TAG = "vdnh.VideoCardPresenter"

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(createView(parent))
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        (viewHolder as ViewHolder).bind(item as Squad)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        (viewHolder as ViewHolder).unbind()
    }

    /**
     * The card is focusable in both modes so D-pad focus and the grid's zoom highlight reach it;
     * its image size comes from the card_width and card_height dimensions.
     */
    protected fun createView(parent: ViewGroup): ImageCardView {
        val context = parent.context
        val cardView = ImageCardView(context)
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        cardView.setMainImageDimensions(
            context.getDimensionPixelSizeRes(R.dimen.card_width),
            context.getDimensionPixelSizeRes(R.dimen.card_height)
        )
        return cardView
    }


    inner class ViewHolder constructor(view: ImageCardView) : Presenter.ViewHolder(view) {

        private var requestManager: RequestManager? = null
        /**
         * Keyed by thumbnail URL; a repeated URL keeps only the last squad put for it, and a
         * missing key means its download result is ignored.
         */
        val mRequestedImages: MutableMap<String, Squad> = Collections.synchronizedMap(HashMap())

        fun bind(item: Squad) {
            val cardView = view as ImageCardView

            Log.d(TAG, "bind")
            requestManager = Glide.with(cardView.context)
            val squadImageDrawable: Drawable? = item.squadImageDrawable
            // A cached drawable is shown at once and no download starts; otherwise the image stays
            // empty until a download completes.
            if (squadImageDrawable != null) {
                cardView.mainImageView.setImageDrawable(squadImageDrawable)
            }

            if (item.squadImageDrawable == null) {
                requestSquadImages(item)
            }

            // Both texts need firstVideoMetadata to be non-null.
            cardView.setTitleText(item.firstVideoMetadata!!.publishedAtReadable)
            cardView.setContentText(item.firstVideoMetadata!!.videoTitle)
        }

        fun unbind() {
            val cardView = view as ImageCardView

            cardView.mainImage = null
            cardView.badgeImage = null

            cardView.titleText = ""
            cardView.contentText = ""
            // Downloads still pending for the previous squad no longer reach this card.
            mRequestedImages.clear()
        }

        private fun requestSquadImages(squad: Squad) {

            for (videoEntry in squad.videoEntries) {

                val videoMetadata = videoEntry.metadata
                // Entries without a thumbnail URL are skipped, but each entry's metadata must be
                // non-null.
                if (videoMetadata!!.thumbnailUrl != null) {

                    mRequestedImages.put(videoMetadata.thumbnailUrl, squad)

                    val context = view.context
                    // Each thumbnail is loaded as a bitmap sized 365 by 365 pixels.
                    Glide.with(context)
                        .load(videoMetadata.thumbnailUrl)
                        .asBitmap()
                        .into(object : SimpleTarget<Bitmap>(365, 365) {
                            override fun onResourceReady(
                                resource: Bitmap,
                                glideAnimation: GlideAnimation<in Bitmap>
                            ) {
                                Log.d(TAG, "onResourceReady " + videoMetadata.thumbnailUrl + " ")

                                // A null here means unbind cleared the map after this request, so
                                // the bitmap is not applied to a card that may now show another
                                // squad.
                                val sq: Squad? = mRequestedImages.get(videoMetadata.thumbnailUrl)

                                if (sq != null) {
                                    sq.processDownloadedImage(
                                        videoMetadata.thumbnailUrl,
                                        resource,
                                        view.context
                                    )

                                    // The card changes only if processing left the squad with a
                                    // drawable; otherwise it waits for later thumbnails.
                                    if (sq.squadImageDrawable != null) {
                                        (view as ImageCardView).mainImageView.setImageDrawable(sq.squadImageDrawable)
                                    }

                                }
                            }
                        })
                }
            }
        }

    }

}
