package app.ui;

/** Implementazione vuota del callback. */
public final class NoOpCallback extends androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener { }
