/*
 * Pages through the photos, one PhotoPageFragment per position, with the page count read once in
 * onCreate from PhotoThumbnails.getPhotoCount(). onCreate builds the pager and chooses the mode;
 * in slideshow mode onResume starts a chain of delayed slideRunnable posts on the handler, and
 * onPause removes it. The static pageCount is shared by the adapter and by slideRunnable's
 * wrap-around.
 */
package com.zenrotia.my_memo;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.ui.NoOpCallback;
import app.ui.AppState;
import app.ui.PhotoPageFragment;
import app.ui.PhotoThumbnails;

/**
 * Photo pager. With AppState.photoAutoScroll 0 it opens at PhotoThumbnails.bitmapIndex for manual
 * browsing; otherwise it runs a slideshow from page 0.
 */
public class FotoActivity extends FragmentActivity {

    /**
     * Static and reassigned on each onCreate, so it holds the photo count for the latest instance;
     * getCount and the wrap in slideRunnable both read it.
     */
    public static int pageCount;

    public FotoViewPager viewPager;
    public Handler handler; // Handler per l'autoswipe
    /**
     * Slideshow position, changed only by slideRunnable in this class.
     */
    public int currentPage = 0;
    public boolean autoSlide;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_foto);

        pageCount = PhotoThumbnails.getPhotoCount();

        AppState.addLog("MMM_FotoActivity onCreate");

        viewPager = findViewById(R.id.id_foto_view_pager);

        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        if (PhotoThumbnails.hasEnoughMemory())
            viewPager.addOnPageChangeListener(new NoOpCallback());

        viewPager.setBackgroundColor(AppState.galleryBackgroundColor);

        if (AppState.photoAutoScroll == 0) {
            autoSlide = false;
            viewPager.setCurrentItem(PhotoThumbnails.bitmapIndex);
        } else {
            autoSlide = true;
            currentPage = 0;
            // Created only in slideshow mode; onResume and onPause touch it only when autoSlide is
            // true, so it stays null otherwise.
            handler = new Handler();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        AppState.addLog("MMM_FotoActivity onResume");
        if (autoSlide) {
            // timeScroll is in seconds and postDelayed takes milliseconds; for example 3 gives
            // 3000 ms before the first page change.
            handler.postDelayed(slideRunnable, (AppState.timeScroll * 1000));
        }
    }


    @Override
    public void onPause() {

        AppState.addLog("MMM_FotoActivity onPause");
        super.onPause();
        if (autoSlide) {
            // Removing the pending post breaks the self-repeating chain, so no page changes while
            // paused; onResume starts it again.
            handler.removeCallbacks(slideRunnable);
        }
        AppState.flushLogs(this, 508);
    }

    public final class MyPagerAdapter extends FragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            AppState.addLog("MMM_FotoActivity MyPagerAdapter");
        }

        @Override
        public PhotoPageFragment getItem(int position) {
            return new PhotoPageFragment(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    public Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {

            // Wraps to the first page after the last; with pageCount 5, page 4 goes back to 0.
            if (currentPage == pageCount - 1) {
                currentPage = 0;
            } else {
                currentPage++;
            }

            // passa alla pagina successiva con scorrimento animato
            viewPager.setCurrentItem(currentPage, true);

            // Reposts itself, which keeps the slideshow running until onPause removes it.
            handler.postDelayed(this, (AppState.timeScroll * 1000)); // Imposta il ritardo per la prossima animazione
        }
    };

}
