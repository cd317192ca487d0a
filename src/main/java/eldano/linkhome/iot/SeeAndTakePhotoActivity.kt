/*
 * Shows the PhotoParcelable list passed in the intent as a swipeable pager, starting at the
 * requested index. In only-see mode the navigation bar is hidden and a tap closes the screen.
 * Otherwise a tap shows or hides the bar. openPictureChooser opens TakeOrPickPictureActivity with
 * request 100. A RESULT_OK reply's "path" extra is handed back to this screen's caller, and the
 * screen closes.
 */
package eldano.linkhome.iot

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import eldano.linkhome.iot.mine.TakeOrPickPictureActivity
import eldano.sinde.baselibrary.listener.SingleClickListener
import eldano.sinde.baselibrary.base.AutoSaveInActivity
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.photo.PhotoParcelable
import eldano.sinde.baselibrary.base.photo.PhotoView
import eldano.sinde.baselibrary.utility.ActivityUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ImageLoader

class SeeAndTakePhotoActivity : AppNavigationActivity() {
    /**
     * Lazy id-to-view cache over this activity's views; ids not yet found are looked up again on
     * later calls.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    private var photos: List<PhotoParcelable>? = null
    private var onlySee: Boolean = false

    @AutoSaveInActivity
    private var path: String? = null

    @AutoSaveInActivity
    private var currentIndex: Int = 0

    /**
     * Read with !! in onCreate, so it must be set by the time setContentView returns.
     */
    @FindById(id = com.t2tmall.iot.R.id.vp1)
    private var viewPager: ViewPager? = null
    private var viewCache: HashMap<Int, View?>? = null


    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.image_see))
        navigationView.setRightButton(getString(R.string.more), null)
    }

    /**
     * The request code 100 must match the check in onActivityResult.
     */
    override fun openPictureChooser() {
        super.openPictureChooser()
        val intent = Intent(this, TakeOrPickPictureActivity::class.java)
        startActivityForResult(intent, 100)
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out)
    }

    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes or results are ignored. For a match, data and its extras must be
        // non-null; a missing "path" is passed back as null.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            val bundle = data!!.extras
            path = bundle!!.getString("path")
            val intent = Intent()
            intent.putExtra("path", path)
            setResult(Activity.RESULT_OK, intent)
            this.navigateBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_and_take_photo)
        ActivityUtils.init(this)
        // photos must be present in the intent, because the adapter reads it with !!. currentIndex
        // is overwritten from the intent, defaulting to 0.
        onlySee = intent.getBooleanExtra(KEY_ONLY_SEE, false)
        photos = intent.getParcelableArrayListExtra<PhotoParcelable>(KEY_DATA)
        currentIndex = intent.getIntExtra(KEY_CURRENT_INDEX, 0)
        if (onlySee) {
            navigationView.visibility = View.GONE
        }
        viewPager!!.adapter = PhotoPagerAdapter()
        // The initial page is set without a scroll animation.
        viewPager!!.setCurrentItem(currentIndex, false)
    }

    /**
     * Each page is a new PhotoView that is added in instantiateItem and removed in destroyItem;
     * the view itself is the page key.
     */
    private inner class PhotoPagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return photos!!.size
        }

        override fun instantiateItem(container: ViewGroup,
                                     position: Int): Any {
            val photoView = PhotoView(this@SeeAndTakePhotoActivity)
            photoView.scaleType = ImageView.ScaleType.FIT_XY
            photoView.setAutoScale()
            photoView.enable()
            val photoParcelable = photos!![position]
            photoView.setOnClickListener(object : SingleClickListener() {
                override fun onSingleClick(view: View) {
                    // In only-see mode the bar is already hidden, so a tap leaves the screen
                    // instead of toggling it.
                    if (onlySee) {
                        navigateBack()
                    } else {
                        if (navigationView.visibility == View.VISIBLE) {
                            navigationView.visibility = View.GONE
                        } else {
                            navigationView.visibility = View.VISIBLE

                        }
                    }
                }
            })
            ImageLoader.getInstance().loadImage(photoParcelable.path, photoView, 4)
            container.addView(photoView)
            return photoView
        }

        override fun destroyItem(container: ViewGroup,
                                 position: Int,
                                 obj: Any) {
            container.removeView(obj as View)
        }

        override fun isViewFromObject(view: View,
                                      obj: Any): Boolean {
            // Identity comparison works because instantiateItem returns the added view itself.
            return view === obj
        }
    }

    companion object {
        /**
         * Intent extra keys read in onCreate; callers must use these exact strings, including
         * "current_inde".
         */
        private var KEY_DATA = "data"
        private var KEY_CURRENT_INDEX = "current_inde"
        private var KEY_ONLY_SEE = "only_see"
    }

}
