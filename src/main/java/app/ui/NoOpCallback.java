package app.ui;

/** Implementazione vuota del callback. */
public final class NoOpCallback implements callbacks.CallbackHost.Callback { }
