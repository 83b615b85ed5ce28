package app.result;

import androidx.activity.result.c_2;

/**
 * Adds nothing to c_2 and only gives it a separate named type.
 */
public final class ActivityResultHolder extends c_2 {
}
